/*
 * Sends a search request to the services host and collects matching article ids. The three
 * constructors build the same GET request with the template path. It then carries either a search
 * term with optional filters, a space-joined id list, or a single id. startSearch sends the
 * request and blocks the calling thread while it does. For a 200 response it unzips each entry to
 * search.xml, parses it into the template model and keeps the returned ids. getResult stays null
 * until a search succeeds, and failures are only logged.
 */
package com.cybetec.services;

import com.cybetec.NewManager;
import com.cybetec.network.HttpClient;
import com.cybetec.network.RequestGet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerSearch {
    private Set<String> mResultArticles;
    private RequestGet mRequest;

    private static final String USER = "YOUR_USER";
    private static final String PASSWORD = "YOUR_PASSWORD";

    private static final String SERVER_URL = "https://%s/coreapp/searchdata";
	
	public ServerSearch(String query, boolean substring, List<String> lang, List<String> exclude, String token) {
		mRequest = new RequestGet(String.format(SERVER_URL, NewManager.SERVICES_HOST));
        String templatePath = NewManager.getInstance().getTemplateUrl().getTemplateUrl();
        mRequest.addParam("path", templatePath);
        mRequest.addParam("term", query);
        // Type 1 asks for substring matching and 2 otherwise. Id lookups always send 2.
        mRequest.addParam("type", substring ? 1 : 2);
        if (lang != null && lang.size() > 0) {
        	mRequest.addParam("collection", lang);
        }
        if (exclude != null && exclude.size() > 0) {
        	mRequest.addParam("exclude", exclude);
        }
        if (token != null) {
        	// The token is appended as a request suffix, and only when it is non-null.
        	mRequest.setSuffix(token);
        }
	}

	public ServerSearch(Set<String> existingIdList) {
		// Each id is followed by a space, so {"a","b"} gives "a b ". The order follows the set's
		// iteration order.
		String articleIds = "";
		for (String str : existingIdList) {
			articleIds += str + " "; 
		}
		mRequest = new RequestGet(String.format(SERVER_URL, NewManager.SERVICES_HOST));
        String templatePath = NewManager.getInstance().getTemplateUrl().getTemplateUrl();
        mRequest.addParam("path", templatePath);
        mRequest.addParam("articleIds", articleIds);
        mRequest.addParam("type", 2);
	}
	
	public ServerSearch(String articleId) {
		mRequest = new RequestGet(String.format(SERVER_URL, NewManager.SERVICES_HOST));
        String templatePath = NewManager.getInstance().getTemplateUrl().getTemplateUrl();
        mRequest.addParam("path", templatePath);
        mRequest.addParam("articleIds", articleId);
        mRequest.addParam("type", 2);
	}

	public Set<String> getResult() {
		return mResultArticles;
	}
	
	public void startSearch() {
		InputStream is = null;
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		BufferedOutputStream out = null;
		File searchPDFFile = null;

		try {
			HttpClient client = new HttpClient();
			client.setCredentials(USER, PASSWORD);
			// Any non-200 status skips parsing and leaves the previous result unchanged.
			HttpURLConnection conn = client.execute(mRequest);

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				zis = new ZipInputStream(is);
				ZipEntry ze = zis.getNextEntry();
	
				while (ze != null) {
					// Every zip entry is written to the same file. Only the set parsed from the
					// last entry stays in mResultArticles.
					searchPDFFile = new File(NewManager.getInstance().getTemplateFileDir(), "search.xml");
					searchPDFFile.mkdirs();
					if (searchPDFFile.exists()) {
						searchPDFFile.delete();
					}
					searchPDFFile.createNewFile();
					// The previous entry's output stream is closed before the file is opened
					// again.
					if (out != null) {
						out.close();
					}
					fos = new FileOutputStream(searchPDFFile);
					byte[] buffer = new byte[8192];
					out = new BufferedOutputStream(fos, buffer.length);
					int len;
				   	while ((len = zis.read(buffer)) != -1) {
				    	out.write(buffer, 0, len);
				    	out.flush();
				    }
					zis.closeEntry();
					// The next entry is fetched before parsing, which prepares the loop condition.
					// The parser reads the file that was just completed.
					ze = zis.getNextEntry();
	
					XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
		            pullParser.setInput(new FileInputStream(searchPDFFile), null);
					Set<String> resultSet = NewManager.getInstance().getTemplateModel().addSearchData(pullParser);
					mResultArticles = resultSet;
				}
	 		}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed separately, and each close failure is logged, so one failure
			// does not skip the remaining closes.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
