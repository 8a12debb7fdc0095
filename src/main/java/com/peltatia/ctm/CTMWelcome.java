/*
 * Runs the welcome screen: a web page under a progress dialog, three buttons that switch
 * MainActivity to pages 1 to 3, and badges counting new news, audio and video items. On each
 * resume with a network, loadMainWebpage loads the page. Unless a count request is already
 * running, it also starts a worker thread that posts to the server, subtracts the totals saved in
 * the "pref" shared preferences from the JSON totals, and stores a flag requesting an audio list
 * refresh. The worker then posts onCTMTaskDone to the main thread, which shows positive counts and
 * clears the running flag.
 */
package com.peltatia.ctm;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CTMWelcome extends Fragment{
	
	public TextView newsButtonText;
	public TextView audioButtonText;
	public TextView videoButtonText;	

	public Button newsButton;
	public Button audioButton;
	public Button videoButton;
	
	public WebView myWebView;
	private ProgressDialog pdBar;
	
	public NewsFiles newsFileFragment;
	public AudioFiles audioFileFragment;
	public VideoFiles videoFileFragment;
	
	/**
	 * -1 means not fetched yet, and onCTMTaskDone only shows values above zero, so -1 and 0 keep a
	 * badge hidden.
	 */
	public int newsCount = -1;
	public int videoCount = -1;
	public int audioCount = -1;
	/**
	 * Stops repeated resumes from starting a second count request. It is set before the thread
	 * starts and cleared in onCTMTaskDone, both on the main thread.
	 */
	private boolean myThreadIsRunning = false;
	private Thread myThread;
	private Handler handler;
	private ProgressDialog pd = null;
	/**
	 * Baselines are read once per view creation, and the default 0 makes every item on the server
	 * count as new.
	 */
	int oldNewsCount;
	int oldAudioCount;
	int oldVideoCount;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE); 
		
		// With a stored 40 and a server total of 43, sendDataToServer sets newsCount to 3.
		oldNewsCount = sharedPreferences.getInt("CTM_NewsCount", 0);
		oldAudioCount = sharedPreferences.getInt("CTM_AudioCount", 0);
		oldVideoCount = sharedPreferences.getInt("CTM_VideoCount", 0);
		
        View v = inflater.inflate(R.layout.ctm_welcome, container, false);

        myWebView = (WebView) v.findViewById(R.id.webView);
        newsButtonText = (TextView) v.findViewById(R.id.newsBadge);
        audioButtonText = (TextView) v.findViewById(R.id.audioBadge);
        videoButtonText = (TextView) v.findViewById(R.id.videoBadge);
        
        newsButton = (Button) v.findViewById(R.id.newsButton);
        audioButton = (Button) v.findViewById(R.id.audioButton);
        videoButton = (Button) v.findViewById(R.id.videoButton);
        
        newsButton.setBackgroundColor(getResources().getColor(R.color.GhostWhite));
        audioButton.setBackgroundColor(getResources().getColor(R.color.GhostWhite));
        videoButton.setBackgroundColor(getResources().getColor(R.color.GhostWhite));
        
        // Badges start hidden, and onCTMTaskDone is the only place that reveals them.
        newsButtonText.setVisibility(TextView.GONE);
        audioButtonText.setVisibility(TextView.GONE);
        videoButtonText.setVisibility(TextView.GONE);
        
        // This method call changes page just like swiping works
		newsButton.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View view) {  
				((MainActivity)getActivity()).changePage(1,false);
			}  
		});
		
		audioButton.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View view) {  
				((MainActivity)getActivity()).changePage(2,false);		}     
		});  
		
		videoButton.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View view) {  
				((MainActivity)getActivity()).changePage(3,false);
			}  
		});  
		
		// This client blanks the page on error, but it applies only until loadMainWebpage installs
		// its own client.
		myWebView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(getActivity(), "Your internet connection may not be active or " + description, Toast.LENGTH_LONG).show();
				myWebView.loadUrl("about:blank");
				}
		});
		
		return v;
	}
	
	private void loadMainWebpage() {
		// Created before the count thread starts, so onCTMTaskDone can dismiss it without a null
		// check.
		pd = new ProgressDialog(getActivity());
		myWebView.setBackgroundColor(Color.TRANSPARENT);
		
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(false);
		
		pdBar = new ProgressDialog(getActivity());
		pdBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
		// A null format hides the numeric "x/y" text and leaves the bar and percentage.
		pdBar.setProgressNumberFormat(null);
		pdBar.setMessage("Loading CTM Homepage ...");
		// Back cannot dismiss the dialog, so the Cancel button is the way to stop a slow load.
		pdBar.setCancelable(false);
		pdBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(getActivity(), "CTM Home Page Failed To Load.",Toast.LENGTH_SHORT).show();
		    	myWebView.stopLoading();
				pdBar.dismiss();
		    }
		});
		
		pdBar.setOnCancelListener(new DialogInterface.OnCancelListener() {	    
			@Override
		    public void onCancel(DialogInterface dialogInterface) {
		    	myWebView.stopLoading();
				pdBar.dismiss();
		    }
		});
		pdBar.show();
		
		myWebView.setWebChromeClient(new WebChromeClient() {
			  public void onProgressChanged(WebView view, int progress) {
				  // Update the progress bar and dismiss it once the page has loaded
				  pdBar.setProgress(progress);
				  // WebView reports progress from 0 to 100, so the dialog closes once loading
				  // completes.
				  if (progress == 100) { pdBar.dismiss();  }
			  }
		}); 
		
		// Replaces the client from onCreateView, so from here on errors only show a toast and
		// leave the page as it is.
		myWebView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
				}
		});

		// Reloaded on every resume with a network.
		myWebView.loadUrl("http://radioshow.example/ctm_mobile_app_welcomepage_android.php?clearcache=yesf");
		
		if(!myThreadIsRunning) {
			myThreadIsRunning = true;
			myThread = new Thread(new Runnable() {
				public void run() {
					sendDataToServer("http://radioshow.example/new_ctm_mobile_app_get_obj_counts.php");	
					// A main-looper Handler is required because the badge views may only be
					// touched on the UI thread.
					handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							onCTMTaskDone();
						}
					});
				}
			});
			// onCTMTaskDone is posted even when sendDataToServer returns early, so the running
			// flag is always cleared and the counts are simply left unchanged.
			myThread.start();
		}
	}
	
	public void onCTMTaskDone() {
		// Set the count in the badges
		if(newsCount > 0) {
			newsButtonText.setVisibility(TextView.VISIBLE);
			newsButtonText.setText(String.valueOf(newsCount));
		}
		if(audioCount > 0) {
			audioButtonText.setVisibility(TextView.VISIBLE);
			audioButtonText.setText(String.valueOf(audioCount));	
		}
		if(videoCount > 0) {
			videoButtonText.setVisibility(TextView.VISIBLE);
			videoButtonText.setText(String.valueOf(videoCount));
		}
		
		myThreadIsRunning = false;
		// pd is non-null here because loadMainWebpage assigns it before starting the thread.
		pd.dismiss();
		Log.v("CTM", "Count from server complete");
	}
	
	/**
	 * Runs on the worker thread and leaves its results in the count fields for onCTMTaskDone to
	 * read. On an HTTP error it returns before touching the counts or the refresh flag.
	 */
	private void sendDataToServer(String serverURL) {
    	Boolean downloadingFromHost = false;
		
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE); 
		String result= null;
		try {
		    DefaultHttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(serverURL);
		    HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		        result=EntityUtils.toString(entity);
		    } catch (ClientProtocolException e) {
		        e.printStackTrace();
		        return;
		    } catch (IOException e) {
		        e.printStackTrace();
		        return;
		    }
		
		// Parse the object counts from the JSON response
		try {
			JSONObject jObject = new JSONObject(result);   
			// Each count is the server total minus the saved baseline, so 38 on the server against
			// 40 saved gives -2, which stays hidden.
			newsCount = Integer.parseInt(jObject.getString("news")) - oldNewsCount;
			videoCount = Integer.parseInt(jObject.getString("video")) - oldVideoCount;
			audioCount = Integer.parseInt(jObject.getString("audio")) - oldAudioCount;

			
			SharedPreferences.Editor edits = sharedPreferences.edit();
			// Written after every successful parse and true only when audio grew past its
			// baseline.
			if(audioCount > 0) {
				edits.putBoolean("CTM_ForceAudioRefreshFromHost", true);
				Log.v("CTM", "Detected that we need to get new audio list from host. TRUE ++++++++");
			}
			else {
				edits.putBoolean("CTM_ForceAudioRefreshFromHost", false);
			}
			// commit writes synchronously, which blocks only the worker thread here.
			edits.commit();
			 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}

	
	@Override
	public void onResume() {
		Log.v("CTM", " **** onResume CTMWelcome ***");
		getActivity().getActionBar().setTitle("CTM Welcome");
		super.onResume();
		// Without a network nothing loads, and badges keep whatever state they already had.
		if(MainActivity.isNetworkAvailable(getActivity())){ 
			loadMainWebpage(); 
		}
		else {
			Toast.makeText(getActivity(), 
	        		"You do not appear to have an internet connection.  Please check your settings",
		    		Toast.LENGTH_LONG).show();
		}
	}
	
	// onResume loads the page again with a new dialog, so the current one is closed here.
	@Override
	public void onPause() {
		// pdBar is null until the first loadMainWebpage call.
		if (pdBar != null) { pdBar.dismiss(); }
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v("CTM", " **** onStop CTMWelcome ***");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("CTM", " **** onDestroy CTMWelcome ***");
	}
	
	public void onConfigurationChanged(Configuration newConfig) {

	    // Landscape orientation changes are not passed on
	    if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
	        super.onConfigurationChanged(newConfig);
	    }
	}
}
