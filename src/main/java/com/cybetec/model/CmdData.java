/*
 * Turns a "cmd" URI into a command, a link number, an article, a collection and a page number, and
 * convert then resolves these against an edition model to get articleId. Instances come only from
 * create, which returns null when the text is not a valid URI. A null source or a scheme other
 * than "cmd" leaves the defaults: OPEN_PAGE, with the other fields null or zero. When the host
 * names a plug-in, the command is PLUGIN and everything after the host becomes the article.
 * Otherwise the host is a page number, or a command name with the port as its link.
 */
package com.cybetec.model;

import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.Page;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.ui.Environment;
import com.cybetec.util.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class CmdData {
	public Command command = Command.OPEN_PAGE;
	public String article;
    public String articleId;
	public String collection;
	public int pageNumber;
	public String source;
	public int link;
    public GMPlugIn plugIn;
    /**
     * Set only when the article came from the URI path rather than from baseArticle; convert then
     * maps it through getArticleIdByBaseId.
     */
    private boolean articleFromUrl;
	
	private CmdData(String source, String baseArticle) throws URISyntaxException {
		if (source != null) {
			URI uri = new URI(source);
			String sch = uri.getScheme();
			if ("cmd".equalsIgnoreCase(sch)) {
				this.source = source;

                plugIn = GMPlugIn.createPlugIn(uri.getHost());
                if (plugIn != null) {
                    article = getDataFromUrl(uri);
                    command = Command.PLUGIN;
                    return;
                }

				command = Command.OPEN_PAGE;
				link = -1;
				if (uri.getPort() != -1) {
					command = Command.fromString(uri.getHost());
					link = uri.getPort();
				} else {
					link = Utils.parseInteger(uri.getHost(), -1);
					
					if (link == -1) {
						command = Command.fromString(uri.getHost());
					}
				}
				// Command.fromString can give null, and a null command is treated like an ordinary
				// page command here.
				if ((command == null) || (!command.isInternetLink())) {
					article = (uri.getPath() != null) ? uri.getPath() : "";
					// Example: path "/abc/" loses its trailing slash to become "/abc", then its
					// leading slash to become "abc"; a path of "/" or "" falls back to baseArticle
					// instead.
					if (article.endsWith("/"))
						article = article.substring(0, article.length() - 1);
					if (article.length() <= 1)
						article = baseArticle;
					else {
						article = article.substring(1);
                        articleFromUrl = true;
                    }
					// An empty query counts as no collection, and any other query is lowercased.
					collection = uri.getQuery();
					if ((collection != null) && (collection.length() == 0))
						collection = null;
					if (collection != null)
						collection = collection.toLowerCase();
					// Stays -1 when there is no fragment or it is not a number.
					pageNumber = -1;
					String fragment = uri.getFragment();
					if ((fragment != null) && (fragment.length() > 0))
						pageNumber = Utils.parseInteger(fragment, -1);
				} else {
					article = getDataFromUrl(uri);
                }
			}
		}
	}

	private String getDataFromUrl(URI uri) {
		String tmpUrl = uri.toString();
		String tmpHost = uri.getHost();
		int pos = tmpUrl.indexOf(tmpHost) + tmpHost.length() + 1;
		if (pos < tmpUrl.length()) {
			return tmpUrl.substring(pos);
        }
		return "";
	}

    /**
     * Plug-in and internet-link commands pass the raw article through unchanged. For other
     * commands, link is resolved and articleId is filled, so this must run after construction.
     */
    public void convert(EditionModel editionModel, String currentArticle) {
        if ((plugIn != null) || ((command != null) && command.isInternetLink())) {
            articleId = article;
        }
        else {
            int group = Environment.getInstance().group;
            int orientation = Environment.getInstance().orientation;

            if ((command == null) || !command.isLinkToPanel()) {
                // link is first tried as a page id; if no page has that id, it is treated as a
                // page number and replaced by the result of findPageByPageNumber.
                Page page = editionModel.findPageById(link, group, orientation);
                if (page == null)
                    link = editionModel.findPageByPageNumber(link, group, orientation);
            }

            if (article != null)
                articleId = (articleFromUrl ? editionModel.getArticleIdByBaseId(article) : article);
            else if (collection != null) {
                if (currentArticle != null) {
                    List<String> subs = new ArrayList<String>();
                    subs.add(collection);
                    List<Data> list = editionModel.getChildArticles(subs, currentArticle);
                    if (list.size() > 0)
                        articleId = list.get(0).id;
                }
            }
        }
    }

    /**
     * Returns null only on a URI syntax error; a null source still gives an object with the
     * defaults.
     */
    public static CmdData create(String source, String baseArticle) {
        CmdData cmdData = null;

        try {
            cmdData = new CmdData(source, baseArticle);
        } catch (URISyntaxException e) {
		}

        return cmdData;
    }
}
