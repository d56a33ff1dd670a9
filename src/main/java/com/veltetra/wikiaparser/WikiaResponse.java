package com.veltetra.wikiaparser;

import java.io.Serializable;
import java.util.ArrayList;

public class WikiaResponse implements Serializable {

	private static final long serialVersionUID = -4323340130423857179L;

	public WikiaResponse() {
		super();
	}
	
	/**
	 * A null list becomes an empty one. mSingleArticle is true only when the list holds exactly
	 * one article.
	 */
	public WikiaResponse(ArrayList<Article> list) {
		super();
		mSingleArticle = list != null && list.size() == 1 ? true : false;
		mList = list;
		if (mList == null) {
			mList = new ArrayList<Article>();
		}
	}

	boolean mSingleArticle = false;
	ArrayList<Article> mList = new ArrayList<Article>();
	
	public boolean isSingleArticle() {
		return mSingleArticle;
	}
	
	public boolean isList() {
		return !mSingleArticle;
	}
	
	/**
	 * Returns null for an empty list.
	 */
	public Article getArticle() {
		return mList != null && mList.size() > 0 ? mList.get(0) : null;
	}
	
	public ArrayList<Article> getList() {
		return mList;
	}

}
