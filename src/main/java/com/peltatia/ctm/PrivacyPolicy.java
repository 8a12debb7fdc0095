/*
 * Shows a privacy policy that is fetched as JSON over HTTP and rendered as HTML in a WebView. When
 * a network is available and the current view has not loaded yet, onCreateView sets up the web
 * view and builds a GetPrivacyPageAsyncTask with a callback. It then shows a progress dialog and
 * starts the task. The task performs the GET off the main thread and hands the body to the
 * callback on the main thread. The callback extracts the page HTML, loads it and closes the
 * dialog. The bInitialized flag limits loading to once per view, and onDestroyView resets it.
 */
package com.peltatia.ctm;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPolicy extends Fragment
{

    public WebView myWebView;

    /**
     * Set to true once a request has started and back to false in onDestroyView. Because the
     * instance is retained, this keeps a single view from fetching twice.
     */
    private Boolean bInitialized = false;

    /**
     * Created in onCreateView and dismissed by the callback, so it must be assigned before the
     * task executes.
     */
    private ProgressDialog pd;

    /**
     * Holds the HTML taken from the page's "content" field on the last parse.
     */
    private String contentString;

    @Override

    public View onCreateView(LayoutInflater inflater,

    ViewGroup container,

    Bundle savedInstanceState)
    {

        /* inflate the layout for this fragment */

        View root = inflater.inflate(R.layout.privacy_policy, container, false);

        // With no network nothing is requested and bInitialized stays false, so the next
        // onCreateView tries again.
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

                myWebView = (WebView) root.findViewById(R.id.webView);

                // Setting any WebViewClient keeps link navigation inside this web view instead of
                // handing it to another app.
                myWebView.setWebViewClient(new WebViewClient());
                myWebView.getSettings().setLoadWithOverviewMode(true);
                myWebView.getSettings().setUseWideViewPort(false);

                GetPrivacyPageAsyncTask getPrivacyPageAsyncTask = new GetPrivacyPageAsyncTask(new FragmentCallback()
                {
                    @Override

                    public void onTaskDone(String output)
                    {

                        // Throwable is caught, so any parse failure, not only JSONException,
                        // leaves mainObject null and takes the error branch below.
                        JSONObject mainObject = null;
                        try {
                            mainObject = new JSONObject(output);

                        } catch (Throwable t) {

                            Log.e("My App", "Could not parse malformed JSON: \"" + output + "\"");

                        }

                        if (mainObject == null) {

                            pd.dismiss();

                            // The page may have been left before the reply came.
                            if (getActivity() != null) {

                                Toast alert = Toast.makeText(getActivity(),

                                "There was an error retrieving the page.  Please try later.",

                                Toast.LENGTH_LONG);

                                alert.show();

                            }

                        }

                        else
                        {

                            JSONObject page = null;
                            try {
                                // "page" is read as text and parsed again, so a nested object
                                // works too. For example, {"page":{"content":"<p>Hi</p>"}} gives
                                // the text {"content":"<p>Hi</p>"}, and its content is <p>Hi</p>.
                                page = new JSONObject(mainObject.getString("page"));
                                contentString = page.getString("content");
                            } catch (JSONException e) {
                                
                                e.printStackTrace();
                            }

                            // The HTML is rendered straight from the string rather than fetched by
                            // URL.
                            myWebView.loadDataWithBaseURL("", contentString, "text/html", "UTF-8", "");


                            Log.d("CTM Audio", "Done");
                            pd.dismiss();

                        }
                    }
                });


                pd = new ProgressDialog(getActivity());

                pd.setTitle("Retrieving Privacy Policy");

                pd.setMessage("Please Wait");

                pd.show();

                // Returns at once; the request runs in doInBackground and the callback runs
                // afterwards on the main thread.
                getPrivacyPageAsyncTask.execute("http://showsite.example/privacy/?json=get_page&include=content");

                bInitialized = true;
                
            }

        }

        return root;
    }

    /**
     * Fetches one URL's body in the background and passes it, or null on failure, to the
     * fragment's callback.
     */
    public class GetPrivacyPageAsyncTask extends AsyncTask<String, Void, String> {

		private FragmentCallback mFragmentCallback;

		public GetPrivacyPageAsyncTask(FragmentCallback fragmentCallback) {
			mFragmentCallback = fragmentCallback;
		}

		@Override
		protected String doInBackground(String... urls) {
			// Each URL overwrites output, so only the last body is returned; with no URLs the
			// result is null.
			String output = null;
			for (String url : urls) {
				output = sendDataToServer(url);
			}
			return output;
		}

		@Override
		protected void onPostExecute(String output) {
			super.onPostExecute(output);
			// Runs on the main thread, so the callback may touch views and dialogs.
			mFragmentCallback.onTaskDone(output);
		}

		// Make an HTTP GET call to the given URL and return the response body
		private String sendDataToServer(String url) {
			String output = null;

			try {

				// create HttpClient
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// make GET request to the given URL
				HttpGet httpGet = new HttpGet(url);

				HttpResponse httpResponse = httpClient.execute(httpGet);

				HttpEntity httpEntity = httpResponse.getEntity();

				// Reads the whole body whatever the HTTP status. If execute throws, output stays
				// null.
				output = EntityUtils.toString(httpEntity);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 

			return output;
		}
	}

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps this instance and its fields across activity recreation, while the view itself is
        // rebuilt.
        setRetainInstance(true);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
   	 	// Resets the shared action bar title each time this fragment becomes visible.
   	 	getActivity().getActionBar().setTitle("Privacy Policy");

    }

    /**
     * A new view gets its own web view, so the page is loaded again into it; the dialog of the
     * old view's window is closed with it.
     */
    @Override
    public void onDestroyView()
    {
        if (pd != null)
        {
            pd.dismiss();
        }
        bInitialized = false;
        super.onDestroyView();
    }
    
        
    /**
     * Receives the raw response body, or null, once the task completes.
     */
    public interface FragmentCallback {

		public void onTaskDone(String output);

	}

}
