/*
 * Turns a fetched wiki page, already parsed by jsoup, into strings: infobox rows, gallery
 * thumbnails with links and captions, a header image, a lead phrase, and the body split into
 * titled sections. All parsing happens once, in the nine-argument constructor. It reads the
 * infobox and figures before deleting the removable classes, and takes the header image after
 * that. Sections come from getExpandabledata, which first rewrites links through ActualitzarHREF.
 * Only strings and string lists are kept, so the Document is not retained; the two-argument
 * constructor builds a stub holding just a name and URL.
 */
package com.veltetra.wikiaparser;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class Article implements Serializable {
	
	String mArticleName = "";
	String mArticleUrl = "";
	
    public static final String TAG = "Article";

	private static final long serialVersionUID = 2703877762375239539L;

	public Article() {
		super();
	}

	public Article(String articleName, String articleUrl) {
		super();
		mArticleName = articleName;
		mArticleUrl = articleUrl;
	}
	  
	/**
	 * Parallel lists: index n of each describes the same gallery image, and all three grow
	 * together.
	 */
	ArrayList<String> mThumbs = new ArrayList<String>();
	ArrayList<String> mImages = new ArrayList<String>();
	ArrayList<String> mCaptions = new ArrayList<String>();
	/**
	 * Parallel lists, one entry per infobox row that has at least one td; a single-cell row gets
	 * an empty content string.
	 */
	ArrayList<String> infoTitles = new ArrayList<String>();
	ArrayList<String> infoContent = new ArrayList<String>();
	  
	public Article(String articleName, String articleUrl, Document d,
			String infoBoxClass, String[] removables, String[] removablesInfobox, String prot,
			int headerImageIndex, String base_url) {
		super();
		try {
			mArticleName = articleName;
			mArticleUrl = articleUrl;
			
			// Without an article element the next line throws into the outer catch, skipping every
			// later step and leaving the section lists, header image and phrase null.
			Element article = d.getElementsByTag("article").first();
			Element infobox = article.getElementsByClass(infoBoxClass).first();
			try {
				Elements tr = infobox.getElementsByTag("tr");
				for (Element t : tr) {
					Elements td = t.getElementsByTag("td");
					if (td.size() > 0) {
						Element title = td.get(0);
						if (td.size() > 1) {
							Element content = td.get(1);
							infoContent.add(content.text());
						} else {
							infoContent.add("");
						}
						infoTitles.add(title.text());
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				ex.printStackTrace();
			}
			
			// Only back-to-back repeats are dropped, so thumbs a, a, b, a give a, b, a. Figures
			// with no text, and images lacking data-src, contribute nothing.
			String last = "";
			Elements thumblinks = d.getElementsByTag("figure");
			for (Element thumbi : thumblinks) {
				Elements enlaces = thumbi.getElementsByTag("a");
				for (Element a : enlaces) {
					Element img = a.getElementsByTag("img").first();
					if (img != null) {
						if (thumbi.text().length() > 0) {
							if (!img.attr("data-src").contains(".gif")) {
								try {
									String thumb = img.attr("data-src");
									String image = a.attr("href");
									if (thumb != null && thumb.length() != 0 && !last.equals(thumb)) {
										last = thumb;
										mThumbs.add(thumb);
										mImages.add(image);
										Elements caption = thumbi.getElementsByClass("thumbcaption");
										if (caption.size() != 0) {
											mCaptions.add(caption.text());
										} else {
											mCaptions.add("");
										}
									}
								} catch (Exception e) {
									Log.e(TAG, "Error: " + e.getLocalizedMessage());
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			
			// Taken before the removals but still part of d, so the removals strip it too. If the
			// id is missing, the phrase falls back to an empty string and the section step throws
			// into the outer catch, leaving mTitles and mChildren empty.
			Element contenido = d.getElementById("wkMainCnt");
			
			for (String s:removables) {
				try {
					d.getElementsByClass(s).remove();
				} catch (Exception ex) {
					Log.e(TAG, "Error: " + ex.getLocalizedMessage());
					ex.printStackTrace();
				}
			}
			// Found after the removals, so if infoBoxClass is among removables the thumbinner
			// branch runs instead.
			Elements ele = d.getElementsByClass(infoBoxClass);
			Element ele2 = ele.first();
			try {
				Log.i(TAG, "Infobox: " + infoBoxClass + " -- ["
						+ (ele2 != null) + "]");
				Log.i(TAG, "Index: " + headerImageIndex);
				if (ele2 != null) {
					for (String s:removablesInfobox) {
						Elements infoboxthings = ele2.getElementsByClass(s);
						for (Element e:infoboxthings) {
							e.empty();
						}
					}
				
					// ////--------HEADER IMAGE------------////
					do {
						Elements imatges = ele2.getElementsByTag("img");
						Element img = imatges.get(headerImageIndex);
						mHeaderImage = img.attr("data-src");
						if ((mHeaderImage == null)
								|| (mHeaderImage.length() == 0)) {
							mHeaderImage = img.attr("src");
						}
						headerImageIndex++;
					} while (mHeaderImage.contains(".gif"));
				} else {
					// Same index into the first thumbinner element, without .gif skipping.
					Elements infos = d.getElementsByClass("thumbinner");
					Element info = infos.first();
					Elements imatges = info.getElementsByTag("img");
					Element img = imatges.get(headerImageIndex);
					mHeaderImage = img.attr("data-src");
					if ((mHeaderImage == null) || (mHeaderImage.length() == 0)) {
						mHeaderImage = img.attr("src");
					}
					
				}
				Log.i(TAG, "Header image: " + mHeaderImage);
			} catch (Exception ex) {
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				ex.printStackTrace();
			}
			
			// ////---------HEAD PHRASE-------------////	
			try {
				Elements first = contenido
						.getElementsByTag("dl");
				Element first2 = first.first();
				Elements dd = first2.getElementsByTag("span");
				Element mensaje = dd.first();
				mHeaderPhrase = mensaje.text();
			} catch (Exception ex) {
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				ex.printStackTrace();
				mHeaderPhrase = "";
			}

			// Created before the section step, so a failure inside it leaves these empty rather
			// than null.
			mTitles = new ArrayList<String>();
			mChildren = new ArrayList<ArrayList<String>>();
			
	        ArrayList<ArrayList<Element>> m = getExpandabledata(contenido, articleName, prot, base_url);
			
			// Heading text becomes the title; the paragraphs are kept as inner HTML with their
			// rewritten links, index-aligned with mTitles.
			for (ArrayList<Element> a:m) {
				mTitles.add(a.get(0).text());
				ArrayList<String> c = new ArrayList<String>();
				for (int i=1; i<a.size();i++) {
					c.add(a.get(i).html());
				}
				mChildren.add(c);
			}
			
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Walks every descendant of the first article under body in document order, starting a section
	 * at each h2 and appending each non-blank p to the current one. Paragraphs before any h2 go
	 * under a synthetic h2 holding the article name. Sections left with only a heading are
	 * dropped. Example: p Intro, h2 A, h2 B, p x gives [Name, Intro] and [B, x].
	 */
	private ArrayList<ArrayList<Element>> getExpandabledata(Element body, String articleName, String prot, String baseUrl){
                ActualitzarHREF(body, prot, baseUrl);
		Element article = body.getElementsByTag("article").first();
		Elements tot = article.getAllElements();
		ArrayList<ArrayList<Element>> mapa = new ArrayList<ArrayList<Element>>();
		Element fake = new Element(Tag.valueOf("h2"), ""); 
		// Lowercases the name, then uppercases its first character: "dark FOREST" becomes "Dark
		// forest". An empty name throws at charAt, and the exception reaches the constructor's
		// outer catch.
		String s = articleName.toLowerCase();

		char c = s.toUpperCase().charAt(0);
		char[] ca = s.toCharArray();
		ca[0] = c;
		String newString = new String(ca);
		Log.i(TAG, "ArticleName: " + s + " --- " + newString);
		fake.text(newString);
		ArrayList<Element> arr = new ArrayList<Element>();
		arr.add(fake);
		int i=0;
		mapa.add(arr);
		// i always indexes the last list in mapa, the section currently receiving paragraphs.
		for (Element e:tot) {
			try {
			if (e.tagName().equals("p")) {
				if (i>=0) {
					if (mapa.get(i) != null) {
						if (e.text().trim().length() > 0) {
							mapa.get(i).add(e);
						}
					}
				}
			} else if (e.tagName().equals("h2")) {
				if (i>-1) {
					if (mapa.get(i).size()==1) {
						mapa.remove(i);
						i--;
					}
				}
				i++;
				ArrayList<Element> arr1 = new ArrayList<Element>();
				arr1.add(e);
				mapa.add(arr1);
			}
			} catch (Exception ex) {
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				ex.printStackTrace();
			}
		}
		int last = mapa.size()-1;
		ArrayList<Element> lastA = mapa.get(last);
		if (lastA.size()==1) {
			mapa.remove(last);
		}

		return mapa;
	}

	private void ActualitzarHREF(Element bodyContent, String prot, String base_url) {
		Elements atots = bodyContent.getElementsByTag("a");
		for (Element a : atots) {
			if (a.attr("href").contains(":")) {
				a.removeAttr("href");
			} else {
				a.attr("href", a.attr("href").replace(base_url, ""));
				String url = prot + "://host/" + "wiki"
						+ "/" + a.attr("href");
				url = url.replace("wiki//wiki", "wiki");
				url = url.replace("wiki/wiki", "wiki");
				url = url.replace("wiki//", "wiki/");
				a.attr("href", url);
			}
		}
	}
	
	/**
	 * Null in stub articles; otherwise section titles and, at the same index, each section's
	 * paragraph HTML.
	 */
	ArrayList<String> mTitles;
	ArrayList<ArrayList<String>> mChildren;

	public ArrayList<String> getTitles() {
		return mTitles;
	}

	public void setTitles(ArrayList<String> titles) {
		mTitles = titles;
	}

	public ArrayList<ArrayList<String>> getChildren() {
		return mChildren;
	}

	public void setChildren(ArrayList<ArrayList<String>> children) {
		mChildren = children;
	}
	
	String mHeaderImage;

	public String getHeaderImage() {
		return mHeaderImage;
	}

	public void setHeaderImage(String headerImage) {
		mHeaderImage = headerImage;
	}
	
	String mHeaderPhrase;

	public String getHeaderPhrase() {
		return mHeaderPhrase;
	}

	public void setHeaderPhrase(String headerPhrase) {
		mHeaderPhrase = headerPhrase;
	}

	public ArrayList<String> getThumbs() {
		return mThumbs;
	}

	public void setThumbs(ArrayList<String> thumbs) {
		mThumbs = thumbs;
	}
	
	public ArrayList<String> getImages() {
		return mImages;
	}

	public void setImages(ArrayList<String> images) {
		mImages = images;
	}

	public String getArticleName() {
		return mArticleName;
	}

	public void setArticleName(String articleName) {
		mArticleName = articleName;
	}

	public String getArticleUrl() {
		return mArticleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		mArticleUrl = articleUrl;
	}

	public ArrayList<String> getCaptions() {
		return mCaptions;
	}

	public ArrayList<String> getInfoTitles() {
		return infoTitles;
	}

	public ArrayList<String> getInfoContent() {
		return infoContent;
	}
	  
}
