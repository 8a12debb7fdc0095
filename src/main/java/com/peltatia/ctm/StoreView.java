/*
 * Shows the online store page in a WebView, with a progress dialog until the first page finishes
 * loading. Loading starts once per created view and only when a network is detected. Retaining the
 * instance and clearing bInitialized in onDestroyView makes each new view load the page again.
 */
package com.peltatia.ctm;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class StoreView extends Fragment {

    public WebView myWebView;

    /**
     * Prevents a second load into the same view; reset when the view is destroyed.
     */
    private Boolean bInitialized = false;

    private ProgressDialog pd;

    @Override

    public View onCreateView(LayoutInflater inflater,

    ViewGroup container,

    Bundle savedInstanceState) {

        /* inflate the layout for this fragment */

        View root = inflater.inflate(R.layout.store_web, container, false);

        // Without a network the web view is left empty and bInitialized stays false, so a later
        // view retries.
        if (!MainActivity.isNetworkAvailable(getActivity()))

        {

            Toast alert = Toast.makeText(getActivity(),

            "Internet Connection not Detected.  Please try again later.",

            Toast.LENGTH_SHORT);

            alert.show();

        }

        else

        {
            if (bInitialized == false)
            {

                myWebView = (WebView) root.findViewById(R.id.storeWebView);

                // Shown before loading starts and closed from onPageFinished below.
                pd = new ProgressDialog(getActivity());

                pd.setTitle("Getting Store View");

                pd.setMessage("Please Wait");

                pd.show();

                myWebView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {

                        // onPageFinished can fire for every page navigated to, but dismissing an
                        // already dismissed dialog has no effect.
                        super.onPageFinished(view, url);

                        pd.dismiss();

                    }
                });

                myWebView.loadUrl("http://showsite.example/shop/");
                myWebView.getSettings().setLoadWithOverviewMode(true);

                // With overview mode, the page is laid out at its own viewport width and zoomed
                // out to fit the screen.
                myWebView.getSettings().setUseWideViewPort(true);

                bInitialized = true;
            }

        }

        return root;
    }


    @Override

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the fields across activity recreation while the view is rebuilt.
        setRetainInstance(true);
    }

    /** A new view gets its own web view, so the store page is loaded again into it. */
    @Override
    public void onDestroyView()
    {
        bInitialized = false;
        super.onDestroyView();
    }
}
