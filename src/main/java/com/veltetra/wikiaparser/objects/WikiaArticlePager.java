/*
 * Shows one swipeable page per wiki article and loads new articles in the background. An intent
 * yields an article name from its "query" extra or its data URI; obreArticle either reselects an
 * open page with that name or starts a Carga task, which fetches the Article through BaseParser
 * off the UI thread and appends it when done. PagedArticleAdapter keeps tabs (inflated page views)
 * and articles as parallel lists that must stay index-aligned; addArticle and remove change both
 * together. drawArticle fills each page with a header image, a header phrase and an expandable
 * list of section titles over HTML entries whose links are drawn without underlines. setLayout and
 * setIDs supply the resource ids that inflation and view lookups read, so they come before any
 * article is added.
 */
package com.veltetra.wikiaparser.objects;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veltetra.wikiaparser.Article;
import com.veltetra.wikiaparser.BaseParser;
import com.veltetra.wikiaparser.R;
import com.viewpagerindicator.TitlePageIndicator;

import java.net.URLDecoder;
import java.util.ArrayList;

public class WikiaArticlePager extends ViewPager{
	
	/**
	 * group and child are the layout ids for the expandable list's group and child rows; group_tv
	 * and child_tv are the TextView ids inside those rows.
	 */
	public int group, child;
	public int group_tv, child_tv;
	/**
	 * ARGB colour that configText applies to links each time a child row is bound, so setLinkColor
	 * affects rows bound afterwards.
	 */
	int linkColor = 0xFFEBB339;
	/**
	 * Created by the PagedArticleAdapter constructor; index i of tabs is the page view for index i
	 * of articles.
	 */
	ArrayList<View> tabs;
	public ArrayList<Article> articles;
	/**
	 * Layout inflated once per article page.
	 */
	int mLayout;
	int mTextView, mImage, mScrollView;
	int mListView;
	public static final String TAG = "WikiaPager";
	private int mLinearImage;
	int currentItem = -1;
	public Runnable onError = null;

	public WikiaArticlePager(Context context) {
		super(context);
		// Installing the adapter here runs its constructor, so tabs and articles exist before any
		// other method is called.
		setAdapter(new PagedArticleAdapter());
	}

	public WikiaArticlePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(new PagedArticleAdapter());
	}
	
	public void setLinkColor(int c){
		linkColor = c;
	}
	
	/**
	 * Argument order differs from field order: the child layout and its TextView come first, then
	 * the group layout and its TextView.
	 */
	public void setIDs(int layout_child, int child_tv, int layout_group, int group_tv){
		group = layout_group;
		this.group_tv = group_tv;
		child = layout_child;
		this.child_tv = child_tv;
	}
	
	public Article getArticle(int i){
		return articles.get(i);
	}
	
	/**
	 * Removes the article from both lists at the same index and selects the page before it.
	 * Removing index 2 of 4 selects index 1; removing index 0 while others remain selects the new
	 * index 0; removing the only page leaves -1 and runs onFinish.
	 */
	public void remove(Article article, Runnable onFinish){
		
		
		int index = articles.indexOf(article);
		articles.remove(index);
		tabs.remove(index);
		index--;
		if ( index < 0 && articles.size() > 0 ){
			index = 0;
		}
		if ( index < 0 && onFinish != null ){
			onFinish.run();
		}
		invalidate();
		// The change notification makes the pager ask getItemPosition for each page, which is how
		// the removed view leaves the pager.
		getAdapter().notifyDataSetChanged();
		
	
		setCurrentItem(index);
		
		invalidate();
	}
	
	/**
	 * Indica si un article ja es troba obert.
	 * @param nom el nom de l'article a comprovar
	 * @return true si ja es troba obert, false altrament.
	 */
	public boolean isOpen(String nom){
		// Scans open articles in order and stops at the first whose name equals nom exactly, case
		// included.
		PagedArticleAdapter aux=(PagedArticleAdapter) getAdapter();
		int i=0;
		int valors=aux.getCount();
		boolean trobat=false;
		//comprovem si ja esta obert o no
		while (i<valors && !trobat){
			if (!trobat && articles.get(i).getArticleName().equals(nom)){
				trobat=true;
			}
			
			i++;
		}
		return trobat;
	}
	
	public void parseIntent(Intent intent, String base_url, String notInfoBoxSelector, String[] attrs_remove, Runnable onFinished, String prot, int headerImageIndex, String[] partsleft){
		Bundle extras_activity=intent.getExtras();
		String resultat_busqueda=null;
		if (extras_activity!=null){
			
			
			resultat_busqueda=extras_activity.getString("query");
		}
		
		Uri data = intent.getData();
		if ( data != null ){
			resultat_busqueda = data.toString().replace(prot + "://host/wiki/", "");
		}
		
		if (resultat_busqueda != null){
			// Spaces become underscores so the name matches the URL form.
			resultat_busqueda = resultat_busqueda.replace(" ", "_");

		}
		// With no URI and no "query" extra the name stays null, and obreArticle throws on nom.replace.
		obreArticle(resultat_busqueda, base_url, notInfoBoxSelector, attrs_remove, onFinished, prot, headerImageIndex, partsleft);
	}
	
	/**
	 * Same name resolution as the longer overload, but opens with header image index 0 and an
	 * empty partsleft array.
	 */
	public void parseIntent(Intent intent, String base_url, String notInfoBoxSelector, String[] attrs_remove, Runnable onFinished, String prot){
		Bundle extras_activity = intent.getExtras();
		String resultat_busqueda=null;
		if (extras_activity != null){
			resultat_busqueda=extras_activity.getString("query");
		}
		
		Uri data = intent.getData();
		if ( data != null ){
			resultat_busqueda = data.toString().replace(prot + "://host/wiki/", "");
		}
		
		if (resultat_busqueda != null){
			resultat_busqueda = resultat_busqueda.replace(" ", "_");

		}
		obreArticle(resultat_busqueda, base_url, notInfoBoxSelector, attrs_remove, onFinished, prot, 0, new String []{});
	}
	
	/**
	 * nom is in URL form: the shown name turns underscores into spaces and then URL-decodes as
	 * UTF-8, so "Iron_Sword%27s" shows as "Iron Sword's", while the fetch URL is base_url plus the
	 * undecoded nom. A decoding failure names the article "Error".
	 */
	private void obreArticle(String nom, String base_url, String notInfoBoxSelector, String[] attrs_remove, Runnable onFinished, String prot, int headerImageIndex, String[] partsleft){
		String article_name;
		try {
			article_name = URLDecoder.decode(nom.replace("_", " "), "UTF-8");
		} catch (Exception e){
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
			article_name = "Error";
		}
		String URL_a_buscar = base_url+nom;
		// An open article is only scrolled to, smoothly, and onFinished runs at once with no
		// download.
		if (isOpen(article_name)){
			int i=0;
			for (Article article : articles){
				if ( article.getArticleName().equals(article_name) ){
					setCurrentItem(i, true);
					if ( onFinished != null ){
						onFinished.run();
					}
					return;
				}
				i++;
			}
		} else {
			addArticle(article_name, URL_a_buscar, notInfoBoxSelector, attrs_remove, onFinished, prot, headerImageIndex, base_url, partsleft);
		}
	}
	

	/**
	 * Besides storing the page view ids, this binds the title indicator to this pager and routes
	 * page-change events to changer.
	 */
	public void setLayout(TitlePageIndicator titleIndicator, int mLayout, int mTextView,
			int mImage, int mScrollView, int mListView, int mLinearImage, OnPageChangeListener changer) {
		this.mLayout = mLayout;
		this.mTextView = mTextView;
		this.mImage = mImage;
		this.mScrollView = mScrollView;
		this.mListView = mListView;
		this.mLinearImage = mLinearImage;

		titleIndicator.setViewPager(this);
		titleIndicator.setTitlePadding(42);
		titleIndicator.setOnPageChangeListener(changer);
	}
	
	/**
	 * Appends through the adapter, then runs a one-pixel fake drag between two change
	 * notifications; fakeDragBy throws IllegalStateException if beginFakeDrag did not start a fake
	 * drag.
	 */
	public void addArticle(Article article){
		((PagedArticleAdapter) getAdapter()).addArticle(article);
		((PagedArticleAdapter) getAdapter()).notifyDataSetChanged();
		beginFakeDrag();
		fakeDragBy(1);
		endFakeDrag();
		((PagedArticleAdapter) getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * A new Carga is made per call, since an AsyncTask instance can execute only once.
	 */
	public void addArticle(String article_name, String url, String notInfoBoxSelector, String[] attrs_remove, Runnable onFinished, String prot, int headerImageIndex, String baseUrl, String[] partsleft){
		Carga carga = new Carga();

		carga.config(notInfoBoxSelector, attrs_remove, article_name, url, onFinished, prot, headerImageIndex, baseUrl, partsleft);
		carga.execute();
		
	}
	
	/**
	 * Fields are copied in by config, which must run before execute; onPreExecute and
	 * onPostExecute run on the UI thread, doInBackground on a worker thread.
	 */
	private class Carga extends AsyncTask<Void, Void, Article>{
	
		
		ProgressDialog pd;
		String notInfoBoxSelector;
		String article_name;
		String url;
		String[] attrs_remove;
		Runnable onFinished;
		int headerImageIndex;
		String prot;
		String baseUrl;
		String[] partsleft;
		
		public void config(String notInfoBoxSelector, String[] attrs_remove, String article_name, String url, Runnable onFinished, String prot, int headerImageIndex, String baseUrl, String[] partsleft){
			this.notInfoBoxSelector = notInfoBoxSelector;
			this.attrs_remove = attrs_remove;
			this.article_name = article_name;
			this.url = url;
			this.onFinished = onFinished;
			this.prot = prot;
			this.headerImageIndex = headerImageIndex;
			this.baseUrl = baseUrl;
			this.partsleft = partsleft;
		}
		
		@Override
		protected void onPreExecute() {
			// Shown before the download starts; onPostExecute dismisses it on the success and the
			// error path alike.
			pd = new ProgressDialog(getContext());
			pd.setTitle(R.string.wait);
			pd.setMessage(getContext().getString(R.string.downloading));
			pd.show();
			super.onPreExecute();
		}
	
		@Override
		protected Article doInBackground(Void... params) {
			Article article = BaseParser.getArticle(article_name, url, notInfoBoxSelector, attrs_remove, prot, headerImageIndex, baseUrl, partsleft);
			return article;
		}
		
		@Override
		protected void onPostExecute(Article result) {
			// Any exception while adding, including a null result reaching drawArticle, lands in
			// the outer catch, which runs onError instead of onFinished.
			try {
	
				addArticle(result);
				try {
					// Selects the page just appended, the last position; the inner catch keeps a
					// failure here from skipping onFinished.
					setCurrentItem(getAdapter().getCount()-1);
				} catch (Exception e){
					Log.e(TAG, "Error: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
				if ( onFinished != null ){
					onFinished.run();
				}
			}catch (Exception e){
				
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
				e.printStackTrace();
				if ( onError != null ){
					onError.run();
				}
			}
			if ( pd != null ){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	
	}
	
	@SuppressLint("NewApi")
	private void drawArticle(View page, Article article){
		
		String image = article.getHeaderImage();
		String text = article.getHeaderPhrase();
		if ( text == null ){
			text = "";
		}
		if ( image == null ){
			image = "";
		}
		ArrayList<String> grups = article.getTitles();
		ArrayList<ArrayList<String>> childs = article.getChildren();
		ArticleAdapter adapter = new ArticleAdapter(grups, childs);
		ScrollView sv = (ScrollView) page.findViewById(mScrollView);
		if ( text.length() < 1 ){
			sv.setVisibility(View.GONE);
		} else {
			sv.setVisibility(View.VISIBLE);
		}
		((ExpandableListView) page.findViewById(mListView)).setAdapter(adapter);
		// Group 0 is expanded with animation on API 14 and above; a failure to expand is only
		// logged so the image and text below still get set.
		try {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
				((ExpandableListView) page.findViewById(mListView)).expandGroup(0, true);
			} else {
				((ExpandableListView) page.findViewById(mListView)).expandGroup(0);
			}
		} catch (Exception e){
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		((UrlImageView) page.findViewById(mImage)).setImageURL(image);
		if ( image.length() == 0 && text.length() == 0 ){
			View linear = page.findViewById(mLinearImage);
			if ( linear != null ){
				linear.setVisibility(View.GONE);
			}
		}
		((TextView) page.findViewById(mTextView)).setText(text);
	}
	
	/**
	 * Each page view is inflated once and kept in tabs; instantiateItem re-attaches that same view
	 * and destroyItem only detaches it, so a page keeps its content when scrolled off and back.
	 */
	public class PagedArticleAdapter extends PagerAdapter{

		public PagedArticleAdapter(){
			tabs = new ArrayList<View>();
			articles = new ArrayList<Article>();
		}
		
		public void addArticle(Article article){
			// The page is drawn before both lists grow, so its content is in place before the
			// pager first asks for it.
			View v = View.inflate(getContext(), mLayout, null);
			drawArticle(v, article);
			tabs.add(v);
			articles.add(article);
			notifyDataSetChanged();
			invalidate();
			return;
		}
		
			@Override
			public void destroyItem(View container, int position, Object view) {
				Log.i(TAG, "Destroy: " + position);
				((ViewPager)container).removeView((View) view);
				
			}
	
			@Override
			public void finishUpdate(View container) {
				
			}
	
			@Override
			public int getCount() {
				return tabs.size();
			}
	
			@Override
			public View instantiateItem(View container, int position) {
				Log.i(TAG, "Instantiate: " + position);
				((ViewPager)container).addView(tabs.get(position));
				return tabs.get(position);
			}
	
			@Override
			public int getItemPosition(Object view) {
				// A removed page is no longer in tabs, so the pager drops its view.
				int position = tabs.indexOf(view);
				return position < 0 ? POSITION_NONE : position;
			}
	
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
	
			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
				
				
			}
	
			@Override
			public Parcelable saveState() {
				// No adapter state is saved, and restoreState ignores what it is given.
				return null;
			}
	
			@Override
			public void startUpdate(View container) {
				
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				String title;
				try {
					title =  articles.get(position).getArticleName();
					title = title.toUpperCase();
				} catch (Exception e){
					Log.e(TAG, "Error: " + e.getLocalizedMessage());
					e.printStackTrace();
					title="Error";
				}
				
				
				
				return title;
			}

	}
	

	/**
	 * parents are group titles and children.get(i) holds the HTML entries under group i, so
	 * children needs an entry for every parent index; null lists become empty. All ids are 0 and
	 * hasStableIds is false.
	 */
	private class ArticleAdapter extends BaseExpandableListAdapter{

		ArrayList<String> parents;
		ArrayList<ArrayList<String>> children;
		
		public ArticleAdapter(ArrayList<String> parents, ArrayList<ArrayList<String>> children){
			this.parents = parents;
			this.children = children;
			if ( this.parents == null ){
				this.parents = new ArrayList<String>();
			}
			if ( this.children == null ){
				this.children = new ArrayList<ArrayList<String>>();
			}
		}
		
		@Override
		public String getChild(int groupPosition, int childPosition) {
			return children.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolderChild holder;
			// A new row caches its TextView in a holder on the view tag; a recycled row reads the
			// holder back instead of calling findViewById again.
			if ( convertView == null ){
				convertView = View.inflate(getContext(), child, null);
				holder = new ViewHolderChild();
				holder.tv = (TextView) convertView.findViewById(child_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderChild) convertView.getTag(); //Recuperem l'objecte
			}
			String text = getChild(groupPosition, childPosition);
			// Entries are HTML; Html.fromHtml turns anchors into URLSpans, which configText then
			// restyles.
			Spanned output1 = Html.fromHtml(text);
			holder.tv.setText(output1);
			configText(holder.tv);
			
			
			
			return convertView;
		}

		private void configText(TextView tv) {
			// LinkMovementMethod makes the URLSpans react to taps even though isChildSelectable
			// returns false for the row.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setLinkTextColor(linkColor);
			tv.setLinksClickable(true);
			stripUnderlines(tv);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).size();
		}

		@Override
		public String getGroup(int groupPosition) {
			return parents.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return parents.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Group rows reuse the child holder type; their titles are set as plain text, not
			// parsed as HTML.
			ViewHolderChild holder;
			if ( convertView == null ){
				convertView = View.inflate(getContext(), group, null);
				holder = new ViewHolderChild();
				holder.tv = (TextView) convertView.findViewById(group_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderChild) convertView.getTag(); //Recuperem l'objecte
			}
			String title = getGroup(groupPosition);
			holder.tv.setText(title);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		class ViewHolderChild {
			public TextView tv;
		}
		
	}
	
	private void stripUnderlines(TextView textView) {
		  // The cast holds because setMovementMethod has already made the TextView keep its text
		  // as a Spannable. Each URLSpan is swapped for URLSpanNoUnderline over the same start and
		  // end with the same URL, and setting the text again redraws the links.
		  Spannable s = (Spannable)textView.getText();
		  URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		  for (URLSpan span: spans) {
		    int start = s.getSpanStart(span);
		    int end = s.getSpanEnd(span);
		    s.removeSpan(span);
		    span = new URLSpanNoUnderline(span.getURL());
		    s.setSpan(span, start, end, 0);
		  }
		  textView.setText(s);
		}
		
		private class URLSpanNoUnderline extends URLSpan {
		  public URLSpanNoUnderline(String url) {
		    super(url);
		  }
		  /**
		   * super applies the link colour and underline first, then the underline is turned off,
		   * so only the underline differs from a plain URLSpan.
		   */
		  @Override public void updateDrawState(TextPaint ds) {
		    super.updateDrawState(ds);
		    ds.setUnderlineText(false);
		  }
		}
}
