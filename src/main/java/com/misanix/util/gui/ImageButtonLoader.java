package com.misanix.util.gui;

import javax.swing.JButton;

/**
 * An image loader that sets the default size of the button to be the size of the image. The button puts the image (if
 * non-null) in the <b>ENABLED</b> icon location. It automatically creates a <b>DISABLED</b> icon as well. The button
 * name is the image name.
 */
public interface ImageButtonLoader {
        /**
         * @param imageName -
         *                the name of the image file to load on either the java class path or in the file system
         * @return the button with the appropriate image name applied to the icon location and the button name; the
         *         button not be null, but may have size 0,0 if the image was not found
         */
        public abstract JButton loadButton(String imageName);
}
