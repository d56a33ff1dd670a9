/*
 * Fetches wiki pages with jsoup and turns them into Article objects or link lists. getResponse
 * probes base_url + article_name. If that answers with status 200, it parses that one page;
 * otherwise it runs the wiki's full-text search and returns name-and-URL stubs. Article and link
 * pages pass through cleanReferences before being read. Most methods log failures and return null
 * or an empty list instead of throwing.
 */
package com.veltetra.wikiaparser;

import android.util.Log;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BaseParser {
	public static final String TAG = "BaseParser";
	private static final String BASE_SEARCH_URL = "index.php?fulltext=Search&search=";
	
	public static Document getDocument(String url) {
		Document document = null;
		try {
			// Jsoup fetches and parses in one call with a 20-second timeout. Any failure yields
			// null, which callers then hit as a NullPointerException inside their own catch.
			document = Jsoup.parse(new URL(url), 20000);
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		return document;
	}
	
	public static WikiaResponse getResponse(String name, String base_url, String article_name, String infoBoxClass, 
			String[] removables, String idResult, String category, String prot, int headerImageIndex, String[] removablesInfobox) {
		ArrayList<Article> list = new ArrayList<Article>();
		// The single parsed article may be null if parsing failed; WikiaResponse still reports one
		// article in that case.
		if (isArticle(base_url + article_name)) {
			list.add(getArticle(article_name, base_url + article_name, infoBoxClass, removables, prot, headerImageIndex, base_url, removablesInfobox));
		} else {
			list = searchArticle(base_url + BASE_SEARCH_URL + article_name, idResult, category);
		}
		return new WikiaResponse(list);
	}
	
	public static Article getArticle(String article_name, String url, String infoBoxClass, String[] removables,
			String prot, int headerImageIndex, String base_url, String[] removablesInfobox) {
		Article article = null;
		try {
			Document document = getDocument(url);
			// References are stripped from the serialized HTML, and the cleaned text is parsed
			// back into the same document before Article reads it.
			String html = cleanReferences(document.html());
			document.html(html);
			article = new Article(article_name,url,document,infoBoxClass, removables, removablesInfobox,
					prot, headerImageIndex, base_url);
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		return article;
	}
	
	private static boolean isValidLink(String l) {
		// Rejects empty hrefs, fragments, and anything containing a colon, such as absolute URLs
		// or namespaced pages.
		return l != null && l.length() > 0 && !l.contains("#") && !l.contains(":");
	}
	
	public static ArrayList<Element> getLinks(String url, String bodyClass, String bodyId) {
		ArrayList<Element> buenos = null;
		try {
			Document document = getDocument(url);
			String html = cleanReferences(document.html());
			document.html(html);
			ArrayList<Element> links = new ArrayList<Element>();
			try {
				// The container is chosen by class, else by id, else the whole page. A missing
				// container throws, and the catch below collects links from the whole page
				// instead.
				if (bodyClass != null && bodyClass.length() > 0) {
					Elements e = document.getElementsByClass(bodyClass);
					Element link = e.first();
					Elements enlaces = link.getElementsByTag("a");
					for (Element a : enlaces) {
						if (isValidLink(a.attr("href"))) {
							links.add(a);
						}
					}
				} else if (bodyId != null && bodyId.length() > 0) {
					Element link = document.getElementById(bodyId);
					Elements enlaces = link.getElementsByTag("a");
					for (Element a : enlaces) {
						if (isValidLink(a.attr("href"))) {
							links.add(a);
						}
					}
				} else {
					Elements e = document.getElementsByTag("a");
					for (Element a : e) {
						if (isValidLink(a.attr("href"))) {
							links.add(a);
						}
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				ex.printStackTrace();
				
				Elements e = document.getElementsByTag("a");
				for (Element a : e) {
					if (isValidLink(a.attr("href"))) {
						links.add(a);
					}
				}
			}
			buenos = new ArrayList<Element>();
			// Duplicates are matched case-insensitively by text or by href. Link text becomes the
			// decoded last path segment, so "/wiki/Dark_Forest%20Map" gives "Dark Forest Map"; an
			// href with no segment, such as "/", keeps its own text.
			for (Element e : links) {
				// The candidate is tested with its original text against the already rewritten
				// text of accepted links, and the rewrite changes the elements inside the document
				// itself. A malformed percent escape makes URLDecoder throw, and the outer catch
				// then returns null for the whole call.
				if (!contains(buenos, e)) {
					String[] s = e.attr("href").split("/");
					e.text(s.length > 0 ? s[s.length - 1] : e.text());
					e.text(e.text().replace("_", " "));
					e.text(e.text().replace("%20", " "));
					e.text(URLDecoder.decode(e.text(), "UTF-8"));
					buenos.add(e);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
			buenos = null;
		}
		return buenos;
	}
	
	private static boolean contains(ArrayList<Element> buenos, Element e) {
		for (Element el : buenos) {
			if (e.text().trim().toUpperCase().equals(el.text().trim().toUpperCase())
					|| e.attr("href").toUpperCase().equals(el.attr("href")
							.toUpperCase())) {
				return true;
			}
		}
		return false;
	}
	
	// Strips the numbered reference markers [1], [2], ... until a number is not found
	private static String cleanReferences(String html) {
		// Each pass removes every [i] for the next i, and the loop ends at the first i with no
		// occurrence. For example, markers [1], [2], [4] lose [1] and [2] but keep [4]. A matching
		// bracketed number in ordinary text is removed as well.
		boolean stop = false;
		int i = 1;
		String html2 = html;
		while (!stop) {
			html2 = html2.replace("[" + i + "]", "");
			if (html2.length() == html.length()) {
				stop = true;
			} else {
				stop = false;
			}
			if (!stop) {
				html = html2;
			}
			i++;
		}
		return html2;
	}
	
	public static boolean isArticle(String url) {
		// Only status 200 counts; any other status sends getResponse to search.
		return new Downloader().getHttpCode(url) == 200;
	}

	public static ArrayList<Article> searchArticle(String url,
			String idResult, String category) {
		ArrayList<Article> list;
		try {
			Document document = getDocument(url);
			list = new ArrayList<Article>();
			Element e = document.getElementById(idResult);
			Elements a = e.getElementsByTag("a");
			for (Element ele : a) {
				String href = ele.attr("href");
				// Links whose href contains category are left out, so an empty category excludes
				// every link. Stubs keep the href as found.
				if (!href.contains(category)) {
					list.add(new Article(ele.text(), href));
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
			list = new ArrayList<Article>();
		}
		return list;
	}
}
