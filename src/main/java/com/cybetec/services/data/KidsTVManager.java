/*
 * Talks to a remote video and offers service through one shared Apache HTTP client whose cookie
 * store carries the session, and copies every cookie into the Android WebView cookie manager after
 * each request. fetchData sends a request to one of two paths. FetchVideoTask finds the play and
 * offers links from the home view, asks for a playback token if the video is not free, reads a CDN
 * metadata XML and stores a stream URL in mVideos. Offers loads the offer list, refreshes prices
 * through Billing and registers each offer as ExternalData in the edition model. logout, onLogined
 * and purchase change server state and then clear the cached videos and offers, and all network
 * work runs in AsyncTask background steps whose results are handled in listener callbacks.
 */
package com.cybetec.services.data;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cybetec.AppMessage;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.billing.Billing;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.ExternalData;
import com.cybetec.thread.AsyncTask;
import com.cybetec.thread.AsyncTask.AsyncTaskListener;
import com.cybetec.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KidsTVManager extends BaseDataManager {

    /**
     * Method ids compared with request.methodId in fetchData; a request with any other id is
     * ignored and its listener is never called.
     */
    public static int FETCH_VIDEO = 0;
    public static int FETCH_OFFERS = 1;
    
    /**
     * The two CDN constants are compared with each other in requestCdn, and CDN_HLS is also the
     * format segment placed in the metadata URL path.
     */
    private static final String CDN_RTSP = "RTSP";
    private static final String CDN_HLS = "hls";
    
    private static final String KIDSTV_URL = "https://api.cartoonapp.example";
    /**
     * The %s slot receives the URL-encoded session id taken from getSession.
     */
    private static final String KIDSTV_LOGOUT_URL = KIDSTV_URL + "/accounts/logout/?sid=%s";
    
    /**
     * Maps a remote video id to its resolved stream URL; filled by FetchVideoTask and
     * NewFetchVideoTask, read by getVideo, emptied by clearCache.
     */
    private Map<String, String> mVideos = new HashMap<String, String>();
    /**
     * A single client is reused for every request so cookies set by one response go out with the
     * next; checkServer also uses it directly.
     */
    private DefaultHttpClient mClient;
    private BasicHttpContext mHttpContext;
    /**
     * Attached to both the client and mHttpContext in the constructor, so requests with or without
     * the context share the same cookies.
     */
    private CookieStore mCookieStore;
    
    /**
     * Relative paths read from the home view items titled "play" and "offers"; they stay null
     * until readLinks finds them and clearCache does not reset them.
     */
    private String mPlayLink;
    private String mOfferLink;
    private Offers mOffers;
    
    /**
     * Fields emptied after a successful logout; EDIT_1 is the field getSession reads, so logout
     * also removes the stored session.
     */
    private static final FieldName[] CLEAR_ON_LOGOUT = {
        FieldName.EDIT_1, FieldName.EDIT_2, FieldName.EDIT_3
    };
    
    /**
     * Runs the offers fetch for FetchDataTask: doFetchData starts a background request, and the
     * success callback turns the parsed offers into Data and hands them to onFetchFinished.
     */
    class Offers extends FetchDataTask implements AsyncTaskListener {
        class Offer {
            String name;
            String sku;
        }
        
        /**
         * Maps each offer sku to its purchase link; purchase looks offers up here, each fetch adds
         * or overwrites entries, and clear empties it.
         */
        private Map<String, String> links = new HashMap<String, String>();
        
        @Override
        protected void doFetchData() {
            // Read on the calling thread before the background step starts, so the whole request
            // uses one session value.
            final String session = getSession();
            
            AsyncTask at = new AsyncTask() {
                @Override
                public Object doInBackground() {
                    // the offers link comes from the home view, as the play link does
                    String home = mOfferLink == null ? sendKidsTVDataRequest(KIDSTV_URL + "/view/home/", true) : null;
                    if (home != null) {
                        readLinks(home);
                    }
                    final StringBuilder urlBuilder = new StringBuilder();
                    // The offers link is relative, so it is appended to the base URL, and the
                    // session goes after "&", which relies on the link already having a query
                    // string.
                    urlBuilder.append(KIDSTV_URL).append(mOfferLink);
                    if (session != null) {
                        urlBuilder.append("&sid=").append(session);
                    }
                    String response = sendKidsTVDataRequest(urlBuilder.toString(), false);
                    // Stays null when there is no response body, and that null is what reaches
                    // onAsyncTaskSuccess.
                    List<Offer> result = null;
                    
                    if (response != null) {
                        List<String> skus = new ArrayList<String>();
                        
                        result = new ArrayList<Offer>();
                        JSONObject jObject;
                        try {
                            jObject = new JSONObject(response);
                            JSONArray jArray = jObject.getJSONArray("offers");
                            // Walks the array from the end, so the result reverses the server's
                            // order: offers [A, B, C] arrive as [C, B, A].
                            for (int i = jArray.length() - 1; i >= 0 ; --i) {
                                JSONObject jOffer = jArray.getJSONObject(i);
                                Offer offer = new Offer();
                                offer.sku = jOffer.optString("remote_id");
                                offer.name = jOffer.optString("name");
                                result.add(offer);
                                skus.add(offer.sku);
                                links.put(offer.sku, jOffer.optString("link"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        // Billing is asked to refresh only when at least one sku was read, so the
                        // getPrice lookups below can find these skus.
                        if (skus.size() > 0) {
                            Billing.getInstance().refreshInventory(skus, false);
                        }
                    }
                    
                    return result;
                }
            };
            
            at.start(this);
        }
        
        @Override
        public void clear() {
            // Empties the purchase links along with the base task's data, so purchase fails for
            // every sku until offers are fetched again.
            super.clear();
            links.clear();
        }
        
        @Override
        public void onAsyncTaskSuccess(Object rawData) {
            // Each offer gets a fresh article id and is registered in mModel, so
            // updateEditionModel must have set the model before a fetch completes.
            List<Data> result = null;
            List<Offer> offers = (List<Offer>) rawData;
            
            result = new ArrayList<Data>();
            
            for (final Offer offer : offers) {
                final String id = BaseDataManager.getNextArticleId();
                // The anonymous ExternalData captures the offer and asks Billing for the price on
                // every call, so the shown price follows the latest refreshed inventory.
                ExternalData d = new ExternalData(id) {
                    @Override
                    public String getExternalTagData(int tagID) {
                        String result = null;
                        // Any tag id not handled below yields null.
                        switch (tagID) {
                        case 18: // offer id
                            result = offer.sku;
                            break;
                        case 3: // offer name
                            result = offer.name;
                            break;
                        case 17: // offer price
                            result = Billing.getInstance().getPrice(offer.sku);
                            break;
                        }
                        return result;
                    }
                };
                mModel.addExternalData(d);
                result.add(d);
            }
            
            onFetchFinished(result);
        }
        @Override
        public void onAsyncTaskFailure() {
            // A null result tells the base task that the fetch failed.
            onFetchFinished(null);
        }
    }
    
    /**
     * Links the cookie store to the client and to the HTTP context before any request runs, then
     * creates the single Offers task that fetchData, clearCache and getOffers share.
     */
    KidsTVManager() {
        mClient = new DefaultHttpClient();
        mHttpContext = new BasicHttpContext();
        mCookieStore = new BasicCookieStore();
        
        mClient.setCookieStore(mCookieStore);
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
        
        mOffers = new Offers();
    }
    
    /**
     * Scans the top-level "items" array and keeps the links of the entries titled "play" and
     * "offers". Entries that are not objects, or lack a title or link, are skipped, and a later
     * match overwrites an earlier one. A missing "items" key or a parse error is logged, and any
     * link found before the error is kept. A link not present leaves its field unchanged.
     */
    private void readLinks(String response) {
        JSONObject jObject;
        try {
            jObject = new JSONObject(response);
            Object items = jObject.get("items");
            if (items instanceof JSONArray) {
                JSONArray jaItems = (JSONArray) items;
                int len = jaItems.length();
                for (int i = 0; i < len; i++) {
                    Object oItem = jaItems.get(i);
                    if (oItem instanceof JSONObject) {
                        JSONObject joItem = (JSONObject) oItem;
                        if (joItem.has("title") && joItem.has("link")) {
                            if ("play".equals(joItem.getString("title"))) {
                                mPlayLink = joItem.getString("link");
                            } else if ("offers".equals(joItem.getString("title"))) {
                                mOfferLink = joItem.getString("link");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the text of the EDIT_1 common field; callers treat null as "no session" and then
     * send no sid parameter.
     */
    public String getSession() {
        FieldManager fm = FieldManager.getInstance();
        return fm.getCommonField(FieldName.EDIT_1).getString();
    }
    
    /**
     * Resolves one video's stream URL through a chain that starts in the constructor: home links
     * if needed, then a play request for paid videos, then CDN metadata. The result goes into
     * mVideos, and every failing step reports false through onFailure.
     */
    private class FetchVideoTask {
        private String mRemoteId;
        private boolean mIsFree;
        private ExternalManagers.FetchListener mListener;
        private String mSession;
        
        public FetchVideoTask(String remoteId, boolean isFree, ExternalManagers.FetchListener listener) {
            mRemoteId = remoteId;
            mIsFree = isFree;
            mListener = listener;
            
            // Captured once, so a login or logout during the chain does not change the sid of
            // later steps.
            mSession = getSession();
            
            // Both links must already be known to skip the home request; if only one is known, the
            // home view is fetched again.
            if (mPlayLink != null && mOfferLink != null) {
                onLinksReceived();
            } else {
                requestLinks();
            }
        }
        
        /**
         * A free video skips the play request, and a null token gives a metadata URL with no token
         * parameter.
         */
        private void onLinksReceived() {
            if (mIsFree) {
                requestCdn(null);
            } else {
                requestPlay();
            }
        }
        
        /**
         * The listener is told the fetch failed before any error box opens; showError is false
         * only when a redirect page opens instead.
         */
        private void onFailure(boolean showError, String errorString) {
            if (mListener != null) {
                mListener.onFetchFinished(false);
            }
            if (showError) {
                showNetworkError(errorString);
            }
        }
        
        private void requestLinks() {
            AsyncTask at = new AsyncTask() {
                @Override
                public Object doInBackground() {
                    return sendKidsTVDataRequest(KIDSTV_URL + "/view/home/", true);
                }
            };
            
            at.start(new AsyncTaskListener() {
                @Override
                public void onAsyncTaskSuccess(Object rawData) {
                    readLinks((String) rawData);
                    
                    // Proceeds when at least one of the two links was found, so a paid video can
                    // reach requestPlay with mPlayLink still null.
                    if (mPlayLink == null && mOfferLink == null) {
                        onFailure(true, null);
                    } else {
                        onLinksReceived();
                    }
                }
                @Override
                public void onAsyncTaskFailure() {
                    onFailure(true, null);
                }
            });
        }
        
        private void requestPlay() {
            final StringBuilder urlBuilder = new StringBuilder();
            // The play link becomes the path after the base URL, followed by the media type and
            // the encoded remote id; an encoded sid is appended when a session exists.
            urlBuilder.append(String.format(KIDSTV_URL + "%1$s?media_type=MMS_CLIP&media_id=%2$s",
                mPlayLink, Utils.encodeURLComponent(mRemoteId)));
            if (mSession != null) {
                urlBuilder.append("&sid=").append(Utils.encodeURLComponent(mSession));
            }
            
            AsyncTask at = new AsyncTask() {
                @Override
                public Object doInBackground() {
                    return sendKidsTVDataRequest(urlBuilder.toString(), false);
                }
            };
            
            at.start(new AsyncTaskListener() {
                @Override
                public void onAsyncTaskSuccess(Object rawData) {
                    String response = (String) rawData;
                    String pageToOpen = null;
                    String token = null;
                    
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(response);
                        
                        // A response without an "st" key makes get throw, which leaves both
                        // pageToOpen and token null and ends in a failure with an error box. A
                        // non-object "st" falls through to reading "media".
                        Object st = jObject.get("st");
                        if (st instanceof JSONObject) {
                            JSONObject jst = (JSONObject) st;
                            if (jst.has("code")) {
                                int code = jst.getInt("code");
                                // some status codes redirect the user to a dedicated page
                                switch (code) {
                                case 60514:
                                    pageToOpen = "7652781";
                                    break;
                                case 60511:
                                case 60512:
                                    pageToOpen = "10011";
                                    break;
                                }
                            }
                        } else {
                            Object media = jObject.get("media");
                            if (media instanceof JSONArray) {
                                JSONArray jMedia = (JSONArray) media;
                                if (jMedia.length() > 0) {
                                    JSONObject mediaObject = jMedia.getJSONObject(0);
                                    // Only the first media entry is used, and its "link" value
                                    // becomes the token for the metadata request.
                                    token = mediaObject.getString("link");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    // A redirect takes priority over everything else: the listener gets false with
                    // no error box, and the page id string is parsed to an int and opened.
                    if (pageToOpen != null) {
                        onFailure(false, null);
                        NewManager nm = NewManager.getInstance();
                        nm.getTemplateUIContainer().openPage(Integer.parseInt(pageToOpen), null);
                    } else {
                        if (token != null){
                            requestCdn(token);
                        } else {
                            onFailure(true, null);
                        }
                    }
                }
                @Override
                public void onAsyncTaskFailure() {
                    onFailure(true, null);
                }
            });
        }
        
        /**
         * Builds the metadata URL with or without the token, then parses the XML in the
         * background. It picks a video URL and swaps its host for the first streaming server that
         * answers; the result stays null if no URL or server fits.
         */
        private void requestCdn(String token) {
            String url = "";
            
            if (token != null) {
                url = String.format("http://metadata.videocdn.example/vod/vod/%1$s/%2$s/metadata.xml?token=%3$s&smil_profile=mobile1",
                    Utils.encodeURLComponent(mRemoteId), CDN_HLS, token);
            } else {
                url = String.format("http://metadata.videocdn.example/vod/vod/%1$s/%2$s/metadata.xml?smil_profile=mobile1",
                    Utils.encodeURLComponent(mRemoteId), CDN_HLS);
            }
            
            final String cdnUrl = url;
            
            AsyncTask at = new AsyncTask() {
                @Override
                public Object doInBackground() {
                    String response = sendKidsTVDataRequest(cdnUrl, false);
                    String result = null;
                    
                    try {
                        if (response != null) {
                            String errorString = null;
                            
                            InputStream stream = new ByteArrayInputStream(response.getBytes("UTF-8"));                            
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            // Entity references are not expanded while the metadata document is
                            // parsed.
                            dbf.setExpandEntityReferences(false);
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document document = db.parse(stream);
                            
                            // If an Error element exists, the text of its last Description child
                            // becomes errorString, and no video link is extracted, so the result
                            // stays null.
                            final NodeList list = document.getElementsByTagName("Error");
                            if (list.getLength() > 0) {
                                Node n = list.item(0);
                                if (n instanceof Element) {
                                    Element element = (Element)n;
                                    NodeList nl = element.getChildNodes();
                                    for (int i = 0; i < nl.getLength(); i++) {
                                        n = nl.item(i);
                                        if (n instanceof Element) {
                                            if (n.getNodeName().equals("Description")) {
                                                errorString = n.getTextContent();
                                            }
                                        }
                                    }
                                }
                            }
                            
                            if (errorString == null) {
                                String videoLink = null;
                                
                                // The two constants hold different strings, so this comparison
                                // goes to the else branch: SmilURL is tried first, then FileURL.
                                if (CDN_RTSP.equals(CDN_HLS)) {
                                    videoLink = getPlayUrl(document, "FileURL");
                                } else {
                                    videoLink = getPlayUrl(document, "SmilURL");
                                    if (videoLink == null) {
                                        videoLink = getPlayUrl(document, "FileURL");
                                    }
                                }
                                
                                if (videoLink != null) {
                                    String staticHost = "";
                                    try {
                                        // The host of the chosen link is the text that gets
                                        // replaced, and String.replace swaps every occurrence of
                                        // it in the link.
                                        staticHost = new URI(videoLink).getHost();
                                    } catch (URISyntaxException e) {
                                        e.printStackTrace();
                                        return null;
                                    }
                                    
                                    // swap the static host for the first reachable streaming server
                                    final NodeList serversList = document.getElementsByTagName("Server");
                                    // Servers are probed in document order, each with a blocking
                                    // request on this background thread. The first one that
                                    // answers 200 wins; if none does, the result stays null.
                                    if (serversList.getLength() > 0) {
                                        for (int i = 0; i < serversList.getLength(); i++) {
                                            Node node = serversList.item(i);
                                            if (node instanceof Element) {
                                                Element element = (Element)node;
                                                String server = element.getTextContent();
                                                if (server != null) {
                                                    if (checkServer(server)) {
                                                        result = videoLink.replace(staticHost, server);
                                                        return result;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any encoding, parser or network exception in the steps above ends with a
                        // null result.
                        ex.printStackTrace();
                    }
                    
                    return result;
                }
            };
            
            at.start(new AsyncTaskListener() {
                @Override
                public void onAsyncTaskSuccess(Object rawData) {
                    String response = (String) rawData;
                    // Stored under the remote id so getVideo can return it, then the listener is
                    // told the fetch succeeded.
                    mVideos.put(mRemoteId, response);
                    if (mListener != null) {
                        mListener.onFetchFinished(true);
                    }
                }
                @Override
                public void onAsyncTaskFailure() {
                    onFailure(true, null);
                }
            });
        }
        
        /**
         * Returns the text of the first element with this tag whose text is not empty; empty ones
         * are skipped, and null comes back when none qualifies.
         */
        private String getPlayUrl(Document document, String tagName) {
            String result = null;
            
            final NodeList urlsList = document.getElementsByTagName(tagName);
            for (int i = 0; i < urlsList.getLength(); i++) {
                Node node = urlsList.item(i);
                if (node instanceof Element) {
                    Element element = (Element)node;
                    result = element.getTextContent();
                    if (result != null) {
                        if (!result.equals("")) {
                            break;
                        }
                        result = null;
                    }
                }
            }
            
            return result;
        }
        
        /**
         * Sends a plain GET to the server on port 1935 without the shared context. Status starts
         * at 400, so an exception or a missing status line gives false, and only exactly 200 gives
         * true. The entity is consumed so the client can reuse the connection.
         */
        private boolean checkServer(String server) {
            HttpResponse response;
            int status = 400;
            try {
                String serverUrl = "http://" + server + ":1935";
                HttpUriRequest httpRequest = new HttpGet(new URI(serverUrl));
                response = mClient.execute(httpRequest);
                if (response != null && response.getStatusLine() != null) {
                    EntityUtils.consumeQuietly(response.getEntity());
                    status = response.getStatusLine().getStatusCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return (status == 200);
        }
    }

    /**
     * Returns the response body as a string whatever the status code, and logs it. It returns null
     * when no response came back or the body could not be read.
     */
    @SuppressWarnings("deprecation")
    private String sendKidsTVDataRequest(String url, boolean isPost) {
        HttpResponse response = sendKidsTVRequest(url, isPost);
        String result = null;
        
        if (response != null) {
            try {
                result = EntityUtils.toString(response.getEntity());
                LogSystem.d("cartoonapp response " + result);
            } catch (Exception ex) {
                LogSystem.d("cartoonapp bad response " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        
        return result;
    }
    
    /**
     * Returns the HTTP status code after discarding the body, or -1 when no response came back.
     */
    private int sendKidsTVStatusRequest(String url, boolean isPost) {
        HttpResponse response = sendKidsTVRequest(url, isPost);
        if (response != null) {
            EntityUtils.consumeQuietly(response.getEntity());
            return response.getStatusLine().getStatusCode();
        } else {
            return -1;
        }
    }
    
    /**
     * Builds a GET, or a POST with no body, adds the device id and device info headers, and runs
     * it with the cookie-carrying context. Any exception, such as a malformed URL or a network
     * error, is logged and gives null.
     */
    private HttpResponse sendKidsTVRequest(String url, boolean isPost) {
        HttpResponse response = null;
        try {
            HttpUriRequest httpRequest;
            if (isPost) {
                httpRequest = new HttpPost(new URI(url));
            } else {
                httpRequest = new HttpGet(new URI(url));
            }
            httpRequest.addHeader("Udid", Utils.sDeviceId);
            
            // Produces a value shaped like "<package>, <device name>, AppVersion: <version>, <os>,
            // Language: <language>".
            String clientData = String.format("%1$s, %2$s, AppVersion: %3$s, %4$s, Language: %5$s",
                "com.example.cartoonapp", Utils.getDeviceName(), Utils.getAppVersion(NewManager.getInstance().getContext()),
                Utils.getDeviceOS(), Utils.getLanguage());
            httpRequest.addHeader("Device-Info", clientData);
            
            response = mClient.execute(httpRequest, mHttpContext);
            // share the session cookies with the web views
            List<Cookie> cookies = mClient.getCookieStore().getCookies();
            for (Cookie each : cookies) {
                String cookieString = each.getName() + "=" + each.getValue() + "; domain=" + each.getDomain();
                CookieManager.getInstance().setCookie(each.getDomain(), cookieString);
                CookieSyncManager.getInstance().sync();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return response;
    }

    private void showNetworkError(String errorString) {
        NewManager nm = NewManager.getInstance();
        nm.getTemplateUIContainer().openMessageBox(AppMessage.DOWNLOAD_ZIP, errorString);
    }
    
    /**
     * For FETCH_VIDEO, argument 0 is the remote id and argument 1 must be a Boolean free flag,
     * because the cast unboxes it. For FETCH_OFFERS, the shared Offers task handles the listener.
     */
    @Override
    protected void fetchData(ExternalManagers.FetchRequest request, ExternalManagers.FetchListener listener) {
        if (request.methodId == FETCH_VIDEO) {
            new FetchVideoTask(request.getStringArg(0), (Boolean) request.args[1], listener);
        } else  if (request.methodId == FETCH_OFFERS) {
            mOffers.fetchData(listener);
        }
    }
    
    /**
     * Resolves a stream URL with one request for the HLS playback URL and stores the body as the
     * video URL when it parses as a URI.
     */
    class NewFetchVideoTask implements AsyncTaskListener {
        private String mRemoteId;
        private ExternalManagers.FetchListener mListener;
        
        public NewFetchVideoTask(String remoteId, ExternalManagers.FetchListener listener) {
            mRemoteId = remoteId;
            mListener = listener;
            final String url = String.format("http://metadata.videocdn.example/vod/vod/%s/HLS/playback_url?urls_count=1", remoteId);
            
            AsyncTask at = new AsyncTask() {
                @Override
                public Object doInBackground() {
                    return sendKidsTVDataRequest(url, false);
                }
            };
            
            at.start(this);
        }

        @Override
        public void onAsyncTaskSuccess(Object data) {
            try {
                String videoUrl = (String) data;
                // only accept a syntactically valid URL
                new URI(videoUrl);
                // The body is stored only after the URI check passes; a syntax error reports false
                // and leaves mVideos unchanged.
                mVideos.put(mRemoteId, videoUrl);
                callback(true);
            } catch (URISyntaxException e) {
                callback(false);
            } 
        }

        @Override
        public void onAsyncTaskFailure() {
            callback(false);
        }
        
        private void callback(boolean updated) {
            if (mListener != null) {
                mListener.onFetchFinished(updated);
            }
        }
    }
    
    /**
     * Keeps the model that Offers.onAsyncTaskSuccess adds ExternalData to and passes it to the
     * offers task; it returns null because this manager adds no data of its own here.
     */
    @Override
    protected List<Data> updateEditionModel(EditionModel editionModel) {
        mModel = editionModel;
        mOffers.updateModel(editionModel);
        return null;
    }
    
    /**
     * Drops the fetched offers, their purchase links and all resolved video URLs, but keeps the
     * play and offers links.
     */
    @Override
    public void clearCache() {
        mOffers.clear();
        mVideos.clear();
    }
    
    /**
     * Returns null until a video fetch for this id has finished, and again after clearCache.
     */
    public String getVideo(String remoteId) {
        return mVideos.get(remoteId);
    }
    
    public List<Data> getOffers() {
        return mOffers.getData();
    }
    
    /**
     * Does nothing without a session. Otherwise it shows a dimmed wait dialog and sends the logout
     * request. On success it clears caches and the CLEAR_ON_LOGOUT fields, including the session,
     * then closes dialogs and refreshes every view. On failure it closes dialogs and shows a
     * network error.
     */
    public void logout() {
        final String session = getSession();
        
        if (session != null) {
            NewManager nm = NewManager.getInstance();
            nm.showWaitingDialog(TaskRunMode.DIM);
            
            final String url = String.format(KIDSTV_LOGOUT_URL, Utils.encodeURLComponent(session));
            AsyncTask at = new AsyncTask() {
                @Override
                public Object doInBackground() {
                    return sendKidsTVStatusRequest(url, false);
                }
            };
            
            at.start(new AsyncTaskListener() {
                @Override
                public void onAsyncTaskSuccess(Object data) {
                    final NewManager nm = NewManager.getInstance();
                    nm.closeWaitingDialog();
                    
                    clearCache();
                    
                    FieldManager fm = FieldManager.getInstance();
                    for (FieldName fieldName: CLEAR_ON_LOGOUT) {
                        fm.getField(fieldName).clear();
                    }
                    
                    nm.getTemplateUIContainer().closeDialogs(true);
                    
                    nm.getTemplateUIContainer().refreshAll();
                }

                @Override
                public void onAsyncTaskFailure() {
                    final NewManager nm = NewManager.getInstance();
                    nm.closeWaitingDialog();
                    nm.getTemplateUIContainer().closeDialogs(true);
                    showNetworkError(null);
                }
            });
        }
    }
    
    /**
     * Clears cached offers and videos so they are fetched again with the new session, then closes
     * dialogs and goes back from the floating page.
     */
    public void onLogined() {
        clearCache();
        
        NewManager nm = NewManager.getInstance();
        nm.getTemplateUIContainer().closeDialogs(true);
        nm.getTemplateUIContainer().backFloatingPage(null);
    }
    
    /**
     * The offerId must be a sku loaded by the last offers fetch, otherwise an error shows at once.
     * The POST URL carries the offer link, the encoded receipt, the signature and the session.
     */
    public void purchase(String offerId, String receiptData, String signature) {
        String offerLink = mOffers.links.get(offerId);
        if (offerLink == null) {
            NewManager.getInstance().closeWaitingDialog();
            showNetworkError(null);
            return;
        }
        
        NewManager nm = NewManager.getInstance();
        nm.showWaitingDialog(TaskRunMode.DIM);
        
        final StringBuilder urlBuilder = new StringBuilder();
        
        urlBuilder.append(KIDSTV_URL).append(offerLink);
        urlBuilder.append("&receipt=").append(Utils.encodeURLComponent(receiptData));
        urlBuilder.append("&signature=").append(Utils.encodeURLComponent(signature));
        
        final String session = getSession();
        if (session != null) {
            urlBuilder.append("&sid=").append(Utils.encodeURLComponent(session));
        }
        
        AsyncTask at = new AsyncTask() {
            @Override
            public Object doInBackground() {
                HttpResponse response = sendKidsTVRequest(urlBuilder.toString(), true);
                if (response != null) {
                    // Success needs status 200 and no usable "error" value. An empty error or the
                    // literal "null", as in {"error":"null"}, counts as none, and so does a body
                    // that fails to parse, because the exception leaves errorString null.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String errorString = null;
                        try {
                            String data = EntityUtils.toString(response.getEntity());
                            if (data != null) {
                                JSONObject jObject = new JSONObject(data);
                                if (jObject.has("error")) {
                                    errorString = jObject.getString("error");
                                    if (errorString.length() <= 0 || errorString.equals("null")) {
                                        errorString = null;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (errorString == null) {
                            return response;
                        }
                    }
                }
                
                return null;
            }
        };
        
        // After a successful purchase, caches are cleared and all views are refreshed, so offers
        // and videos are fetched again.
        at.start(new AsyncTaskListener() {
            @Override
            public void onAsyncTaskSuccess(Object data) {
                NewManager nm = NewManager.getInstance();
                nm.closeWaitingDialog();
                nm.getTemplateUIContainer().closeDialogs(true);
                clearCache();
                nm.getTemplateUIContainer().refreshAll();
            }
            
            @Override
            public void onAsyncTaskFailure() {
                NewManager nm = NewManager.getInstance();
                nm.closeWaitingDialog();
                showNetworkError(null);
            }
        });
    }
}
