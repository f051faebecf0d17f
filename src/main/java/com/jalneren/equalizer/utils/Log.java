/*
 * Sends logging calls to logcat and, once Init_Log has created the singleton, also appends each
 * logged line to a private file in the app's cache directory. Each v/d/i/w/e/wtf overload calls
 * the matching android.util.Log method first and writes locally only when that call reports a
 * positive byte count, while println goes to logcat only. GetLocalLogFile hands out the file for
 * reading and returns null before Init_Log or when the file could not be created. Every local
 * write goes through one synchronized static method that opens, appends and closes the file for
 * each line.
 */
package com.jalneren.equalizer.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * 	class for writing logs local in the cache
 * 	and getting those logs
 */
public final class Log
{
    /**
     * Singleton set by Init_Log; null until then, which disables local writing and makes v(String)
     * fail.
     */
    private static Log	_Log			= null;
    /**
     * File name created inside the app cache directory by the constructor.
     */
    private static String privateLogFile = "._log.txt";

    
    private Context mContext;
    private String mDefaultTag;
    /**
     * Stays null when the file cannot be created or written, and writeLogLocally then skips every
     * line.
     */
    private File mLogFile = null;
    
    
    private Log(Context cxt, String defaultTag)
    {
        mContext = cxt;
        mDefaultTag = defaultTag;
        try
        {
            // The resulting path is the cache directory plus "/._log.txt".
            mLogFile = new File(mContext.getCacheDir() + File.separator + privateLogFile);
            
            // Any earlier file is deleted, so each Init_Log starts an empty log and discards the
            // previous session's lines.
            if (mLogFile.exists())
                mLogFile.delete();
            
            mLogFile.createNewFile();
            
            // A file that was created but is not writable also disables local logging.
            if (!(mLogFile.exists() && mLogFile.canWrite()))
                mLogFile = null;
        }
        catch (IOException e)
        {
            mLogFile = null;
        }
    }
    
    
    /**
     * 	returns the local log file
     * 
     * 	BE CAREFUL: DON'T CHANGE THIS FILE !! IT'S PRIVATE !!
     * 
     * @return	the local log file
     */ 
    public static File GetLocalLogFile()
    {
    	return (_Log == null) ? null : _Log.mLogFile;
    }

    
    /**
     * 	inits the local write Log
     *  only needed if you want the local write log
     *  
     * @param cxt			the application context
     * @param defaultTag	the default tag
     */
    public static void Init_Log(Context cxt, String defaultTag)
    {
        // Calling this again replaces the singleton and, through the constructor, empties the log
        // file.
        _Log = new Log(cxt, defaultTag);
    }
    

    /**
     * appends a log line to the local log file
     * 
     * @param errortype	the log priority
     * @param tag		the log tag
     * @param msg		the message to write
     */
    private synchronized static void writeLogLocally(int errortype, String tag, String msg)
    {
        // Returns without writing before Init_Log or when the file could not be set up.
        if (_Log == null || _Log.mLogFile == null)
            return;
        
        FileOutputStream fos = null;
        try
        {
            // Opened in append mode for each line. The method is synchronized so lines from this
            // class do not interleave. IO failures drop the line silently and close the file.
            fos = new FileOutputStream(_Log.mLogFile, true);
            OutputStreamWriter out = new OutputStreamWriter(fos);
            
            
            // Each line starts with a one-letter priority; a priority not listed here writes no
            // letter, so the line starts with a tab.
            switch(errortype) 
            {
                case android.util.Log.VERBOSE:
                    out.append("V"); 
                    break;
                case android.util.Log.DEBUG:
                    out.append("D");
                    break;
                case android.util.Log.INFO:
                    out.append("I");
                    break;
                case android.util.Log.WARN:
                    out.append("W");
                    break;
                case android.util.Log.ERROR:
                    out.append("E");
                    break;
                case android.util.Log.ASSERT:
                    out.append("A");
                    break;
            }
            // Lines are tab-separated as priority, date-time, tag and message; for example, a
            // warning becomes "W", the date, "Equalizer" and the text, ending with a newline.
            out.append("\t");
            out.append(DateFormat.getDateTimeInstance().format(new Date()));
            out.append("\t");
            out.append(tag);
            out.append("\t");
            out.append(msg);
            out.append("\n");
            out.flush();
            fos.flush();
            out.close();
            fos.close();
        }
        catch (FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
        }
        finally
        {
            if (fos != null)
                try { fos.close(); } catch (IOException e) {}
        }
    }

    public static int v(String msg)
    {
        // Reads _Log directly, so this overload needs Init_Log to have been called first;
        // otherwise it throws NullPointerException.
        return v(_Log.mDefaultTag, msg);
    }
    
    public static int v(String tag, String msg)
    {
        int ret = android.util.Log.v(tag, msg);
        // The platform call returns the number of bytes written, and the local copy is made only
        // when that count is positive.
        if (ret > 0)
            writeLogLocally(android.util.Log.VERBOSE, tag, msg);
        
        return ret;
    }

    public static int v(String tag, String msg, Throwable tr)
    {
        int ret = android.util.Log.v(tag, msg, tr);
        if (ret > 0)
            writeLogLocally(android.util.Log.VERBOSE, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        
        return ret;
    }
    
    public static int d(String tag, String msg)
    {
        int ret = android.util.Log.d(tag, msg);
        if (ret > 0)
            writeLogLocally(android.util.Log.DEBUG, tag, msg);
        
        return ret;
    }

    public static int d(String tag, String msg, Throwable tr)
    {
        int ret = android.util.Log.d(tag, msg, tr);
        if (ret > 0)
            writeLogLocally(android.util.Log.DEBUG, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        
        return ret;
    }

    public static int i(String tag, String msg)
    {
        int ret = android.util.Log.i(tag, msg);
        if (ret > 0)
            writeLogLocally(android.util.Log.INFO, tag, msg);
        
        return ret;
    }

    public static int i(String tag, String msg, Throwable tr)
    {
        int ret = android.util.Log.i(tag, msg, tr);
        if (ret > 0)
            writeLogLocally(android.util.Log.INFO, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        
        return ret;
    }

    public static int w(String tag, String msg)
    {
        int ret = android.util.Log.w(tag, msg);
        if (ret > 0)
            writeLogLocally(android.util.Log.WARN, tag, msg);
        
        return ret;
    }

    public static int w(String tag, String msg, Throwable tr)
    {
        int ret = android.util.Log.w(tag, msg, tr);
        if (ret > 0)
            writeLogLocally(android.util.Log.WARN, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        
        return ret;
    }
    public static int w(String tag, Throwable tr)
    {
        // Only the stack trace text is written locally, with no separate message line.
        int ret = android.util.Log.w(tag, tr);
        if (ret > 0)
            writeLogLocally(android.util.Log.WARN, tag, android.util.Log.getStackTraceString(tr));
        
        return ret;
    }

    public static int e(String tag, String msg)
    {
        int ret = android.util.Log.e(tag, msg);
        if (ret > 0)
            writeLogLocally(android.util.Log.ERROR, tag, msg);
        
        return ret;
    }

    public static int e(String tag, String msg, Throwable tr)
    {
        int ret = android.util.Log.e(tag, msg, tr);
        if (ret > 0)
            writeLogLocally(android.util.Log.ERROR, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        
        return ret;
    }

    public static int wtf(String tag, String msg)
    {
        int ret = android.util.Log.wtf(tag, msg);
        if (ret > 0)
            writeLogLocally(android.util.Log.ASSERT, tag, msg);
        
        return ret;
    }

    public static int wtf(String tag, Throwable tr)
    {
        int ret = android.util.Log.wtf(tag, tr);
        // The throwable's message comes first, then its stack trace; a throwable without a message
        // adds the text "null" to the local line.
        if (ret > 0)
            writeLogLocally(android.util.Log.ASSERT, tag, tr.getMessage() + '\n' + android.util.Log.getStackTraceString(tr));
        
        return ret;
    }

    public static int wtf(String tag, String msg, Throwable tr)
    {
        int ret = android.util.Log.wtf(tag, msg, tr);
        if (ret > 0)
            writeLogLocally(android.util.Log.ASSERT, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        
        return ret;
    }
    
    public static int println(int priority, String tag, String msg)
    {
        // not written to the local log file
        return android.util.Log.println(priority, tag, msg);
    }
    
}
