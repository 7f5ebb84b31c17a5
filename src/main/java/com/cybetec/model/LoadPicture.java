package com.cybetec.model;

import com.cybetec.thread.ImagesDownloader;

import java.io.File;

public class LoadPicture {
	public String url;
	public String hash;
	public boolean isStatic;
	public boolean isSmall;
	
	public File file;
	public String path;
	/** Told (on the main thread) when the download of this picture has been tried */
	public ImagesDownloader.DownloadFinishListener finishListener;

    public LoadPicture(String hash, boolean isSmall, boolean isStatic) {
        this.hash = hash;
        this.isSmall = isSmall;
        this.isStatic = isStatic;
    }

    /**
     * Equality uses hash and size only; url, path and isStatic are ignored.
     */
    public boolean equals(Object o) {
		if (o instanceof LoadPicture)
			return ((LoadPicture)o).hash.equals(hash) && ((LoadPicture)o).isSmall == isSmall;
		return false;
	}
}
