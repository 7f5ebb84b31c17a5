/*
 * Stand-in for the Radaee PDF library's Document: it renders nothing. Opening succeeds only for a
 * file that starts with "%PDF"; the page count is the number of "/Type /Page" objects and every
 * page takes the size of the first /MediaBox (US Letter when there is none). A created document
 * is saved as a PDF of blank pages of the imported sizes.
 */
package com.radaee.pdf;

import com.radaee.util.PDFFileStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern MEDIA_BOX = Pattern.compile(
			"/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

	/** Page sizes in PDF points, {width, height} per page. */
	private final List<float[]> pages = new ArrayList<>();
	private String createdPath;
	private String cachePath;

	public class ImportContext {
		private final Document source;

		ImportContext(Document source) {
			this.source = source;
		}

		/**
		 * Empty in this stub; Radaee's Destroy frees the import context.
		 */
		public void Destroy() {
		}
	}

	/** Returns 0 when the document opened; -1 when there is no file, -2 when it is not a PDF. */
	public int OpenStream(PDFFileStream stream, String password) {
		// The password is ignored in this stub; Radaee uses it to open an encrypted document.
		Close();
		File file = stream != null ? stream.getFile() : null;
		if (file == null) {
			return -1;
		}
		String text;
		try {
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			return -1;
		}
		if (!text.startsWith("%PDF")) {
			return -2;
		}
		float width = 612;
		float height = 792;
		Matcher box = MEDIA_BOX.matcher(text);
		if (box.find()) {
			width = Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
			height = Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
		}
		Matcher page = PAGE.matcher(text);
		while (page.find()) {
			pages.add(new float[] {width, height});
		}
		return 0;
	}

	/** Starts an empty document that Save writes to path. */
	public int Create(String path) {
		Close();
		createdPath = path;
		return 0;
	}

	public void SetCache(String path) {
		// Kept but not used in this stub; Radaee writes temporary data to the cache file.
		cachePath = path;
	}

	public int GetPageCount() {
		return pages.size();
	}

	public float GetPageWidth(int pageno) {
		return pages.get(pageno)[0];
	}

	public float GetPageHeight(int pageno) {
		return pages.get(pageno)[1];
	}

	public ImportContext ImportStart(Document source) {
		return new ImportContext(source);
	}

	/** Inserts a page of the source's size at dstno; false when either number is out of range. */
	public boolean ImportPage(ImportContext context, int srcno, int dstno) {
		if (context == null || srcno < 0 || srcno >= context.source.pages.size() || dstno < 0
				|| dstno > pages.size()) {
			return false;
		}
		float[] size = context.source.pages.get(srcno);
		pages.add(dstno, new float[] {size[0], size[1]});
		return true;
	}

	/** Writes a created document as a PDF with one blank page per imported page. */
	public boolean Save() {
		// Only a created document saves in this stub; Radaee's Save also writes an opened document
		// back to its file.
		if (createdPath == null) {
			return false;
		}
		List<String> objects = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			kids.append(3 + i).append(" 0 R ");
		}
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
		for (float[] size : pages) {
			objects.add(String.format(Locale.US, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %s %s] >>",
					num(size[0]), num(size[1])));
		}
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(out.length());
			out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			out.append(String.format(Locale.US, "%010d 00000 n \n", offset));
		}
		out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		try (OutputStream stream = new FileOutputStream(createdPath)) {
			stream.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String num(float value) {
		return value == (int) value ? Integer.toString((int) value) : Float.toString(value);
	}

	public void Close() {
		pages.clear();
		createdPath = null;
	}
}
