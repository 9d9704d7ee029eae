package com.misanix.util.gui;

/**
 * The LookAndFeelInformation provides information describing capabilities or characteristics of Look and Feels.
 * 
 */
public interface LookAndFeelInformation {
        /**
         * Use L&F Major and Minor versions
         * 
         * @return an integer in the form of Major*1000 + minor ... for example Java 1.5 would be 1005
         */
        public abstract int getLookAndFeelVersion();
}
