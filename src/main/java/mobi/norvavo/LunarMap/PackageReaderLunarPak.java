/*
 * Reads a pack file whose header lists named levels, each with an item count and an offset and
 * size per item, and ends at an empty name. Item offsets count from the end of that header. Items
 * come back as whole byte arrays from getItem or as bounded streams from getItemStream. Every read
 * shares one RandomAccessFile and locks on it, since all of them move its single file pointer.
 */
package mobi.norvavo.LunarMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class PackageReaderLunarPak extends PackageReader {

	/**
	 * Entry i of the arrays describes item i: offset[i] is its start past the header and size[i]
	 * its length in bytes.
	 */
	public class LevelInfo {
		String name;
		int count;
		int[] offset;
		int[] size;
		
		public LevelInfo(String n, int c) {
			name = n;
			count = c;
			offset = new int[count];
			size = new int[count];
		}
	}
	
	LevelInfo[] levels;
	int headerSize;
	LunarPakInputStream inputStream;
	private RandomAccessFile raf;
	
	public PackageReaderLunarPak(File f) throws IOException {
		raf = new RandomAccessFile(f, "r");
		LunarMap.log("loading "+f.getAbsolutePath());
		ArrayList<LevelInfo> levels = new ArrayList<LevelInfo>();
		LevelInfo l;
		// Reads level records until getLevelInfo returns null, which happens at an empty name or
		// on any read error, so the file pointer then marks the end of the header.
		while ( (l = getLevelInfo()) != null) {
			LunarMap.log("level "+l.name);
			levels.add(l);
		}
		headerSize = (int)raf.getFilePointer();
		LunarMap.log("header size "+headerSize);
		this.levels = new LevelInfo[levels.size()];
		levels.toArray(this.levels);
	}

	/**
	 * A record is name bytes ending in a zero byte, each byte cast to a char, then a big-endian
	 * int count and count pairs of big-endian ints, offset then size. A level "z1" with 2 items
	 * takes 3 + 4 + 16 = 23 bytes. An empty name or any IOException returns null.
	 */
	private LevelInfo getLevelInfo() {
		String name = "";
		int c;
		int count;
		try {
			while(true) {
				c = raf.readByte();
				if (c == 0)
					break;
				name += (char)c;
			}
			if (name.length() == 0)
				return null;
			count = raf.readInt();
			LunarMap.log("found "+name+"("+count+")");
			LevelInfo l = new LevelInfo(name, count);
			for (int i = 0 ; i < count ; i++) {
				l.offset[i] = raf.readInt();
				l.size[i] = raf.readInt();
			}
			return l;
		}
		catch (IOException e) {
			return null;
		}
	}

	@Override
	InputStream getItemStream(String name) throws IOException {
		// A name-only request always returns item 0 of that level, and an unknown name throws
		// FileNotFoundException.
		return getItemStream(getLevelInfo(name), 0);
	}

	byte[] getItem(LevelInfo level, int index) throws IOException {
		LunarMap.log("requested item from LunarPak: "+level.name+" "+index);
		byte[] b = new byte[level.size[index]];
		// Seek and read stay under one lock so a stream reading in another thread can't move the
		// pointer between them.
		synchronized(raf) {
			raf.seek(headerSize + level.offset[index]);
			raf.read(b);
			return b;
		}
	}

	InputStream getItemStream(LevelInfo level, int index) throws IOException {
		LunarMap.log("requested from LunarPak: "+level.name+" "+index);
		// An index at or past count throws FileNotFoundException; the returned stream does no
		// reading until it is used.
		if (level.count <= index)
			throw new FileNotFoundException("Cannot find "+level.name+" "+index+" ("+level.count+" avail)");
		return new LunarPakInputStream(this, level.offset[index], level.size[index]);
	}
	
	public LevelInfo getLevelInfo(String name) throws FileNotFoundException {
		// The first level whose name matches exactly is returned.
		for (LevelInfo l : levels) {
			if (l.name.equals(name))
				return l;
		}
		throw new FileNotFoundException("Cannot find "+name);
	}
	
	public void close() {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
			}
			// Setting the field to null makes a second close do nothing.
			raf = null;
		}
	}

	/**
	 * A window onto the shared file: dataSize bytes starting at the absolute position
	 * offsetInFile, with currentPosition counted from that start.
	 */
	private class LunarPakInputStream extends InputStream {
		private int offsetInFile;
		private int dataSize;
		private int currentPosition;
		private PackageReaderLunarPak pr;
		
		public LunarPakInputStream(PackageReaderLunarPak pr, int position, int dataSize) {
			this.pr = pr;
			this.offsetInFile = pr.headerSize + position;
			this.dataSize = dataSize;
			this.currentPosition = 0;
		}
		
		@Override
		public int read() throws IOException {
			byte[] buffer = new byte[1];
			
			if (1 != this.read(buffer))
				return -1;
			// The mask returns 0 to 255, so a 0xFF byte isn't taken as the -1 end marker.
			return buffer[0] & 255;
		}

		@Override
		public int available() throws IOException {
			return dataSize - currentPosition;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			if (dataSize <= currentPosition)
				return length == 0 ? 0 : -1;
			
			RandomAccessFile file = pr.raf;

			int toRead = length;
			LunarMap.log("Reading "+offsetInFile+" +"+offset+"*"+dataSize+" "+length+" "+currentPosition+" ");

			int read;
			
			synchronized(file) {
				// The seek happens only when another reader has moved the pointer, so back-to-back
				// reads from one stream skip it.
				if (file.getFilePointer() != offsetInFile + currentPosition) {
					LunarMap.log("Seeking "+(currentPosition+offsetInFile));
					file.seek(offsetInFile + currentPosition);
				}
				// Clamps to the bytes left: with dataSize 100, currentPosition 90 and length 50,
				// only 10 bytes are read.
				if (dataSize < currentPosition + toRead)
					toRead = dataSize - currentPosition;
				read = file.read(buffer, offset, toRead);
			}
			if (read < 0) {	
				return -1;
			}
			else {
				currentPosition += read;
				LunarMap.log("Current position "+currentPosition+" "+read);
				return read;
			}
		}

		@Override
		public long skip(long byteCount) throws IOException {
			if (dataSize <= currentPosition)
				return 0;
			if (dataSize < currentPosition + byteCount)
				byteCount = dataSize - currentPosition;
			currentPosition += byteCount;
			LunarMap.log("Skipping "+byteCount+" >"+currentPosition);
			return byteCount;
		}

		@Override
		public boolean markSupported() {
			  return false;
		}


};
}
