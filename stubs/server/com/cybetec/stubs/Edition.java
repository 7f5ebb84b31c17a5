/*
 * An edition as the content server keeps it: a folder stubs/edition/<name>/ with
 *   template.xml + pages/*.xml   -> template.xml: each pages file (one or more <Pages> sections) inserted
 *                                   before </Template>, pages/start.xml first, then by name. The draft
 *                                   (draft-template.zip) is draft-template.xml + pages, else the same
 *   control.xml + data/*.xml                              -> control.xml: each data file (bare records)
 *                                                            inserted before </Data>
 *   collections/<name>.xml   <Data PartSize="n">records</Data>: served in parts of n records
 *   pictures/<hash>.<png|jpg|gif|pdf>                     -> the picture zips
 *   files/...                                             -> plain files (URL pictures, sounds, epubs)
 * Files are read at each request. A test may add records or pages until the next reset.
 */
package com.cybetec.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Edition {

	public final String name;
	public final File dir;
	private final StringBuilder mExtraPages = new StringBuilder();
	private final StringBuilder mExtraRecords = new StringBuilder();
	private String mAttributes = "";

	Edition(File dir) {
		this.dir = dir;
		this.name = dir.getName();
	}

	/** Adds pages (complete Pages sections) to the template until the next reset. */
	public synchronized Edition addPages(String pagesXml) {
		mExtraPages.append(pagesXml).append('\n');
		return this;
	}

	/** Adds records to control.xml until the next reset. */
	public synchronized Edition addRecords(String recordsXml) {
		mExtraRecords.append(recordsXml).append('\n');
		return this;
	}

	/** Adds attributes (not already in template.xml), e.g. "StopVersionAndroid=\"99\"", to the Template element until the next reset. */
	public synchronized Edition setTemplateAttributes(String attributes) {
		mAttributes = " " + attributes;
		return this;
	}

	synchronized void reset() {
		mAttributes = "";
		mExtraPages.setLength(0);
		mExtraRecords.setLength(0);
	}

	/** The assembled template.xml (or draft-template.xml), null when the edition has none. */
	public synchronized String template(boolean draft) throws IOException {
		File base = new File(dir, draft && new File(dir, "draft-template.xml").isFile() ? "draft-template.xml" : "template.xml");
		if (!base.isFile()) {
			return null;
		}
		String xml = insert(read(base), "</Template>", fragments("pages") + mExtraPages);
		int root = xml.indexOf("<Template") + "<Template".length();
		return xml.substring(0, root) + mAttributes + xml.substring(root);
	}

	/** The assembled control.xml. */
	public synchronized String control() throws IOException {
		File base = new File(dir, "control.xml");
		return base.isFile() ? insert(read(base), "</Data>", fragments("data") + mExtraRecords) : null;
	}

	/** The collection names (file names in collections/). */
	public List<String> collections() {
		List<String> result = new ArrayList<String>();
		for (File f : files("collections")) {
			result.add(f.getName().replaceFirst("\\.xml$", ""));
		}
		return result;
	}

	/**
	 * The collection whose md5 of its lower-cased name is md5, as its data file: part &gt;= 0 gives
	 * that part (Count = number of parts, Articles = records in all), part &lt; 0 the whole collection.
	 * Null when there is no such collection or part.
	 */
	public String collection(String md5, int part) throws Exception {
		for (String name : collections()) {
			if (StandIns.md5(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).equals(md5)) {
				Element root = parse(read(new File(dir, "collections/" + name + ".xml")));
				List<Element> records = children(root);
				int size = records.size();
				int partSize = root.hasAttribute("PartSize") ? Integer.parseInt(root.getAttribute("PartSize")) : Math.max(size, 1);
				int parts = Math.max(1, (size + partSize - 1) / partSize);
				if (part >= parts) {
					return null;
				}
				List<Element> chosen = part < 0 ? records : records.subList(part * partSize, Math.min(size, (part + 1) * partSize));
				String head = part < 0 ? "<Data>" : "<Data Count=\"" + parts + "\" Articles=\"" + size + "\">";
				return dataFile(head, chosen);
			}
		}
		return null;
	}

	/** Every record of the edition (control data and collections), in file order. */
	public List<Element> records() throws Exception {
		List<Element> result = new ArrayList<Element>(children(parse(control())));
		for (String name : collections()) {
			result.addAll(children(parse(read(new File(dir, "collections/" + name + ".xml")))));
		}
		return result;
	}

	/** The tag types of the template's Tags (index: tag id; -1 unknown). */
	public int[] tagTypes() throws Exception {
		int[] types = new int[2000];
		Arrays.fill(types, -1);
		String template = template(false);
		int start = template.indexOf("<Tags>");
		int end = template.indexOf("</Tags>");
		if (start >= 0 && end > start) {
			for (Element tag : children(parse(template.substring(start, end + 7)))) {
				int id = Integer.parseInt(tag.getAttribute("TagID"));
				if (id >= 0 && id < types.length) {
					types[id] = tag.hasAttribute("Type") ? Integer.parseInt(tag.getAttribute("Type")) : 0;
				}
			}
		}
		return types;
	}

	/** The picture file for hash (any extension), or null. */
	public File picture(String hash) {
		for (File f : files("pictures")) {
			if (f.getName().replaceFirst("\\.[^.]*$", "").equals(hash)) {
				return f;
			}
		}
		return null;
	}

	static String dataFile(String head, List<Element> records) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n").append(head).append('\n');
		for (Element e : records) {
			sb.append("  <").append(e.getTagName());
			NamedNodeMap attrs = e.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
			}
			sb.append("/>\n");
		}
		return sb.append("</Data>\n").toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	static List<Element> children(Element root) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/** A zip with one entry. */
	static byte[] zip(String entry, byte[] content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		ZipEntry zipEntry = new ZipEntry(entry);
		// a fixed time: the same content makes the same zip (and ETag), so an unchanged file gets 304
		zipEntry.setTime(0);
		zip.putNextEntry(zipEntry);
		zip.write(content);
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	private String fragments(String folder) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (File f : files(folder)) {
			sb.append(read(f).replaceFirst("^<\\?xml[^>]*\\?>", "")).append('\n');
		}
		return sb.toString();
	}

	private List<File> files(String folder) {
		File[] list = new File(dir, folder).listFiles();
		List<File> result = new ArrayList<File>();
		if (list != null) {
			Arrays.sort(list, new java.util.Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// start.xml (the first page) first, then by name
					return (a.getName().equals("start.xml") ? "" : a.getName()).compareTo(b.getName().equals("start.xml") ? "" : b.getName());
				}
			});
			for (File f : list) {
				if (f.isFile() && (!folder.equals("pages") && !folder.equals("data") && !folder.equals("collections")
						|| f.getName().endsWith(".xml"))) {
					result.add(f);
				}
			}
		}
		return result;
	}

	private static String insert(String base, String before, String content) {
		int at = base.lastIndexOf(before);
		return at < 0 ? base : base.substring(0, at) + content + base.substring(at);
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
