/* Stand-in for the Radaee PDF library's PDFFileStream: names the file a Document reads. */
package com.radaee.util;

import java.io.File;

public class PDFFileStream {
	private File file;

	public boolean open(String path) {
		file = new File(path);
		if (!file.isFile()) {
			file = null;
		}
		return file != null;
	}

	public void close() {
		file = null;
	}

	/** The opened file, or null when none is open. */
	public File getFile() {
		return file;
	}
}
