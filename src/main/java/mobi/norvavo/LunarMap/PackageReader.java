/*
 * Source of named item streams, whose close does nothing unless overridden.
 */
package mobi.norvavo.LunarMap;

import java.io.IOException;
import java.io.InputStream;

public abstract class PackageReader {
	public void close() {		
	}
	
	abstract InputStream getItemStream(String name) throws IOException;
}
