/*
 * Keeps a URL and its last path segment as the name. create gives null for a null URL, and
 * equality compares only the URL.
 */
package com.cybetec.model;

public class FileUrl {
	public String url;
    public String name;
	
	private FileUrl(String url) {
		this.url = url;
		
		// "a/b/c.pdf" gives "c.pdf"; with no slash, the whole string.
		name = url.substring(url.lastIndexOf('/') + 1);
	}

    public static FileUrl create(String url) {
        return url != null ? new FileUrl(url) : null;
    }

	public boolean equals(Object o) {
		if (o instanceof FileUrl)
			return ((FileUrl)o).url.equals(url);
		return false;
	}
}
