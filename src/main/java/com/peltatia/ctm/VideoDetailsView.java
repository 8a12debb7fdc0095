package com.peltatia.ctm;

import android.app.Fragment;
import android.webkit.WebView;

/**
 * Video page whose web view VideoFiles steps back through.
 */
public class VideoDetailsView extends Fragment {

	public WebView myWebView;

	public interface OnFragmentInteractionListener {
		void showDrawerToggle(boolean showDrawerIndicator);
	}
}
