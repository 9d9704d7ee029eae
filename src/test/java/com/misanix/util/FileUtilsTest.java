/*
 * Builds a small tree in a temporary folder and checks what FileUtils lists. names() turns each
 * result into a path relative to the root and sorts it in a TreeSet, so the assertions compare
 * strings whatever order the files were listed in.
 */
package com.misanix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TreeSet<String> names(File[] files)
    {
        TreeSet<String> names = new TreeSet<String>();
        for (File f : files)
        {
            names.add(tmp.getRoot().toPath().relativize(f.toPath()).toString());
        }
        return names;
    }

    @Test
    public void listsFilesAndSubDirectories() throws Exception
    {
        tmp.newFile("top.xml");
        tmp.newFile("top.txt");
        tmp.newFolder("a", "b");
        tmp.newFile("a/b/deep.xml");
        // The .svn folder must not appear in either sub-directory list below.
        tmp.newFolder(".svn");
        FileFilter xml = f -> f.getName().endsWith(".xml");

        File root = tmp.getRoot();
        assertEquals("[a/b/deep.xml, top.xml]", names(FileUtils.getFiles(root, true, xml)).toString());
        assertEquals("[top.xml]", names(FileUtils.getFiles(root, false, xml)).toString());
        assertEquals("[a/b/deep.xml]",
                names(FileUtils.getFiles(root, true, xml, File::isDirectory)).toString());
        // A plain file given as the root yields an empty array.
        assertEquals(0, FileUtils.getFiles(new File(root, "top.xml"), true, xml).length);

        assertEquals("[a, a/b]", names(FileUtils.getSubDirs(root, true)).toString());
        assertEquals("[a]", names(FileUtils.getSubDirs(root, false)).toString());
        // Merging arrays of lengths 2 and 1 gives 3 entries, null entries included.
        assertEquals(3, Arrays.asList(FileUtils.mergeFileArrays(new File[2], new File[1])).size());
    }
}
