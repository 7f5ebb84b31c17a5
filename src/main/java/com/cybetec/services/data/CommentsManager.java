/*
 * Fetches article comments and comment counts from the portal endpoint and posts new comments. For
 * each article key it caches an ArticleComments or ArticleCommentsCount task, created by
 * getComments or getCommentsCount. fetchData then triggers the matching task, so a get call must
 * come first. The RSS is parsed on a background AsyncTask and turned into ExternalData items or a
 * tag value in the edition model, then reported to the fetch listener. createComment builds an
 * insert URL from common form fields, and a successful post clears that article's cache so its
 * comments are fetched anew.
 */
package com.cybetec.services.data;

import android.text.TextUtils;

import com.cybetec.AppMessage;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.ExternalData;
import com.cybetec.network.HttpAsyncTask;
import com.cybetec.thread.AsyncTask;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.util.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CommentsManager extends BaseDataManager {
	
	/**
	 * fetchData dispatches on these ids: FETCH_COMMENTS keeps its default of 0 and
	 * FETCH_COMMENTS_COUNT is 1.
	 */
	public static int FETCH_COMMENTS;
	public static int FETCH_COMMENTS_COUNT = 1;
	
	CommentsManager() {}
	
	/**
	 * Both caches are keyed by article key and are only touched inside synchronized methods.
	 */
	private Map<String, ArticleComments> mComments = new HashMap<String, ArticleComments>();
	private Map<String, ArticleCommentsCount> mCommentsCount = new HashMap<String, ArticleCommentsCount>();
	/**
	 * Non-null while a post is running; every outcome resets it so another comment can be sent.
	 */
	private CreateCommentTask mCurrentTask;
	
	@Override
	protected List<Data> updateEditionModel(EditionModel model) {
		mModel = model;
		// Both caches are dropped on a model change without calling clear on their tasks.
		mComments.clear();
		mCommentsCount.clear();
		return null;
	}
	
	@Override
	protected void fetchData(ExternalManagers.FetchRequest request, ExternalManagers.FetchListener listener) {
		if (request.methodId == FETCH_COMMENTS) {
			fetchComments(request.getStringArg(0), listener);
		} else if (request.methodId == FETCH_COMMENTS_COUNT) {
			fetchCommentsCount(request.getStringArg(0), listener);
		}
	}
	
	@Override
	public void clearCache() {
	}
	
	public void createComment(String key, String articleId, String parentId, String parameter) {
		// A second call while a post is running is ignored.
		if (mCurrentTask == null) {
			mCurrentTask = new CreateCommentTask(key, articleId, parentId, parameter);
			mCurrentTask.work();
		}
	}
	
	// Keeps the XML parser from resolving external entities where the parser supports it
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
	}
	
	/**
	 * Calling clear on each task undoes its effect on the model before the entry goes. The next
	 * get call then builds a fresh task that fetches again.
	 */
	synchronized private void clearComments(String key) {
		ArticleComments comments = mComments.get(key);
		if (comments != null) {
			comments.clear();
			mComments.remove(key);
		}
		ArticleCommentsCount commentsCount = mCommentsCount.get(key);
		if (commentsCount != null) {
			commentsCount.clear();
			mCommentsCount.remove(key);
		}
	}
	
	/**
	 * Creates the task on the first call and reuses it for the key afterwards; it returns null
	 * until that task has fetched.
	 */
	synchronized public List<Data> getComments(String key, String articleId, String url) {
		ArticleComments ar = mComments.get(key);
		if (ar == null) {
			ar = new ArticleComments(key, articleId, url);
			mComments.put(key, ar);
		}
		return ar.getData();
	}
	
	synchronized private void fetchComments(String key, ExternalManagers.FetchListener listener) {
		ArticleComments ar = mComments.get(key);
		// Keys never registered through getComments are ignored and the listener is not called.
		if (ar != null) {
			ar.fetchData(listener);
		}
	}
	
	synchronized public List<Data> getCommentsCount(String key, String articleId) {
		ArticleCommentsCount ar = mCommentsCount.get(key);
		if (ar == null) {
			ar = new ArticleCommentsCount(key, articleId);
			mCommentsCount.put(key, ar);
		}
		return ar.getData();
	}
	
	synchronized private void fetchCommentsCount(String key, ExternalManagers.FetchListener listener) {
		ArticleCommentsCount ar = mCommentsCount.get(key);
		if (ar != null) {
			ar.fetchData(listener);
		}
	}
	
	class ArticleComments extends FetchDataTask implements AsyncTask.AsyncTaskListener {
		
		private String mKey;
		private String mArticleId;
		private String mUrl;
		
		ArticleComments(String key, String articleId, String url) {
			mKey = key;
			mArticleId = articleId;
			mUrl = url;
		}
		
		@Override
		protected void doFetchData() {
			// With no URL given, it is built once from the template host and guid and kept for
			// later fetches; page 0 with 999 items asks for all comments in one response.
			if (mUrl == null) {
				TemplateUrl template = NewManager.getInstance().getTemplateUrl();
				mUrl = String.format("http://%1$s/gaia-portal/endpoint/portal/index.php?app=%2$s" +
						"&action=get_comments_by_article_id&articleId=%3$s&page=0" +
						"&itemsPerPage=999&orderBy=comment_id&order=desc&format=rss&commentStatus=1",
						template.host, template.guid, mArticleId);
			}
			LogSystem.d("Fetch comments for " + mKey + ", url = " + mUrl);
			AsyncTask task = new AsyncTask() {
				@Override
				public Object doInBackground() {
					List<Comment> list = new ArrayList<Comment>();
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						disableExternalEntities(dbf);
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(new InputSource(new URL(mUrl).openStream()));
						doc.getDocumentElement().normalize();
						// Every item element becomes one Comment, and child elements with other
						// names are skipped.
						NodeList nodeList = doc.getElementsByTagName("item");
				    	for (int i = 0; i < nodeList.getLength(); ++i) {
				    		Node node = nodeList.item(i);
				    		Comment comment = new Comment();
				    		comment.key = mKey;
				    		for (int j = 0; j < node.getChildNodes().getLength(); ++j) {
				    			Node child = node.getChildNodes().item(j);
				    			String name = child.getNodeName();
				    			String value = child.getTextContent();
				    			if (name != null && value != null) {
					    			if ("id".equals(name)) {
					    				comment.id = value;
					    			} else if ("description".equals(name)) {
					    				comment.description = value;
					    			} else if ("number".equals(name)) {
					    				comment.number = value;
					    			} else if ("author".equals(name)) {
					    				comment.author = value;
					    			} else if ("title".equals(name)) {
					    				comment.title = value;
					    			} else if ("pubDate".equals(name)) {
					    				comment.pubDate = value;
					    			} else if ("parentNumber".equals(name)) {
					    				comment.parentNumber = value;
					    			} else if ("parentId".equals(name)) {
					    				comment.parentId = value;
					    			}
				    			}
				    		}
				    		list.add(comment);
				    	}
					} catch (Exception e) {
						e.printStackTrace();
						list = null;
					}
					return list;
				}
			};
			task.start(this);
		}
		
		@Override
		public void onAsyncTaskSuccess(Object result) {
			List<Comment> comments = (List<Comment>) result;
			List<Data> list = new ArrayList<Data>();
			// Each comment becomes an ExternalData keyed by its id, registered in the model and
			// returned to the listener.
			for (final Comment comment : comments) {
				ExternalData data = new ExternalData(comment.id) {
					@Override
					public String getExternalTagData(int tag) {
						// Maps tag numbers to comment fields. Empty fields and unlisted tags give
						// null, while tag 19 returns the key as it is.
						switch (tag) {
						case 2 : case 12 :
							if (!TextUtils.isEmpty(comment.description)) {
								return comment.description;
							}
							break;
						case 3 :
							if (!TextUtils.isEmpty(comment.title)) {
								return comment.title;
							}
							break;
						case 4 :
							if (!TextUtils.isEmpty(comment.parentNumber)) {
								return comment.parentNumber;
							}
							break;
						case 8 :
							if (!TextUtils.isEmpty(comment.pubDate)) {
								return comment.pubDate;
							}
							break;
						case 9 :
							if (!TextUtils.isEmpty(comment.number)) {
								return comment.number;
							}
							break;
						case 10 :
							if (!TextUtils.isEmpty(comment.author)) {
								return comment.author;
							}
							break;
						case 19 :
							return comment.key;
						}
						return null;
					}
				};
				data.parentId = comment.parentId;
				// Registering in the model is what lets FetchDataTask.clear remove these items
				// later.
				mModel.addExternalData(data);
				list.add(data);
			}
			LogSystem.d("Comments are fetched " + list.size());
			onFetchFinished(list);
		}
		
		@Override
		public void onAsyncTaskFailure() {
			onFetchFinished(null);
		}
		
	}
	
	class Comment {
		String key;
		/**
		 * Defaults to empty, so an item without an id element still gives ExternalData a non-null
		 * id.
		 */
		String id = "";
		String description;
		String number;
		String author;
		String title;
		String pubDate;
		String parentNumber;
		String parentId;
	}
	
	class ArticleCommentsCount extends FetchDataTask implements AsyncTask.AsyncTaskListener {
		
		private String mKey;
		private String mArticleId;
		
		ArticleCommentsCount(String key, String articleId) {
			mKey = key;
			mArticleId = articleId;
		}
		
		@Override
		protected void doFetchData() {
			TemplateUrl template = NewManager.getInstance().getTemplateUrl();
			final String url = String.format("http://%1$s/gaia-portal/endpoint/portal/index.php?app=%2$s" +
					"&action=get_total_comments_by_article_id&articleId=%3$s&format=rss&commentStatus=1",
					template.host, template.guid, mArticleId);
			LogSystem.d("Fetch comments count for " + mKey + ", url = " + url);
			AsyncTask task = new AsyncTask() {
				@Override
				public Object doInBackground() {
					String countString = null;
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						disableExternalEntities(dbf);
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(new InputSource(new URL(url).openStream()));
						doc.getDocumentElement().normalize();
						// Only the first total element is read; if there is none, the count stays
						// null.
						NodeList nodeList = doc.getElementsByTagName("total");
						if (nodeList.getLength() != 0) {
							countString = nodeList.item(0).getTextContent();
						}
					} catch (Exception e) {
						e.printStackTrace();
						countString = null;
					}
					return countString;
				}
			};
			task.start(this);
		}
		
		@Override
		public void onAsyncTaskSuccess(Object result) {
			List<Data> list = new ArrayList<Data>();
			Data data = mModel.getData(mKey);
			if (data != null) {
				// Tag 27 is reset first and then set only for a non-empty count other than "0":
				// "5" is stored, while "0" or "" leave it null.
				data.putTagValue(27, null);
				if (result != null && !TextUtils.isEmpty((String) result) && !result.equals("0")) {
					data.putTagValue(27, (String) result);
				}
				list.add(data);
				LogSystem.d("Comments count of " + mKey + " = " + result);
			}
			// A list is passed even when the article's data is missing, so the listener still gets
			// true, with an empty list.
			onFetchFinished(list);
		}
		
		@Override
		public void onAsyncTaskFailure() {
			onFetchFinished(null);
		}
		
		/**
		 * Replaces the base clear: it resets tag 27 on the article's data instead of removing
		 * items from the model, and leaves the cached list in place.
		 */
		@Override
		public void clear() {
			Data data = mModel.getData(mKey);
			if (data != null) {
				data.putTagValue(27, null);
			}
		}
		
	}
	
	class CreateCommentTask implements AsyncTask.AsyncTaskListener {
		
		private String mKey;
		private String mArticleId;
		private String mParentId;
		private String mParameter;
		
		CreateCommentTask(String key, String articleId, String parentId, String parameter) {
			mKey = key;
			mArticleId = articleId;
			mParentId = parentId;
			mParameter = parameter;
		}
		
		void work() {
			String firstName = FieldManager.getInstance().getCommonField(FieldName.FIRST_NAME).getString();
			String title = FieldManager.getInstance().getCommonField(FieldName.COMMENT_TITLE).getString();
			// First name and title are both required. Otherwise the user sees COMMENT_MISSING and
			// the task slot is freed.
			if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(title)) {
				StringBuilder urlBuilder = new StringBuilder();
				TemplateUrl template = NewManager.getInstance().getTemplateUrl();
				// Name and title are URL-encoded; the subscriber id and article id go in as they
				// are.
				urlBuilder.append(String
						.format("http://%1$s/gaia-portal/endpoint/portal/index.php?app=%2$s&" +
						"subscriber_name=%3$s&subscriber_id=%4$s&action=insert_comment&articleId=%5$s&comment_title=%6$s",
						template.host, template.guid, Utils.encodeURLComponent(firstName),
						FieldManager.getInstance().getCommonField(FieldName.SUBSCRIBER_ID).getString(),
						mArticleId, Utils.encodeURLComponent(title)));
				if (mParameter != null) {
					// Appended unencoded right after the title, ahead of the optional comment,
					// email and parent fields.
					urlBuilder.append(mParameter);
				}
				String comment = FieldManager.getInstance().getCommonField(FieldName.COMMENT).getString();
				if (!TextUtils.isEmpty(comment)) {
					urlBuilder.append(String.format("&comment=%s", Utils.encodeURLComponent(comment)));
				}
				String email = FieldManager.getInstance().getCommonField(FieldName.EMAIL).getString();
				if (!TextUtils.isEmpty(email)) {
					urlBuilder.append(String.format("&subscriber_email=%s", Utils.encodeURLComponent(email)));
				}
				if (!TextUtils.isEmpty(mParentId)) {
					urlBuilder.append(String.format("&comment_parent_id=%s", mParentId));
				}
				// The dimmed waiting dialog stays up until one of the callbacks closes it.
				NewManager.getInstance().showWaitingDialog(TaskRunMode.DIM);
				new HttpAsyncTask(urlBuilder.toString(), true, false).start(this);
			} else {
				NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.COMMENT_MISSING, null);
				mCurrentTask = null;
			}
		}
		
		@Override
		public void onAsyncTaskSuccess(Object data) {
			NewManager.getInstance().closeWaitingDialog();
			// Dropping the article's cached comments and count makes the page refresh below fetch
			// them again.
			clearComments(mKey);
			MagPageViewContainer container = NewManager.getInstance().getTemplateUIContainer();
            // Empties the form fields of the opened container so the posted text is not sent
            // twice.
            ContainerUtils.clearFieldsOnUpload(container.getOpenedContainer());
            container.closeDialogs(false);
            container.refreshNormalPage();
            container.openMessageBox(AppMessage.COMMENT_ADDED, null);
            mCurrentTask = null;
		}
		
		@Override
		public void onAsyncTaskFailure() {
			// On failure the form is left as it is, so the user can retry after the error message.
			NewManager.getInstance().closeWaitingDialog();
			NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.COMMENT_ERROR, null);
			mCurrentTask = null;
		}
		
	}
	
}
