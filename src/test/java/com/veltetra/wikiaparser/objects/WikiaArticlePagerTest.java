/*
 * Drives a WikiaArticlePager inside a Robolectric activity against a TestWiki. The tests check
 * that parseIntent opens new articles, switches to ones already open and reports failures, that
 * addArticle draws each page's header, sections and link style, and that remove selects a
 * neighbouring page and runs the finish callback when the last page goes. Network work finishes
 * off the main thread, so the tests pump the main looper in waitFor until the callback counts
 * reach the expected number. The finished and errors counters are shared by every open in a test,
 * which is why each open waits on a running total.
 */
package com.veltetra.wikiaparser.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltetra.wikiaparser.Article;
import com.veltetra.wikiaparser.BaseParser;
import com.veltetra.wikiaparser.R;
import com.veltetra.wikiaparser.TestWiki;
import com.viewpagerindicator.TitlePageIndicator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WikiaArticlePagerTest {

	TestWiki wiki;
	Activity activity;
	WikiaArticlePager pager;
	AtomicInteger finished = new AtomicInteger();
	AtomicInteger errors = new AtomicInteger();
	Runnable onFinished = finished::incrementAndGet;

	@Before
	public void start() throws Exception {
		wiki = new TestWiki();
		// The header image URL is made absolute to the local server so UrlImageView can fetch it
		// there.
		wiki.put("/wiki/Sword_of_fire", TestWiki.ARTICLE.replace("/img/head.png", wiki.url("/img/head.png")));
		wiki.put("/wiki/Dark_Forest", TestWiki.ARTICLE);
		// A 3 by 2 PNG, whose width is checked after the download to show the bitmap came from the
		// server.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		wiki.pages.put("/img/head.png", png.toByteArray());

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		TitlePageIndicator indicator = new TitlePageIndicator(activity);
		pager = new WikiaArticlePager(activity);
		root.addView(indicator, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		root.addView(pager, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		activity.setContentView(root);
		pager.setIDs(R.layout.wikia_child, R.id.child_tv, R.layout.wikia_group, R.id.group_tv);
		pager.setLayout(indicator, R.layout.wikia_page, R.id.phrase, R.id.image, R.id.scroll, R.id.sections,
				R.id.header, null);
		pager.setLinkColor(0xFF123456);
		pager.onError = errors::incrementAndGet;
		// Idling the main looper runs the work that setContentView and the setup calls have
		// queued, before any test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stop() {
		wiki.stop();
	}

	/**
	 * Polls for up to 20 seconds, idling the main looper each round so that posted callbacks and
	 * AsyncTask results get delivered. The final assert fails with "timed out" if the condition
	 * still does not hold.
	 */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	void open(Intent intent, int callbacks) throws InterruptedException {
		pager.parseIntent(intent, wiki.url("/wiki/"), "infobox", new String[] { "ads" }, onFinished, "prot");
		// Callbacks add up over a test, so callers pass the total expected so far: the third open,
		// for example, waits for 3.
		waitFor(() -> finished.get() + errors.get() == callbacks);
	}

	Intent query(String name) {
		return new Intent().putExtra("query", name);
	}

	@Test
	public void parseIntentOpensSwitchesAndReportsErrors() throws Exception {
		// The tab title is expected to be the name in upper case, and the progress dialog to be
		// dismissed once parsing has finished.
		open(query("Sword of fire"), 1);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.downloading), shadowOf(dialog).getMessage());
		assertFalse(dialog.isShowing());
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals("SWORD OF FIRE", pager.getAdapter().getPageTitle(0));

		// A new article is appended and selected, so the selection moves to index 1.
		open(query("Dark_Forest"), 2);
		assertEquals(1, pager.getCurrentItem());
		// A link in a page opens its article this way: the data URI, with the extra that a link click adds.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("prot://host/wiki/Sword_of_fire"))
				.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
		// An article already open is switched to rather than added again, so the count stays at 2.
		// Both the link-click intent and the plain view intent are expected to select the existing
		// tab.
		open(link, 3);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("prot://host/wiki/Dark_Forest")), 4);
		assertEquals(1, pager.getCurrentItem());

		// A missing page calls onError instead of onFinished and adds no tab, so the total of 5 is
		// four finishes plus one error.
		open(query("Missing"), 5);
		assertEquals(1, errors.get());
		assertEquals(2, pager.getAdapter().getCount());
	}

	@Test
	public void addArticleDrawsThePage() throws Exception {
		Article article = BaseParser.getArticle("Sword of fire", wiki.url("/wiki/Sword_of_fire"), "infobox",
				new String[] { "ads" }, "prot", 0, wiki.url("/wiki/"), new String[] {});
		pager.addArticle(article);
		// This article has only a name and a URL, so its page is expected to hide both the scroll
		// area and the header.
		pager.addArticle(new Article("Empty", wiki.url("/wiki/Empty")));
		assertEquals(article, pager.getArticle(0));

		View page = pager.tabs.get(0);
		assertEquals("The blade of legends.", ((TextView) page.findViewById(R.id.phrase)).getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.scroll).getVisibility());
		ExpandableListView list = page.findViewById(R.id.sections);
		// The first section is expected expanded. Its child view should carry the rewritten link
		// as a URLSpan, take clicks through LinkMovementMethod, use the colour set in start and
		// draw no underline.
		assertTrue(list.isGroupExpanded(0));
		TextView paragraph = (TextView) list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		Spanned text = (Spanned) paragraph.getText();
		URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
		assertEquals("prot://host/wiki/Dark_Forest", link.getURL());
		assertTrue(paragraph.getMovementMethod() instanceof LinkMovementMethod);
		assertEquals(0xFF123456, paragraph.getLinkTextColors().getDefaultColor());
		TextPaint paint = new TextPaint();
		link.updateDrawState(paint);
		assertFalse(paint.isUnderlineText());

		UrlImageView image = page.findViewById(R.id.image);
		// The header image loads off the main thread, so this waits until the drawable becomes a
		// BitmapDrawable.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		View empty = pager.tabs.get(1);
		assertEquals(View.GONE, empty.findViewById(R.id.scroll).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.header).getVisibility());
	}

	@Test
	public void removeSelectsThePageBeforeAndFinishesWhenNoneRemain() {
		Article[] articles = { new Article("A", "a"), new Article("B", "b"), new Article("C", "c") };
		for (Article article : articles) {
			pager.addArticle(article);
		}
		pager.setCurrentItem(2);
		View removed = pager.tabs.get(1);

		// With C selected at index 2, removing B at index 1 is expected to select the page before
		// it, A at index 0, and detach B's view.
		pager.remove(articles[1], onFinished);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(-1, pager.indexOfChild(removed));
		// Removing A, the selected first page, leaves C at index 0. The finished count stays 0
		// while any page remains.
		pager.remove(articles[0], onFinished);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(articles[2], pager.getArticle(0));
		assertEquals(0, finished.get());
		// Removing the only remaining page runs onFinished once and empties the adapter.
		pager.remove(articles[2], onFinished);
		assertEquals(1, finished.get());
		assertEquals(0, pager.getAdapter().getCount());
	}
}
