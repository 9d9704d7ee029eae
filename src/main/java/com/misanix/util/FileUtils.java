/*
 * Collects directories and files under a root directory into plain File arrays. getSubDirs lists
 * sub-directories through a FileFilter and, when recursive, descends into each one; getFiles then
 * lists the files inside those directories. mergeFileArrays joins the partial results and absorbs
 * the null arrays that listFiles returns for unreadable or non-directory paths.
 */
package com.misanix.util;

import java.io.File;
import java.io.FileFilter;

/**
 * 
 * Handy file utils to aid in getting and sorting directories.
 */
public class FileUtils
{

	/**
	 * Add two arrays of files together, and return the combined array.
	 * 
	 * @param a
	 *            First array
	 * @param b
	 *            Second array
	 * @return Combined array.
	 */
	public static File[] mergeFileArrays(File[] a, File[] b)
    {
        if (a == null && b == null)
        {
            return new File[0];
        }
        else if (a == null)
        {
            // When one side is null the other array itself is returned, not a copy.
            return b;
        }
        else if (b == null)
        {
            return a;
        }
        else
        {
            File[] retArray = new File[a.length + b.length];
            System.arraycopy(a, 0, retArray, 0, a.length);
            System.arraycopy(b, 0, retArray, a.length, b.length);
            return retArray;
        }
    }

	
	
    /**
	 * 
	 * @param rootDir
	 *            Root directory to start from.
	 * @param recursive
	 *            If true, will search through this directory, and all recursive directories, otherwise will
	 *            only search through this directory.
	 * @return Any sub-directories.
	 */
	public static File[] getSubDirs(File rootDir, boolean recursive)
	{
	    FileFilter filter = new FileFilter() {
	        
	        // The test runs on the whole path string, so a root whose own path contains ".svn"
	        // yields no sub-directories at all.
	        public boolean accept(File pathname) {
	            // Must be a directory and it cannot contain a ".svn" in the name!
	            if( pathname.isDirectory() == true && pathname.toString().contains( ".svn" ) == false )
	                return true;
	            
	            return false;
	        }
	    };
	    
	    return getSubDirs( rootDir, recursive, filter );
	}
	
	public static File[] getSubDirs(File rootDir, boolean recursive, FileFilter filter)
	{
		File[] subDirs = rootDir.listFiles(filter);
		// A directory that cannot be read has no sub-directories to give.
		if (subDirs == null)
		{
			subDirs = new File[0];
		}
		if (!recursive)
		{
			return subDirs;
		}
		else
		{
			// The clone keeps subDirs unchanged for the loop while results from each sub-directory
			// are merged into the copy.
			File[] accumulatedArray = subDirs.clone();
			
			if (recursive && subDirs.length > 0)
			{
				for (File sub : subDirs)
				{
					File[] temps = getSubDirs(sub, recursive, filter);
					
					// Each sub-directory's descendants go ahead of what was gathered so far: with
					// children A and B, the order becomes B's descendants, A's descendants, A, B.
					accumulatedArray = mergeFileArrays(temps, accumulatedArray);
				}
			}
			return accumulatedArray;
		}
	}
	
	/**
     * 
     * @param rootDir
     *            Root directory to start from.
     * @param recursive
     *            If true, will search through this directory, and all recursive directories, otherwise will
     *            only search through this directory.
     * @param fileFilter
     *            null or a filter for the files
     * @return The files found.
     */
    public static File[] getFiles(File rootDir, boolean recursive, FileFilter fileFilter)
    {
        if (!rootDir.isDirectory()) return new File[0]; //return an empty array if a file 

        File[] dirs = getSubDirs(rootDir, recursive);
        File[] temp = {rootDir};
        // The root is appended after its sub-directories, so files from the root come last.
        dirs = mergeFileArrays(dirs, temp);
        
        File[] files = new File[0];
                
        for (File dir : dirs)
        {
            // A null filter accepts every entry, so sub-directories then appear in the result
            // alongside files.
            File[] moreFiles = dir.listFiles(fileFilter);
            files = mergeFileArrays(files, moreFiles);
        }
        return files;
    }
    
    /**
     * 
     * @param rootDir
     *            Root directory to start from.
     * @param recursive
     *            If true, will search through all recursive directories, otherwise will
     *            only search through the direct sub-directories.
     * @param fileFilter
     *            null or a filter for the files
     * @param dirFilter
     *            Filter for the directories
     * @return The files found in the sub-directories.
     */
    public static File[] getFiles(File rootDir, boolean recursive, FileFilter fileFilter, FileFilter dirFilter)
    {
        if (!rootDir.isDirectory()) return new File[0]; //return an empty array if a file 
        
        // Unlike the three-argument form, the root itself is not searched, and dirFilter replaces
        // the .svn filter.
        File[] dirs = getSubDirs(rootDir, recursive, dirFilter);
        
        File[] files = new File[0];
                
        for (File dir : dirs)
        {
            File[] moreFiles = dir.listFiles(fileFilter);
            files = mergeFileArrays(files, moreFiles);
        }
        return files;
    }
}
