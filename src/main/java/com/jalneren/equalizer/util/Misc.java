package com.jalneren.equalizer.util;

import java.io.File;

public class Misc
{
    /**
     * Children are removed first, because a directory must be empty to delete.
     */
    public static void deleteDirRecursively(File f)
    {
    	if(f.isDirectory())
        	for(File c : f.listFiles())
        		deleteDirRecursively(c);
        f.delete();
    }
}
