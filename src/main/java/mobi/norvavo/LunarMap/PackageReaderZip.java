package mobi.norvavo.LunarMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves items from a ZipFile by entry name, and a missing entry throws IOException. close shuts
 * the ZipFile once and nulls the field, so later calls do nothing.
 */
public class PackageReaderZip extends PackageReader {
	public ZipFile zip;
	
	public PackageReaderZip(ZipFile f) {
		this.zip = f;
	}
	
	@Override
	public InputStream getItemStream(String name) throws IOException {
		ZipEntry e = zip.getEntry(name);
		if (e == null)
			throw new IOException("no entry "+name);
		return zip.getInputStream(e);
	}

	@Override
	public void close() {
		if (this.zip != null) {
			try {
				this.zip.close();
			} catch (IOException e) {
			}
			this.zip = null;
		}
	}
}
