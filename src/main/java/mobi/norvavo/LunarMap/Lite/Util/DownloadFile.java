/*
 * Downloads a URL to a file through a temporary file in tmpDir, reporting the running byte count
 * to a DownloadTask and stopping when that task is cancelled. Data reaches dest only by renaming
 * the finished temporary file. Every failure, cancellation included, surfaces as a
 * RuntimeException after the temporary file is deleted and the streams are closed.
 */
package mobi.norvavo.LunarMap.Lite.Util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import mobi.norvavo.LunarMap.Lite.LunarMap;

public class DownloadFile {
    private static final int BUFFER_SIZE = 0x4000;

    public static void download(LunarMap.DownloadTask downloadTask, String downloadUrl, File dest, File tmpDir) {
        InputStream from = null;
        OutputStream to = null;
        File tmpFile = null;


        // Progress is set to zero before any connection is made.
        downloadTask.setProgress(0);

        try {
            tmpFile = File.createTempFile("download", ".tmp", tmpDir);
            from = new URL(downloadUrl).openStream();
            to = new BufferedOutputStream(new FileOutputStream(tmpFile));
            copyStream(downloadTask, from, to);
            to.close();
            if (!tmpFile.renameTo(dest))
                throw new IOException("cannot rename " + tmpFile + " to " + dest);
            // renamed, so nothing left to delete
            tmpFile = null;
        }
        catch (Exception e) {
            Log.v("Lunar", "caught "+e);
            // Any checked or unchecked failure is wrapped, so callers need catch only
            // RuntimeException.
            throw new RuntimeException(e);
        }
        finally {
            Log.v("Lunar", tmpFile+" "+from+" "+to);
            if (tmpFile != null)
            	try { tmpFile.delete(); } catch (Exception t) {}
            if (from != null)
                try { from.close(); } catch (Exception t) {}
            if (to != null)
                try { to.close(); } catch (Exception t) {}
        }

        
    }


    public static void copyStream(LunarMap.DownloadTask downloadTask, InputStream is, OutputStream os) throws Exception {
        byte buf[] = new byte[BUFFER_SIZE];
        copyStream(downloadTask, is, os, buf, BUFFER_SIZE);
    }

    /**
     * Checks for cancellation before each read, throwing a RuntimeException if the task is
     * cancelled, and reports the cumulative byte count after each write. For example, a 40000-byte
     * body whose reads fill the 16384-byte buffer reports 16384, then 32768, then 40000.
     */
    public static void copyStream(LunarMap.DownloadTask downloadTask,
                                  InputStream is, OutputStream os,
                                  byte[] buf,
                                  int BUFFER_SIZE) throws Exception {
        try {
            int done = 0;

            while (true) {
                if (downloadTask.isCancelled()) {
                    throw new RuntimeException();
                }
            
                int l = is.read(buf, 0, BUFFER_SIZE);
                done += l;
                if (l == -1)
                    break;
                os.write(buf, 0, l);
                downloadTask.setProgress(done);
            }
        } catch (Exception e) {
            throw e;
        }
    }

}
