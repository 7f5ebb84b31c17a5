/*
 * Stand-in for the server search (GET https://<services host>/coreapp/searchdata, as
 * services/ServerSearch.java asks): searches the data of the edition named by the path parameter
 * (its template zip URL) and answers a zip with one data file,
 *   <Data Results="baseId;baseId">the hits with their sub-articles</Data>.
 *   term=..&type=1   every word of the term is found as a substring of a text tag (case-insensitive)
 *   term=..&type=2   every word is found as a whole word; a leading/trailing '*' leaves that side open
 *   collection=a;b / exclude=a;b   only / not records of those collections
 *   articleIds=a b   those records (base ids), e.g. favourites missing from the loaded data
 * Text tags are those of Type 0 or 5 in the template's Tags (all tags when it has none); a hit in a
 * sub-article counts for its top article.
 */
package com.cybetec.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public final class Search implements StandIns.Handler {

	private final Content mContent;

	Search(Content content) {
		mContent = content;
	}

	@Override
	public StandIns.Reply handle(StandIns.Request r) throws Exception {
		Edition edition = null;
		String path = r.param("path");
		if (path != null) {
			for (String segment : path.split("/")) {
				if (edition == null && !segment.contains(":") && !segment.isEmpty()) {
					edition = mContent.edition(segment);
				}
			}
		}
		if (edition == null) {
			return StandIns.Reply.status(404);
		}
		List<Element> records = edition.records();
		Map<String, Element> byId = new LinkedHashMap<String, Element>();
		for (Element e : records) {
			byId.put(e.getTagName().substring(1), e);
		}
		Set<Element> hits = new LinkedHashSet<Element>();
		if (r.param("articleIds") != null) {
			Set<String> wanted = new LinkedHashSet<String>(Arrays.asList(r.param("articleIds").trim().split("\\s+")));
			for (Element e : records) {
				if (wanted.contains(e.getAttribute("_A"))) {
					hits.add(e);
				}
			}
		} else if (r.param("term") != null) {
			List<Pattern> patterns = new ArrayList<Pattern>();
			for (String word : r.param("term").trim().split("\\s+")) {
				Pattern p = pattern(word, "1".equals(r.param("type")));
				if (p != null) {
					patterns.add(p);
				}
			}
			int[] types = edition.tagTypes();
			Set<String> only = names(r.param("collection"));
			Set<String> exclude = names(r.param("exclude"));
			for (Element e : records) {
				Element top = e;
				while (top.hasAttribute("_P") && byId.containsKey(top.getAttribute("_P"))) {
					top = byId.get(top.getAttribute("_P"));
				}
				Set<String> in = names(top.getAttribute("_C"));
				boolean inScope = (only.isEmpty() || !disjoint(in, only)) && disjoint(in, exclude);
				if (!patterns.isEmpty() && inScope && !"1".equals(top.getAttribute("_N")) && matches(e, patterns, types)) {
					hits.add(top);
				}
			}
		}
		List<Element> answer = new ArrayList<Element>();
		StringBuilder results = new StringBuilder();
		for (Element hit : hits) {
			results.append(results.length() > 0 ? ";" : "").append(hit.getAttribute("_A"));
			addWithChildren(hit, records, answer);
		}
		String xml = Edition.dataFile("<Data Results=\"" + Edition.escape(results.toString()) + "\">", answer);
		return new StandIns.Reply(200, "application/zip", Edition.zip("search.xml", xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static void addWithChildren(Element record, List<Element> records, List<Element> answer) {
		if (!answer.contains(record)) {
			answer.add(record);
			String id = record.getTagName().substring(1);
			for (Element e : records) {
				if (id.equals(e.getAttribute("_P"))) {
					addWithChildren(e, records, answer);
				}
			}
		}
	}

	private static boolean matches(Element record, List<Pattern> patterns, int[] types) {
		NamedNodeMap attrs = record.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String key = attrs.item(i).getNodeName().substring(1);
			if (!key.matches("\\d+")) {
				continue;
			}
			int tag = Integer.parseInt(key);
			boolean anyTyped = false;
			for (int t : types) {
				anyTyped |= t >= 0;
			}
			int type = tag < types.length ? types[tag] : -1;
			if (anyTyped && type != 0 && type != 5) {
				continue;
			}
			boolean all = true;
			for (Pattern p : patterns) {
				all &= p.matcher(attrs.item(i).getNodeValue()).find();
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	private static Pattern pattern(String word, boolean substring) {
		String left = substring ? "" : "\\b";
		String right = left;
		if (word.startsWith("*")) {
			word = word.substring(1);
			left = "";
		}
		if (word.endsWith("*")) {
			word = word.substring(0, word.length() - 1);
			right = "";
		}
		return word.isEmpty() ? null : Pattern.compile(left + Pattern.quote(word) + right, Pattern.CASE_INSENSITIVE);
	}

	private static Set<String> names(String list) {
		Set<String> result = new LinkedHashSet<String>();
		if (list != null) {
			for (String s : list.split(";")) {
				String name = s.replaceFirst("~.*$", "").trim().toLowerCase(Locale.ROOT);
				if (!name.isEmpty()) {
					result.add(name);
				}
			}
		}
		return result;
	}

	private static boolean disjoint(Set<String> a, Set<String> b) {
		for (String s : a) {
			if (b.contains(s)) {
				return false;
			}
		}
		return true;
	}
}
