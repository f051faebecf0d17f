package com.jalneren.equalizer.util;

import java.io.File;

public class Misc
{
    /**
     * Children are removed first, because a directory must be empty to delete.
     */
    public static void deleteDirRecursively(File f)
    {
    	// listFiles is null for a file and for a directory that cannot be read
    	File[] children = f.listFiles();
    	if(children != null)
        	for(File c : children)
        		deleteDirRecursively(c);
        f.delete();
    }
}
