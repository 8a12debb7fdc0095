/*
 * Lists video titles for signed-in members and opens a chosen video in an external viewer.
 * onCreateView and onRefresh call refreshTitles only when the "CTM_ValidUser" preference is true.
 * refreshTitles runs a GetVideoListAsyncTask whose callback flattens the JSON sections into the
 * data list behind the SimpleAdapter, then records the row count. While the fragment is resumed it
 * binds to CTMPlayService, so a tap can pause audio before a video opens. onPause unbinds it.
 */
package com.peltatia.ctm;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFiles extends ListFragment implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Hosts the list for swipe-to-refresh; onRefresh stops its spinner after a fixed delay.
	 */
	private SwipeRefreshLayout swipeLayout;

	/**
	 * Backed by data, so the list reflects changes only after notifyDataSetChanged.
	 */
	private SimpleAdapter simpleAdapter;

	public ArrayList<Map<String, String>> threadedData;
	/**
	 * Each row map holds "title", "date" and "vimeoid"; only the first two are displayed.
	 */
	private List<Map<String, String>> data;

	/**
	 * Replaced on every refreshTitles call; the callback dismisses the current one.
	 */
	private ProgressDialog pd;

	/**
	 * closeDetails and goBackWebview act only while this is non-null, and both clear it.
	 */
	public VideoDetailsView videoDetailFragment;

	private FragmentManager fm;

	/**
	 * Null until the service connects and again after it disconnects.
	 */
	CTMPlayService mServer;

	// Variable that will check the
	// current service state
	boolean mBounded;

	Intent serviceIntent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.video_files, container,
				false);

		SharedPreferences settings = getActivity().getSharedPreferences("pref",
				Context.MODE_PRIVATE);

		// Defaults to false when the key has never been written.
		Boolean validUser = settings.getBoolean("CTM_ValidUser", false);

		root.setBackgroundColor(Color.WHITE);

		data = new ArrayList<Map<String, String>>();
		threadedData = new ArrayList<Map<String, String>>();

		// Maps "title" to rowTitle and "date" to rowSubTitle for each row in data.
		simpleAdapter = new SimpleAdapter(getActivity(), data,
				R.layout.audio_rows, new String[] { "title", "date" },
				new int[] { R.id.rowTitle, R.id.rowSubTitle });

		setListAdapter(simpleAdapter);


		// Non-members get an alert and an empty list.
		if (validUser == true)

		{
			refreshTitles();

		}
		else

		{
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.create();
			alertDialog.setTitle("Member Subscription Needed");
			alertDialog.setMessage("Please Login to access this section");
			alertDialog.setIcon(R.drawable.ic_ctm);
			alertDialog.show();

		}

		swipeLayout = (SwipeRefreshLayout) root
				.findViewById(R.id.video_swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		return root;

	}

	private void refreshTitles() {

		GetVideoListAsyncTask getVideoListAsyncTask = new GetVideoListAsyncTask(
				new FragmentCallback() {
					@Override
					public void onTaskDone(String output) {
						JSONObject mainObject = null;
						// Cleared before parsing, so repeated refreshes never accumulate rows.
						data.clear();
						try {
							mainObject = new JSONObject(output);
						} catch (Throwable t) {
							Log.e("CTM Data Error",
									"Could not parse malformed JSON: \""
											+ output + "\"");
						}
						if (mainObject == null) {
							pd.dismiss();
							if (getActivity() != null) {
								Toast alert = Toast
										.makeText(
												getActivity(),
												"CTM Data Error.  Please try again later",
												Toast.LENGTH_LONG);
								alert.show();
							}
						} else {
							JSONArray sections = null;
							try {

								// "sections" is read as text and parsed again as an array; a
								// missing or non-array value leaves sections null.
								sections = new JSONArray(
										mainObject.getString("sections"));
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							if (sections == null) {
								pd.dismiss();
								if (getActivity() != null) {
									Toast alert = Toast
											.makeText(
													getActivity(),
													"CTM Data Error.  Please try again later",
													Toast.LENGTH_LONG);
									alert.show();
								}
							} else {
								try {
									// Flattens all months into one list. For example,
									// {"sections":[{"month":"M","listing":[{"title":"A","date":"D","vimeoid":"1"}]}]}
									// yields one row. If a JSONException occurs partway through,
									// rows added before it remain and the rest are skipped.
									for (int i = 0; i < sections.length(); i++) {
										JSONObject obj = sections
												.getJSONObject(i);
										Log.d("CTM Video Month",
												obj.getString("month"));
										JSONArray listings = new JSONArray(
												obj.getString("listing"));
										Map<String, String> datum;
										for (int j = 0; j < listings.length(); j++) {
											JSONObject episode = listings
													.getJSONObject(j);
											datum = new HashMap<String, String>(
													2);
											datum.put("title",
													episode.getString("title"));
											datum.put("date",
													episode.getString("date"));
											datum.put("vimeoid", episode.getString("vimeoid"));

											data.add(datum);

										}

									}

								} catch (JSONException e) {

									e.printStackTrace();
								}

								Log.d("CTM Audio", "Done");

								// The adapter shares data, so this alone redraws the rows.
								simpleAdapter.notifyDataSetChanged();
								if (getActivity() != null) {
									SharedPreferences settings = getActivity()
											.getSharedPreferences("pref",
													Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = settings
											.edit();

									// Stores the number of rows just parsed, for example 12 after
									// twelve listings. The write is guarded because the activity
									// may be gone.
									editor.putInt("CTM_VideoCount", data.size());
									editor.commit();
								}
								pd.dismiss();

							}

						}

					}
				});

		// Must be assigned before execute, since the callback dismisses it.
		pd = new ProgressDialog(getActivity());

		pd.setTitle("Retrieving Video Titles");

		pd.setMessage("Please Wait");

		pd.show();

		getVideoListAsyncTask
				.execute("http://showsite.example/getVideoList.php?clearcache=1");
	}

	/**
	 * Removes the detail fragment, pops the back stack and returns the activity to portrait
	 * orientation.
	 */
	public void closeDetails() {

		if (videoDetailFragment != null) {
			fm = getFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			trans.remove(videoDetailFragment);
			trans.commit();
			fm.popBackStack();
			videoDetailFragment = null;
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	/**
	 * Pauses the detail web view and steps back in its history, then clears the reference and
	 * returns to portrait.
	 */
	public void goBackWebview() {

		if (videoDetailFragment != null
				&& videoDetailFragment.myWebView != null) {

			videoDetailFragment.myWebView.onPause();

			videoDetailFragment.myWebView.goBack();


			videoDetailFragment = null;
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// The play service may not be bound yet
		if (mServer != null && mServer.isPlaying())
			mServer.pauseplay();

		
		// position indexes data directly, because the adapter is built on that same list.
		String vimeoID = data.get(position).get("vimeoid");

		String str = "http://showsite.example/ctm_mobile_app_vimeo_viewer3.php?a=ed&video="
				+ vimeoID;

		// An ACTION_VIEW intent with an http URI lets the system choose an app to show the viewer
		// page.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(str));

		startActivity(browserIntent);


	}

	

	@Override
	public void onClick(View v) {

		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	@Override
	public void onRefresh() {
		// Re-reads membership on each swipe, so signing in takes effect without recreating the
		// view.
		SharedPreferences settings = this.getActivity().getSharedPreferences(
				"pref", Context.MODE_PRIVATE);

		Boolean validUser = settings.getBoolean("CTM_ValidUser", false);

		if (validUser == true) {
			refreshTitles();
		}

		// The spinner stops after 5000 ms regardless of when the fetch finishes, and also for
		// non-members, who fetch nothing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(false);
			}
		}, 5000);
	}

	public interface FragmentCallback {
		public void onTaskDone(String output);
	}

	/**
	 * Fetches one URL's body in the background and gives it, or null on failure, to the callback
	 * on the main thread.
	 */
	public class GetVideoListAsyncTask extends AsyncTask<String, Void, String> {

		private FragmentCallback mFragmentCallback;

		public GetVideoListAsyncTask(FragmentCallback fragmentCallback) {
			mFragmentCallback = fragmentCallback;
		}

		@Override
		protected String doInBackground(String... urls) {
			String output = null;
			// Later URLs overwrite earlier results; with no URLs the result is null.
			for (String url : urls) {
				output = sendDataToServer(url);
			}
			return output;
		}

		@Override
		protected void onPostExecute(String output) {
			super.onPostExecute(output);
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

				// Returns the full body whatever the HTTP status; output stays null if execute
				// throws.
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
	public void onResume() {

		super.onResume();
		getActivity().getActionBar().setTitle("Videos");

		serviceIntent = new Intent();
		serviceIntent.setClass(this.getActivity(), CTMPlayService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. mServer is filled in
		// asynchronously once onServiceConnected is called.
		getActivity().bindService(serviceIntent, mConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		// Unbinds only after the connection callback has set mBounded.
		if (mBounded) {
			getActivity().unbindService(mConnection);
			mBounded = false;
		}
		super.onPause();
	}

	ServiceConnection mConnection = new ServiceConnection() {

		// Called when the connection with the
		// service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Clearing mServer makes onListItemClick skip pausing until the service reconnects.
			mBounded = false;
			mServer = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			mBounded = true;
			// The binder is the service's LocalBinder, which returns the service object for direct
			// calls.
			CTMPlayService.LocalBinder mLocalBinder = (CTMPlayService.LocalBinder) service;
			mServer = mLocalBinder.getServerInstance();
		}
	};

}
