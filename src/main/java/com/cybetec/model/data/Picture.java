/*
 * Parses a compact image descriptor string into size, identifier, scale and an optional list of
 * crop rectangles. create is the only way in: it returns null for null input and for any string
 * the private constructor cannot parse, because every exception is caught. Two formats are read: a
 * "U" prefix followed by a width, a height and a URL, or a hash form with colon-separated fields
 * and "~"-separated crops.
 */
package com.cybetec.model.data;

import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class Picture {
	public String hash;
	public int width;
	public int height;
	public String url;
	public float scale = 1f;
	public final List<Crop> crops = new ArrayList<>();

    private Picture(String s) {
        // Example: "U100:50:img/photo.jpg" gives width from "100", height from "50", url
        // "img/photo.jpg" and hash "photo" after the extension and directory are stripped; a URL
        // with no '.' throws, so create returns null.
        if(s.startsWith("U")) {
            // URL format: U<width>:<height>:<url>
            int p1 = s.indexOf(":");
            int p2 = s.indexOf(":", p1 + 1);
            width = Utils.parseDimension(s.substring(1, p1));
            height = Utils.parseDimension(s.substring(p1 + 1, p2));
            url = s.substring(p2 + 1);
            hash = url.substring(0, url.lastIndexOf('.'));
            hash = hash.substring(hash.lastIndexOf('/') + 1);
            scale = 1f;
            return;
        }

        // Example: "h1:10:20:2~0:0:5:5:90" gives hash "h1", scale 2 and one crop; a crop segment
        // with fewer than five fields throws, so create returns null.
        String[] parts = s.split("~");
        String[] data = parts[0].split(":");
        hash = data[0];
        width = Utils.parseDimension(data[1]);
        height = Utils.parseDimension(data[2]);
        scale = Utils.parseFloat(data[3], 1f);


        for(int i = 1; i < parts.length; i++) {
            data = parts[i].split(":");
            Crop crop = new Crop();
            crop.left = Utils.parseDimension(data[0]);
            crop.top = Utils.parseDimension(data[1]);
            crop.width = Utils.parseDimension(data[2]);
            crop.height = Utils.parseDimension(data[3]);
            crop.rotation = Utils.parseInteger(data[4], 0);
            crops.add(crop);
        }
	}

	public static class Crop {
		public int left;
		public int top;
		public int width;
		public int height;
		public int rotation;
	}

    public static Picture create(String s) {
        if(s != null) {
            try {
                return new Picture(s);
            } catch(Exception e) {
                return null;
            }
        }
        return null;
    }
}
