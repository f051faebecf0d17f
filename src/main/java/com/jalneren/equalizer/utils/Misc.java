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
        if(f.isDirectory())
        {
            for(File child : f.listFiles())
            {
                deleteDirRecursively(child);
            }
        }
        f.delete();
    }
}
