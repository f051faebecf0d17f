package com.jalneren.equalizer.utils;

import java.io.File;

public class Misc
{
    public static boolean isDebug()
    {
    	// Always false.
    	return false;
    }
    
    /**
     * Delete a Folder and all files in it
     * 
     * @param f
     */
    public static void deleteDirRecursively(File f)
    {
        // Children are deleted first, since File.delete fails on a non-empty directory.
        // listFiles is null for a file and for a directory that cannot be read
        File[] children = f.listFiles();
        if(children != null)
        {
            for(File child : children)
            {
                deleteDirRecursively(child);
            }
        }
        f.delete();
    }
}
