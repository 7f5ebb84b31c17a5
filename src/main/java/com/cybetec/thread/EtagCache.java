/*
 * Keeps a map from a caller-chosen key to an ETag string and persists it with Java serialization:
 * the constructor loads the file if present, and each putEtagInfo rewrites the whole map to it.
 */
package com.cybetec.thread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class EtagCache
{
	private Map<String, String> mItems = new LinkedHashMap<String, String>();
	private File mSerFile;
	
	@SuppressWarnings("unchecked")
	public EtagCache(File serFile)
	{
		mSerFile = serFile;
		// A missing or unreadable file leaves the cache empty; read errors are only printed.
		if(mSerFile.exists()){
			try
			{
				FileInputStream fileIn = new FileInputStream(mSerFile);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				mItems = (Map<String, String>)in.readObject(); 
				in.close();
				fileIn.close();
			}
			catch(Exception i)
			{
				i.printStackTrace();
			}
		}
	}
	
	public String getEtagInfo(String fileKey){
		return mItems.get(fileKey);
	}
	
	public void putEtagInfo(String fileKey, String etagHeader){
		mItems.put(fileKey, etagHeader);
		
		try
		{
			 // Parent folders are created on the first save, so the file may be placed in a folder
			 // that does not yet exist.
			 if(!mSerFile.exists()) {
				 mSerFile.getParentFile().mkdirs();
				 mSerFile.createNewFile();
			 }
			 
			 FileOutputStream fileOut = new FileOutputStream(mSerFile);
			 ObjectOutputStream out = new ObjectOutputStream(fileOut);
			 out.writeObject(mItems);
			 out.close();
			 fileOut.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return mItems.toString();
	}
}
