/*
 * Parses a template base URL into guid, edition, a root path, inline credentials, host and scheme,
 * and builds the download URLs for the template, control archive, collections and pictures. The
 * constructor sets isValid only when every parse step succeeds, and fromHtmlLink returns null for
 * an invalid result. A default instance is held in a static field, built lazily unless one was
 * set.
 */
package com.cybetec.model;

import com.cybetec.BuildConfig;
import com.cybetec.NewManager;
import com.cybetec.TemplateMode;
import com.cybetec.util.Utils;

import java.net.URI;
import java.net.URISyntaxException;

public class TemplateUrl {

  /**
   * Kept without a trailing slash, so the builders below can append "/" segments.
   */
  public String url;
  public String edition;
  public String guid;
  /**
   * url with its last two path segments removed; picture paths are built under it.
   */
  private String root;
  public String login;
  public String password;
  public String host;
  public String scheme;
  public boolean isValid;
  
  private TemplateMode mode;
  
  private static TemplateUrl sDefaultTemplate;
  
  private TemplateUrl(String url, TemplateMode mode) {
    this.mode = mode;
    this.url = url;
    
    // remove ending slash if it is
    if(this.url.endsWith("/")) {
      this.url = this.url.substring(0, this.url.length() - 1);
    }
    
    // fetch guid and edition
    String[] parts = this.url.split("/");
    try {
      edition = parts[parts.length - 2];
      guid = parts[parts.length - 3];
    } catch (ArrayIndexOutOfBoundsException e) {
      // Too few segments leaves isValid false and the later fields unset.
      return;
    }
    
    // strip the last two path segments from url
    root = this.url.substring(0, this.url.lastIndexOf('/'));
    root = root.substring(0, root.lastIndexOf('/'));
    
    // fetch inline login and password
    URI uri;
    try {
      uri = new URI(root);
    } catch (URISyntaxException e) {
      // A root that is not a valid URI leaves isValid false and login and password null.
      return;
    }
    login = "";
    password = "";

    String basicAuth = uri.getUserInfo();
    if (basicAuth != null && basicAuth.contains(":")) {
      // Limit -1 keeps a trailing empty field, so "user:" gives login "user" and an empty
      // password; any text after a second colon is dropped.
      String[] auth = basicAuth.split(":", -1);
      login = auth[0];
      password = auth[1];
    }

    host = uri.getHost();
    scheme = uri.getScheme();
    
    isValid = true;
  }
  
  @Override
  public boolean equals(Object object) {
    // Two instances are equal when their urls match, whatever their modes.
    return object instanceof TemplateUrl && ((TemplateUrl)object).url.equals(url);
  }
  @Override
  public String toString() {
    return url;
  }
  
  public String getTemplateUrl() {
    return url + (mode == TemplateMode.DRAFT ? "/draft-template.zip" : "/template.zip");
  }
  
  public String getControlUrl() {
    return url + "/control.zip";
  }
  
  public String getCollectionUrl(String id, int version) {
    // getCollectionUrl("c", 2) appends "/c/collection-c-2.zip".
    return url + "/" + id + "/collection-" + id + "-" + String.valueOf(version) + ".zip";
  }
  
  public String getCollectionUrl(String id) {
    return url + "/" + id + "/collection-" + id + ".zip"; 
  }
  
  public String getPicPath(String id, boolean isSmall) {
    // Pictures are grouped by the first character of the id, so the id must be non-empty.
    return root + "/" + (isSmall ? "small" : "large") + "/" + id.charAt(0) + "/" + id + ".zip";
  }
  
  public String getTemplateFilename() {
    return mode == TemplateMode.DRAFT ? "draft-template.xml" : "template.xml";
  }
  
  /**
   * Swaps the app's own scheme prefix for http, drops the last path segment (the archive name) and
   * parses the rest; the mode comes from the link's original ending, so one ending in
   * draft-template.zip gives DRAFT.
   */
  public static TemplateUrl fromHtmlLink(String url) {
    String _url = url;
    if (_url.startsWith("cybetec")) {
      _url = _url.replaceFirst("cybetec", "http");
    }
    if (_url.lastIndexOf('/') < 0) {
      return null;
    }
    _url = _url.substring(0, _url.lastIndexOf('/'));
    TemplateMode mode = url.endsWith("draft-template.zip") ? TemplateMode.DRAFT : TemplateMode.PUBLISHED;
    TemplateUrl templateUrl = new TemplateUrl(_url, mode);
    return templateUrl.isValid ? templateUrl : null;
  }
  
  public static void setDefaultTemplate(TemplateUrl template) {
    sDefaultTemplate = template;
  }
  
  public static TemplateUrl createDefault() {
    // Built once from the services host and the build's template mode, unless setDefaultTemplate
    // already stored one; both branches produce the same path layout.
    if (sDefaultTemplate == null) {
    String url;
      if (Utils.sIsTabletDevice) {
        String site = "demo2/demo";
        String id = "00000000-0000-0000-0000-000000000000";
        String version = "1";
        url = String.format("http://%1$s/devices/%2$s/published", NewManager.SERVICES_HOST, site + '/' + id + '/' + version);
      } else {
        String site = "demo2/demo";
        String edition = "00000000-0000-0000-0000-000000000000/1";
        url = String.format("http://%1$s/devices/%2$s/published", NewManager.SERVICES_HOST, site+'/'+edition);  
      }
      sDefaultTemplate = new TemplateUrl(url, BuildConfig.TEMPLATE);
    }
    return sDefaultTemplate;
  }
}
