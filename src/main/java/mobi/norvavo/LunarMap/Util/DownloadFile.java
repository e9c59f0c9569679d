/*
 * Downloads a URL into a temp file in the given directory and renames it onto the target, so the
 * target only appears once the whole download is written. copyStream moves bytes in buffer-sized
 * chunks, checking the task for cancellation before each read and reporting progress after each
 * write. Any failure is logged, rethrown wrapped in a RuntimeException, and the temp file is
 * deleted.
 */
package mobi.norvavo.LunarMap.Util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import mobi.norvavo.LunarMap.LunarMap;

public class DownloadFile {
	private static final int BUFFER_SIZE = 16384;
	private int totalSize;

	public static void download(LunarMap.DownloadTask task, String url, File file, File tmpdir) {
		task.setProgress(0, -1);

		URLConnection connection;
		File tempFile = null;
		InputStream in = null;
		OutputStream out = null;
		
		try {
			tempFile = File.createTempFile("download", ".tmp", tmpdir);
			connection = new URL(url).openConnection();
			in = connection.getInputStream();
			out = new BufferedOutputStream(new FileOutputStream(tempFile));

			// getContentLength returns -1 when the length is unknown, which makes copyStream read
			// until end of input.
			copyStream(task, in, out, connection.getContentLength()); 

			// Closing flushes buffered bytes into the temp file before the rename; the finally
			// block's second close is harmless.
			out.close();
			if (!tempFile.renameTo(file))
				throw new IOException("cannot rename " + tempFile + " to " + file);
			// keep the finished download: only failed attempts remove the temp file
			tempFile = null;
		} catch (Exception e) {
			Log.v("Lunar", "caught "+e);
			throw new RuntimeException(e);
		} finally {
			Log.v("Lunar", ""+tempFile + " " + in + " " + out);
			  // tempFile is non-null here only when a failure happened after it was created.
			  if (tempFile != null) try { tempFile.delete(); } catch (Exception e) {}
				if (in != null)  try { in.close(); } catch (Exception e) {}
				if (out != null)  try { out.close(); } catch (Exception e) {}
		}
	}

	public static void copyStream(LunarMap.DownloadTask task, InputStream in, OutputStream out, long bytesToCopy) throws Exception {
		copyStream(task, in, out, new byte[BUFFER_SIZE], BUFFER_SIZE, bytesToCopy);
	}

	// a negative bytesToCopy copies until the end of the input
	public static void copyStream(LunarMap.DownloadTask task, InputStream in,
			OutputStream out, byte[] buffer, int bufferSize, long bytesToCopy) throws Exception {
		int bytesRead = 0;
		int count = 0;
		try {
			while(bytesToCopy < 0 || bytesRead < bytesToCopy) {
				if (task != null && task.isCancelled())
					throw new RuntimeException();
				long remaining = bytesToCopy - bytesRead;
				// Caps the read so the limit is never overshot, e.g. with bytesToCopy 20000 the
				// second read asks for 20000 - 16384 = 3616 bytes.
				int n = (bytesToCopy >= 0 && remaining < bufferSize) ? (int)remaining : bufferSize;
				count = in.read(buffer, 0, n);
				// With a known length, reaching end of input early means a truncated download;
				// with an unknown length it ends the copy normally.
				if ( count != -1 ) {
					bytesRead += count;
					out.write(buffer, 0, count);
					Log.v("Lunar", "wrote "+count);
					if (task != null)
						task.setProgress(bytesRead, (int)bytesToCopy);
				}
				else if (bytesToCopy >= 0)
					throw new EOFException("ended after " + bytesRead + " of " + bytesToCopy + " bytes");
				else
					break;
			}
		}
		catch(Exception e) {
			throw e;
		} 
	}		

	public static void copyStream(InputStream in, FileOutputStream out) throws Exception
	{
		// A null task skips both the cancellation checks and progress reports.
		copyStream(null, in, out, -1);
	}
}
