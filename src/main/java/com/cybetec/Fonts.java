/*
 * Loads a fixed set of bundled font assets and lets callers look them up by name, with an optional
 * bold variant. init builds one shared instance by loading each SOURCES entry under the matching
 * FONTS name. findFont reads from that instance. Before init, or for an unknown name, it falls
 * back to the platform default font.
 */
package com.cybetec;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public final class Fonts{
	private static final String BOLD_PREFIX = "_b";
	/**
	 * Parallel to SOURCES: entry i is loaded from SOURCES[i], so both arrays must keep the same
	 * order and length (25 each). When bold is requested, findFont first tries the name with
	 * BOLD_PREFIX appended.
	 */
	public static final String FONTS[] = {"Alef",                     	 	"Alef" + BOLD_PREFIX, 		 	
										  "Arimo",      	 				"Arimo" + BOLD_PREFIX,
										  "Arial",                 			"Arial Hebrew",
										  "Times New Roman",                "Times New Roman" + BOLD_PREFIX,
										  "OENaPro", 		  				"OENaPro" + BOLD_PREFIX,	"OENaProBold",
										  "OpenSansHebrew",                 "OpenSansHebrewBold",
										  "FbMetali",                       "FbMetali" + BOLD_PREFIX,	"FbMetaliBold",
										  "ErezBlock",						"ErezBlock" + BOLD_PREFIX,  "ErezBlockBold", "ErezBlockBold" + BOLD_PREFIX,
										  "OSAran", "OSAran" + BOLD_PREFIX, "OSAranBold",
										  "Akrobat", "AkrobatBold"};
	public static final String SOURCES[] = {"fonts/Alef-Regular.ttf",	 	             "fonts/Alef-Bold.ttf", 			  
			                                "fonts/Arimo.ttf",               			 "fonts/Arimo-Bold.ttf",
			                                "fonts/arial.ttf",               			 "fonts/arialhb.ttf",
			                                "fonts/times.ttf",               			 "fonts/timesbd.ttf",
			                                "fonts/OENaPro-Regular.otf",     			 "fonts/OENaPro-Bold.otf", 			"fonts/OENaPro-Bold.otf",
                                            "fonts/opensanshebrew-regular-webfont.ttf",  "fonts/opensanshebrew-bold-webfont.ttf",
                                            "fonts/Metali-Regular.ttf",                  "fonts/Metali-Medium.ttf",         "fonts/Metali-Medium.ttf",
                                            "fonts/OEEzerBlockPro-Light.otf",            "fonts/OEEzerBlockPro-Regular.otf",    "fonts/OEEzerBlockPro-Bold.otf", "fonts/OEEzerBlockPro-Heavy.otf",
                                            "fonts/os_aran_400ffc-webfont.ttf",  		 "fonts/os_aran_r_600ffc-webfont.ttf", "fonts/os_aran_r_600ffc-webfont.ttf",
                                            "fonts/Akrobat-Regular.otf",  "fonts/Akrobat-Bold.otf",
	};
	private static Typeface sDefaultFont = Typeface.DEFAULT;
	private static Fonts sInstance;
	private final Map<String, Typeface> mFonts = new HashMap<String, Typeface>();

	/**
	 * Example: findFont("Alef", true) finds "Alef_b" and returns the Alef-Bold face.
	 * findFont("Arial", true) finds no "Arial_b" and returns the regular Arial face.
	 */
	public static Typeface findFont(final String fontName, final boolean bold){
		if (sInstance != null){
			Typeface out;
			if (bold){
				out = sInstance.mFonts.get(fontName + BOLD_PREFIX);
				if (out != null){
					return out;
				}
			}
			out = sInstance.mFonts.get(fontName);
			if (out != null){
				return out;
			}
		}
		return sDefaultFont;
	}

	private Fonts(){

	}

	public static void init(final Context ctx){
		sInstance = new Fonts();
		Typeface typeFace;
		// Each call to init starts a new instance and reloads every asset.
		for (int i=0;i < FONTS.length;i++){
			try {
				typeFace = Typeface.createFromAsset(ctx.getAssets(), SOURCES[i]);
				sInstance.mFonts.put(FONTS[i], typeFace);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
