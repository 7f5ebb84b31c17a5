/*
 * Keeps an e-book URL together with a file name built from it. fromHtmlLink gives an instance only
 * for links ending in ".epub", in any letter case, that also parse as a URI. Two instances are
 * equal when their url strings are equal.
 */
package com.cybetec.model;

import java.net.URI;
import java.net.URISyntaxException;

public class EpubUrl {
	public String url;
    public String name;
	public boolean isValid;
	
	private EpubUrl(String url) {
		this.url = url;
		
		name = "book-" + url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
		
		try {
			new URI(url);
		} catch (URISyntaxException e) {
			return;
		}
		isValid = true;
	}

	public boolean equals(Object o) {
		if (o instanceof EpubUrl)
			return ((EpubUrl)o).url.equals(url);
		return false;
	}

	public String toString() {
		return url;
	}

    public static EpubUrl fromHtmlLink(String link) {
        EpubUrl epubUrl = null;

        if (link.toLowerCase().endsWith(".epub")) {
            EpubUrl eu = new EpubUrl(link);
            if (eu.isValid)
                epubUrl = eu;
        }

        return epubUrl;
    }
}
