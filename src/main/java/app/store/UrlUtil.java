/*
 * Helpers that build and classify request URLs. They turn link targets into absolute URLs, test
 * URLs against the group names in PageIndex, add a cm parameter for each book using MarkTable, and
 * send page and search requests through the app controller. Search and post bodies take the
 * keyword and state from SubmitItem's static fields.
 */
package app.store;

import app.book.BookPage;
import app.book.PageManager;
import app.cache.MarkTable;
import app.cache.MobileStore;
import app.cache.PageIndex;
import app.reader.FrameBuffer;
import app.reader2.LinkItem;
import app.reader2.SubmitItem;
import app.ui3.ItemList;
import midlet.MkBookApp;

public final class UrlUtil {

	/**
	 * Returns the first LinkItem whose text equals or contains one of the fixed label strings,
	 * resolved against currentUrl after dropping the link URL's first six characters; returns null
	 * if none match.
	 */
	public static String findNextPageUrl(ItemList itemList,
			String currentUrl) {
		int count = itemList.size();
		for (int i = 0; i < count; i++) {
			if (itemList.elementAt(i) instanceof LinkItem) {
				LinkItem link = (LinkItem) itemList.elementAt(i);
				String linkText = link.text;
				String relativeUrl = link.url.substring(6);
				if (linkText.equals("\u4e0b\u9875")
						|| linkText.equals("\u4e0b\u4e00\u9875")) {
					return FrameBuffer.resolveUrl(currentUrl,
							relativeUrl);
				}
				if (linkText.equals("\u4e0b\u7ae0")
						|| -1 != linkText
								.indexOf("\u4e0b\u4e00\u7ae0")) {
					return FrameBuffer.resolveUrl(currentUrl,
							relativeUrl);
				}
			}
		}
		return null;
	}

	public static boolean isBookUrl(String url) {
		if (-1 == url.indexOf("readbook")
				&& -1 == url.indexOf("order.jsp")) {
			return false;
		}
		return true;
	}

	public static String resolveUrl(String wapUrl) {
		String relPath;
		boolean hasScheme = wapUrl.startsWith(":", 6);
		if (hasScheme) {
			StringBuffer sb = new StringBuffer("http");
			String tail = wapUrl.substring(6);
			sb.append(tail);
			relPath = sb.toString();
			sb.delete(0, sb.length());
		} else {
			relPath = wapUrl.substring(6);
		}
		BookPage curPage = PageManager.getInstance().getCurrentPage();
		String pageUrl = curPage.getUrl();
		return FrameBuffer.resolveUrl(pageUrl, relPath);
	}

	public static void sendRequest(String url, byte[] postData, int retryCount,
			byte requestType) {
		MkBookApp.controller.openPage(url, postData, retryCount, requestType);
	}

	/**
	 * Posts "kw=...&st=..." to the index's search URL. If none is set, the index stored in
	 * MobileStore is parsed, which only takes effect when no PageIndex exists yet, and a built-in
	 * default is used after that.
	 */
	public static void sendSearchRequest() {
		StringBuffer body = new StringBuffer("kw=");
		body.append(SubmitItem.keyword);
		body.append("&st=");
		body.append(SubmitItem.stateParam);
		String searchUrl = PageIndex.getSearchUrl();
		if (searchUrl == null) {
			MobileStore ms = new MobileStore();
			byte[] indexData = ms.load();
			PageIndex.getInstance(indexData);
			searchUrl = PageIndex.getSearchUrl();
			if (searchUrl == null) {
				searchUrl = "http://wap.cmread.com/iread/wml/l/doSearch.jsp";
			}
		}
		int schemeIdx = searchUrl.indexOf("://");
		StringBuffer httpUrl = new StringBuffer("http");
		httpUrl.append(searchUrl.substring(schemeIdx));
		MkBookApp.controller.openPage(httpUrl.toString(),
				body.toString().getBytes(), 3, (byte) 11);
	}

	/**
	 * Clears SubmitItem.keyword after reading it, so the keyword goes into one body only; a later
	 * call appends "null".
	 */
	public static byte[] buildPostBody() {
		StringBuffer postBody = new StringBuffer("&k=");
		postBody.append(SubmitItem.keyword);
		postBody.append("&st=");
		postBody.append(SubmitItem.stateParam);
		SubmitItem.keyword = null;
		return postBody.toString().getBytes();
	}

	/**
	 * For example, ("p?bid=12&cm=3", "bid=", "&") gives "12"; a missing start tag gives "", and a
	 * missing end tag gives the whole rest.
	 */
	public static String substringBetween(String source, String afterTag,
			String beforeTag) {
		int startIdx = source.indexOf(afterTag);
		if (-1 == startIdx) {
			return "";
		}
		String substr = source.substring(startIdx + afterTag.length());
		int endIdx = substr.indexOf(beforeTag);
		if (-1 != endIdx) {
			substr = substr.substring(0, endIdx);
		}
		return substr;
	}

	/**
	 * True when the part before '?' contains the name of any group of type 1. Any exception, such
	 * as a missing '?' or group arrays that are still null, falls back to testing for "viewbook"
	 * or "xiangqing".
	 */
	public static boolean isViewUrl(String url) {
		try {
			byte[] groupTypes = PageIndex.getGroupTypes();
			String[] groupNames = PageIndex.getGroupNames();
			String path = url.substring(0, url.indexOf("?"));
			for (int i = 0; i < groupTypes.length; i++) {
				if (groupTypes[i] == 1) {
					if (-1 != path.indexOf(groupNames[i])) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			if (-1 == url.indexOf("viewbook")
					&& -1 == url.indexOf("xiangqing")) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Without cm=, appends one: the mark stored for the url's bid, else the index's cm parameter
	 * without a leading '&', else the fixed default. A view url that already has cm= has its bid
	 * and cm pair recorded in MarkTable.
	 */
	public static String appendCmParam(String url) {
		if (-1 == url.indexOf("cm=")) {
			StringBuffer builder = new StringBuffer(url);
			String cmValue = PageIndex.getCmParam();
			if (cmValue == null && -1 == url.indexOf("&cm=")) {
				cmValue = "cm=12670";
			} else if (cmValue.charAt(0) == '&') {
				cmValue = cmValue.substring(1);
			}
			// Picks the separator from whether the url already has a query.
			if (-1 == url.indexOf("?")) {
				builder.append("?");
			} else {
				builder.append("&");
			}
			String bid = substringBetween(url, "bid=", "&");
			if (bid == null || "" == bid) {
				builder.append(cmValue);
			} else {
				MarkTable table = MarkTable.getInstance();
				// A mark stored for this book id takes precedence over the index default.
				String storedCm = table.lookup(bid);
				if (storedCm == null || "" == storedCm) {
					builder.append(cmValue);
				} else {
					builder.append("cm=");
					builder.append(storedCm);
				}
			}
			url = builder.toString();
		} else {
			if (isViewUrl(url)) {
				String bid = substringBetween(url, "bid=", "&");
				String cm = substringBetween(url, "cm=", "&");
				MarkTable table = MarkTable.getInstance();
				table.put(bid, cm);
			}
		}
		return url;
	}
}
