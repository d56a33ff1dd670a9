/*
 * Tests the static BaseParser methods against a TestWiki server that is created before each test
 * and stopped after it. The tests cover how getArticle splits a page into infobox, gallery, header
 * and sections, how getLinks scopes by class, id or the whole page, and how getResponse chooses
 * between one article and a list of search results. Each test first puts pages at paths, then
 * parses the server URLs for them. A path with no page answers 404, which getArticle and getLinks
 * report as null.
 */
package com.veltetra.wikiaparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseParserTest {

	TestWiki wiki;

	@Before
	public void start() throws Exception {
		wiki = new TestWiki();
	}

	@After
	public void stop() {
		wiki.stop();
	}

	/**
	 * The name passed is "sword OF fire", yet the tests expect the first title to read "Sword of
	 * fire", since no heading in the page supplies it.
	 */
	Article parse(String path) {
		return BaseParser.getArticle("sword OF fire", wiki.url(path), "infobox", new String[] { "ads" },
				"prot", 0, wiki.url("/wiki/"), new String[] {});
	}

	@Test
	public void getArticleParsesEachPart() {
		wiki.put("/wiki/Sword", TestWiki.ARTICLE);
		Article article = parse("/wiki/Sword");

		assertEquals(Arrays.asList("Type", "Rare"), article.getInfoTitles());
		// The second infobox row has only a label cell, so its content is expected as an empty
		// string.
		assertEquals(Arrays.asList("Sword", ""), article.getInfoContent());
		assertEquals(Arrays.asList("/img/thumb.png"), article.getThumbs());
		assertEquals(Arrays.asList("/img/full.png"), article.getImages());
		assertEquals(Arrays.asList("Forged in fire"), article.getCaptions());
		// head.png is the data-src of the second header image, so the spinner in the first image's
		// src is expected to be skipped.
		assertEquals("/img/head.png", article.getHeaderImage());
		assertEquals("The blade of legends.", article.getHeaderPhrase());
		// The "Empty" heading has no text under it, so it is expected to yield no section, leaving
		// the name title, History and two child lists.
		assertEquals(Arrays.asList("Sword of fire", "History"), article.getTitles());
		assertEquals(2, article.getChildren().size());
		String intro = article.getChildren().get(0).get(0);
		assertEquals(1, article.getChildren().get(0).size());
		assertTrue(intro, intro.contains("<a href=\"prot://host/wiki/Dark_Forest\">forest</a> by <a>a hero</a>"));
		assertEquals(Arrays.asList("Made long ago."), article.getChildren().get(1));
	}

	@Test
	public void getArticleTakesTheHeaderFromThumbinnerWithoutInfoboxAndNullWhenUnreachable() {
		wiki.put("/wiki/Plain", "<html><body><div id='wkMainCnt'><article>"
				+ "<div class='thumbinner'><img src='/img/plain.gif'></div><p>Text.</p></article></div></body></html>");
		Article article = parse("/wiki/Plain");
		assertEquals("/img/plain.gif", article.getHeaderImage());
		assertEquals("", article.getHeaderPhrase());
		assertEquals(Arrays.asList("Sword of fire"), article.getTitles());

		// No page is put at Missing, so the server answers 404 and getArticle yields null.
		assertNull(parse("/wiki/Missing"));
	}

	ArrayList<String> texts(ArrayList<Element> links) {
		ArrayList<String> texts = new ArrayList<String>();
		for (Element e : links) {
			texts.add(e.text());
		}
		return texts;
	}

	@Test
	public void getLinksByClassByIdAndWholePage() {
		wiki.put("/wiki/Links", "<html><body>"
				+ "<div class='nav'><a href='/wiki/Dark_Forest%20Map'>map</a><a href='/wiki/Dark_Forest%20Map'>again</a>"
				+ "<a href='#top'>top</a><a href='/wiki/File:A.png'>file</a></div>"
				+ "<div id='side'><a href='/wiki/Caf%C3%A9'>cafe</a></div>"
				+ "<a href='/wiki/Outside'>out</a><a href='/wiki/Elsewhere'>Outside</a><a href='/'>Home</a></body></html>");
		String url = wiki.url("/wiki/Links");

		// In nav, the repeated href, the #top anchor and the File: link are expected to drop out,
		// and %20 and underscores become spaces. The class wins when both a class and an id are
		// given.
		assertEquals(Arrays.asList("Dark Forest Map"), texts(BaseParser.getLinks(url, "nav", "side")));
		// An empty class falls back to the id, and Caf%C3%A9 is expected decoded as UTF-8.
		assertEquals(Arrays.asList("Café"), texts(BaseParser.getLinks(url, "", "side")));
		// A class that matches nothing plus a null id scans the whole page. Names are expected
		// from the link path, as the anchor reading "out" yields Outside, and only one Outside is
		// expected.
		assertEquals(Arrays.asList("Dark Forest Map", "Café", "Outside", "Home"), texts(BaseParser.getLinks(url, "gone", null)));
		assertNull(BaseParser.getLinks(wiki.url("/wiki/Missing"), "nav", null));
	}

	WikiaResponse lookUp(String name) {
		// The name serves as both the query and the article name. The search page's Category:
		// entry is expected to be left out of the results.
		return BaseParser.getResponse(name, wiki.url("/wiki/"), name, "infobox", new String[] { "ads" }, "results",
				"Category", "prot", 0, new String[] {});
	}

	@Test
	public void getResponseGivesTheArticleOrTheSearchResults() {
		wiki.put("/wiki/Excalibur", TestWiki.ARTICLE);
		// Swords has no article page, so getResponse is expected to fall through to this full-text
		// query path and read the list with id results.
		wiki.put("/wiki/index.php?fulltext=Search&search=Swords", "<html><body><ul id='results'>"
				+ "<li><a href='/wiki/Long_Sword'>Long Sword</a></li><li><a href='/wiki/Category:Swords'>Swords</a></li>"
				+ "<li><a href='/wiki/Short_Sword'>Short Sword</a></li></ul></body></html>");
		wiki.redirects.put("/wiki/Old_Sword", "/wiki/Excalibur");

		WikiaResponse found = lookUp("Excalibur");
		assertTrue(found.isSingleArticle());
		assertEquals("Excalibur", found.getArticle().getArticleName());
		assertEquals("History", found.getArticle().getTitles().get(1));

		WikiaResponse search = lookUp("Swords");
		assertTrue(search.isList());
		assertEquals(2, search.getList().size());
		assertEquals("Long Sword", search.getList().get(0).getArticleName());
		assertEquals("/wiki/Short_Sword", search.getList().get(1).getArticleUrl());

		// Old_Sword answers 301 and the redirect is expected not to be followed. With no article
		// and no search page at that name, the response is an empty list.
		WikiaResponse redirected = lookUp("Old_Sword");
		assertFalse(redirected.isSingleArticle());
		assertEquals(0, redirected.getList().size());
	}
}
