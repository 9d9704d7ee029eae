/*
 * Declares loading an icon by file name, or by relative path with a file-system preference.
 */
package com.misanix.util.gui;

import javax.swing.ImageIcon;

public interface ImageLoader {
        public abstract ImageIcon loadImage(String fileName);

        public abstract ImageIcon loadImage(String relativePath, String fileName, boolean fileSystemPrefered);
}
