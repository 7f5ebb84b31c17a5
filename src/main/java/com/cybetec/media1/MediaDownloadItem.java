/*
 * Holds one media download: the record id, the tag of the record whose value is the media URL, the
 * byte size and the local file once it is saved. Items round-trip through a "~"-separated token,
 * and a stored path that no longer exists on disk is dropped so the item reads as not downloaded.
 */
package com.cybetec.media1;

import com.cybetec.cart.CacheDataItem;
import com.cybetec.model.data.Data;
import com.cybetec.util.Utils;

import java.io.File;

public class MediaDownloadItem extends CacheDataItem {
	public int tagId;
	public int fileSize;
	public File file;
	public MediaDownloadItem(String token) {
		// Token form is id~tag~size with an optional ~path, so "a~3~2048" gives tag 3 and size
		// 2048 with no file.
		String[] arr = token.split("~");
		dataBaseId = arr[0];
		tagId = Utils.parseInteger(arr[1], 0);
		fileSize = Utils.parseInteger(arr[2], 0);
		if (arr.length > 3) {
			file = new File(arr[3]);
			if (!file.exists()) {
				file = null;
			}
		}
	}

	public MediaDownloadItem(Data data, int tagId) {
		this.tagId = tagId;
		setData(data);
	}
	
	@Override
	public String toToken() {
		StringBuilder buf = new StringBuilder();
		buf.append(dataBaseId);
		buf.append("~");
		buf.append(tagId);
		buf.append("~");
		buf.append(fileSize);
		if (file != null) {
			buf.append("~");
			buf.append(file.getPath());
		}
		return buf.toString();
	}
	
	@Override
	public String getId() {
		return dataId;
	}
	
	public boolean isDownloaded() {
		return file != null;
	}
	
	public String getUrl() {
		return data != null ? data.getTagValue(tagId) : null;
	}

	public String formatFileSize() {
		return Utils.formatSizeInBytes(fileSize);
	}
}
