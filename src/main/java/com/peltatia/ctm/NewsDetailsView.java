/*
 * Fragment that inflates the news_detail layout and loads contentString into its web view as HTML,
 * with empty base and history URLs.
 */
package com.peltatia.ctm;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Article page that NewsFiles lays over its list. It shows contentString as HTML.
 */
public class NewsDetailsView extends Fragment {

	public WebView myWebView;
	/**
	 * Read once, in onCreateView, so it must be set before the view is created; later changes
	 * don't reach a view already shown.
	 */
	public String contentString;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.news_detail, container, false);
		myWebView = (WebView) root.findViewById(R.id.webView1);
		myWebView.loadDataWithBaseURL("", contentString, "text/html", "UTF-8", "");
		return root;
	}
}
