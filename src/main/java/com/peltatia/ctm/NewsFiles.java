package com.peltatia.ctm;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFiles extends ListFragment implements OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	private ProgressDialog pd;
	private FragmentManager fm;
	private List<NewsEntry> entries;
	private NewsEntryAdapter newsEntryAdapter;
	public NewsDetailsView newsDetailFragment;
	private SwipeRefreshLayout swipeLayout;
	private ListView myListView;
	private String contentString;
	private String articleIDString;
	private Boolean loadingMore = false;
	private Boolean bFirstTimeThrough = false;
	private int numPagesLoaded = 1;
	private Thread getNewsHeadlinesThread = null;
	private Thread getNewsArticleThread = null;
	private Boolean bNewsAvailable = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.news_files, container, false);		
		root.setBackgroundColor(Color.WHITE);
        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
        android.R.color.holo_green_light,
        android.R.color.holo_orange_light,
        android.R.color.holo_red_light);		
		
        //The list is set up once, even without a connection, so pull to refresh can fill it.
        if (entries == null)
        {
        	entries = new ArrayList<NewsEntry>();
        	newsEntryAdapter = new NewsEntryAdapter(getActivity(), R.layout.news_rows, entries);
        	this.setListAdapter(newsEntryAdapter);
        }

        //if no internet connection don't do anything
        if (!MainActivity.isNetworkAvailable((getActivity())))
        {
        	Toast.makeText(getActivity(), "Internet Connection not Detected.  Please try again later.", Toast.LENGTH_SHORT).show();
        }
        else
        {		
        	//On the first pass get latest headlines from json and refresh the listview.
        	if (bFirstTimeThrough == false)
        	{
        		//Kick off thread to go look for new news
        		if (bFirstTimeThrough == false)
        		{
        			pd = new ProgressDialog(getActivity());
        			pd.setTitle("Getting Latest News");
        			pd.setMessage("Please Wait");
        			pd.show();
        			Log.v("CTM","Sending off request");
        
        			getNewsHeadlinesThread = new Thread(new Runnable() 
        			{
        				public void run()    
        				{            			
        					String url = "http://news.example/?json=get_recent_posts&count=20&include=title,title_plain,date,attachments,categories,author";
        					getHeadlinesFromURL(url);	            	
        				}
        			});
        			getNewsHeadlinesThread.start();  
        		}
        		bFirstTimeThrough = true;
        	}
        }

		return root;
	}

	//Handles a click on a headline in the list
	@Override public void onListItemClick(ListView l, View v, int position, long id) { 
		super.onListItemClick(l, v, position, id);

	    //if no internet connection give toast
        if (!MainActivity.isNetworkAvailable((getActivity())))
        {
        	Toast.makeText(getActivity(), "Internet Connection not Detected.  Please try again later.", Toast.LENGTH_SHORT).show();
        }
        else
        {
	
		//Getting postID of headline.
		if (bNewsAvailable)
		{
    		NewsEntry entry = entries.get(position);
			String articleId = entry.getId();
			Log.v("CTM", "Getting news article for entry: " + articleId);
			getNewsArticle(articleId);
		}
        }
	}	

	@Override public void onViewCreated(View view, Bundle savedInstanceState) { 
	    getListView().setOnScrollListener(new AbsListView.OnScrollListener(){
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        	//do nothing;
	        }

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount; 
				
				//If at end of list, load more stuff
				if((totalItemCount != 0) && (loadingMore == false) && (lastInScreen == totalItemCount) && (bNewsAvailable))
				{
					loadingMore = true;
					Log.v("CTM News Scroll", "AT THE END!!!");
					getMoreNews();	//go get stuff from the server  			           
				}
			}
	    });
	}	

	
	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//Preserve the instance over screen rotation
		setRetainInstance(true);
	}

	
	//Dismiss the progress dialog and show a message from a background thread
	private void clearLoadingDialogFromThread(String text) {

		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
			String message;
			public void run(){
				if (pd != null)
				{
					pd.dismiss();
				}
				if (getActivity() != null)
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				getHeadlinesComplete();
			}

			public Runnable init(String text) {
				this.message = text;
				return this;
			}
		}.init(text));
	}

	
	//Gets Headlines from this url and then refreshes listview
	//Do this in the background and just return if we fail
	private void getHeadlinesFromURL(String url){

		bNewsAvailable = false;  //initialize that we don't have news.

		String sMessage = "";
		Handler handler = new Handler(Looper.getMainLooper());
		InputStream inputStream = null;
		String resultString = "";

		// Let's get the JSON string for the posts.
		try {
			HttpGet httpGet = new HttpGet(url);

			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			inputStream = httpEntity.getContent(); 
			bNewsAvailable = true;

		} catch (SocketTimeoutException e){
			sMessage = "We appear to have an issue getting information from the server.";
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			sMessage = "The server returned invalid data.";
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			sMessage = "The server returned invalid data.";
		} catch (IOException e) {
			e.printStackTrace();
			sMessage = "Having trouble contacting the server.";
		}

		if (bNewsAvailable == false)
		{
			handler.post(new Runnable() {
				String message;
				public void run(){
					entries.clear();
					entries.add(new NewsEntry("News Not Available", "Pull To Refresh","","","",""));
					getHeadlinesComplete();
					if (getActivity() != null)
						Toast.makeText(getActivity(), message + " Pull to refresh in a bit.", Toast.LENGTH_LONG).show();
				}

				public Runnable init(String text) {
					this.message = text;
					return this;
				}
			}.init(sMessage));                	
		}
		else
		{
			//convert result to string
			try {
				BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
				StringBuilder sBuilder = new StringBuilder();

				String line = null;
				while ((line = bReader.readLine()) !=null){
					sBuilder.append(line);
				}

				inputStream.close();
				resultString = sBuilder.toString();

			} catch(Exception e){} 

			//Switch progress dialog to parsing.
			handler.post(new Runnable() {
				public void run(){
					pd.setTitle("New News Updates!");
				}
			});

			//Try to parse JSON
			JSONObject mainObject = null;
			try{
				mainObject = new JSONObject(resultString);
			} catch(Throwable t)
			{
				Log.e("CTM", "Could not parse malformed JSON: \"" + resultString + "\"");
			}

			if (mainObject == null)	//couldn't parse json  
			{
				handler.post(new Runnable() {
					public void run(){
						getHeadlinesComplete();
						if (getActivity() != null)
							Toast.makeText(getActivity(), "CTM Data Error.  Please try again later", Toast.LENGTH_LONG).show();
					}
				});
			}
			else
			{
				JSONArray posts = null;

				try {
					posts = new JSONArray(mainObject.getString("posts"));
				} catch (JSONException e) {
					e.printStackTrace();
				} 

				if (posts == null)	//couldn't get posts  
				{
					handler.post(new Runnable() {
						public void run(){
							getHeadlinesComplete();
							if (getActivity() != null)
								Toast.makeText(getActivity(), "CTM Data Error.  Please try again later", Toast.LENGTH_LONG).show();
						}
					});
				}
				else
				{
					//If the call is successful and we have articles, refresh the list    	            	
					Log.v("CTM","Refreshing List");
					Handler refreshHandler = new Handler(Looper.getMainLooper());
					refreshHandler.post(new Runnable() {     
						public void run(){
							pd.setTitle("Refreshing List");
						}
					}); 
					
					//The entries are added to the adapter's list on the main thread.
					final List<NewsEntry> newEntries = new ArrayList<NewsEntry>();
					try{
						for (int i = 0; i < posts.length(); i++)
						{
							JSONObject post = posts.getJSONObject(i);
							String title = post.getString("title_plain");
							title = stripStuff(title);
							
							//get thumbnail url if it is available.
							JSONArray attachments = new JSONArray(post.getString("attachments"));
							String urlString = "";
							if (attachments.length() != 0)
							{
								//get url for thumbnail
								JSONObject imagesObject = attachments.getJSONObject(0).getJSONObject("images");
								JSONObject thumbnailObject = imagesObject.getJSONObject("thumbnail");
								urlString = thumbnailObject.getString("url");                	                	
							}
							
							//get category.
							//protect against a missing category list here.
							String categoryString;
							try{
								categoryString = new JSONArray(post.getString("categories")).getJSONObject(0).getString("title");
							}
							catch (JSONException e)
							{
							   e.printStackTrace();
							   categoryString = "Uncategorized";						  
							}
							
							//get Author
							String authorString = new JSONObject(post.getString("author")).getString("name");
							
							//add entry containing title, date, post ID, thumbnail url, category and author
							newEntries.add(new NewsEntry(title, post.getString("date"),post.getString("id"), urlString, categoryString, authorString));
						}
					} catch (JSONException e) {
									e.printStackTrace();
					}
					
					bNewsAvailable = true;
					refreshHandler.post(new Runnable() {     
						public void run(){
							entries.addAll(newEntries);
							getHeadlinesComplete();
						}
					});  
				}
			}
		}
	}

	private void getHeadlinesComplete()
	{
		//stop the thread and clean up
		getNewsHeadlinesThread.interrupt();
		getNewsHeadlinesThread = null;	    		
		newsEntryAdapter.notifyDataSetChanged(); 

		//dismiss progress dialog
		//also need to check for null-ness in case of orientation changes 
		if (pd!=null)
		{
			pd.dismiss();
		}
		loadingMore = false;		
	}

	@Override
	public void onClick(View view) {
	}

	public void closeDetails() {
		if (null != newsDetailFragment) {
			final FragmentManager fm = getFragmentManager();
			final FragmentTransaction trans = fm.beginTransaction();        	
			trans.remove(newsDetailFragment);
			trans.commit();
			fm.popBackStack();
			newsDetailFragment = null;
		}
	}

	public void goBackWebview()
	{
		//Remove the article fragment and pop it from the back stack.

		if (null != newsDetailFragment)
		{
			if (null != newsDetailFragment.myWebView)
			{
				final FragmentManager fm = getFragmentManager();
				FragmentTransaction ft1 = fm.beginTransaction();     
				ft1.remove(newsDetailFragment).commit();

				fm.popBackStack();
				newsDetailFragment = null;
				loadingMore = false;
			}
		}

		//no matter what initiated the back. make sure we reset the title.
		getActivity().getActionBar().setTitle("News");

	}

	@Override
	public void onRefresh() {

		//if no internet connection give toast, stop the refreshing and leave
        if (!MainActivity.isNetworkAvailable((getActivity())))
        {
        	swipeLayout.setRefreshing(false);
        	Toast.makeText(getActivity(), "Internet Connection not Detected.  Please try again later.", Toast.LENGTH_SHORT).show();
        }
        else
        {
        //notifyDataSetChanged() on array adapter handles the refresh!
		Log.v("CTM News","Refresh");

		//open progress dialog.        
		pd = new ProgressDialog(getActivity());
		pd.setTitle("Refreshing News Titles");
		pd.setMessage("Please Wait");
		pd.show();

		entries.clear();
		newsEntryAdapter.notifyDataSetChanged();
		numPagesLoaded = 1;

		if (getNewsHeadlinesThread == null)
		{
			getNewsHeadlinesThread = new Thread(new Runnable() 
			{
				public void run()    
				{
					//get 20 headlines at a time.
					String url = "http://news.example/?json=get_recent_posts&count=20&include=title,title_plain,date,attachments,categories,author";
					getHeadlinesFromURL(url);	            	
				}
			});
			getNewsHeadlinesThread.start();  
		}

		//make sure the refresh icon goes away
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				swipeLayout.setRefreshing(false);
			}
		}, 2000);  //delay = 2000 ms
        }
	}

	// if at end of news list, get more news entries
	private void getMoreNews(){

		Log.v("CTM News","More News");
		
		//open progress dialog.        
		pd = new ProgressDialog(getActivity());
		pd.setTitle("Getting More News Titles");
		pd.setMessage("Please Wait");
		pd.show();

		numPagesLoaded += 1;
		
		if (getNewsHeadlinesThread == null)
		{
			getNewsHeadlinesThread = new Thread(new Runnable() 
			{
				public void run()    
				{
					String url = "http://news.example/?json=get_recent_posts&count=20&page=" + numPagesLoaded+ "&include=title,title_plain,date,attachments,categories,author";
					getHeadlinesFromURL(url);
				}
			});
			getNewsHeadlinesThread.start();  
		}
	}

	private void getNewsArticle(String id){ 

		//open progress dialog
		pd = new ProgressDialog(getActivity());
		pd.setTitle("Retrieving Article");
		pd.setMessage("Please Wait");
		pd.show();

		articleIDString = id;
		getNewsArticleThread = new Thread(new Runnable() {
			public void run()    
			{
				String url = "http://news.example/?json=get_post&id=" + articleIDString + "&include=content";
				String sMessage = "";
				Handler handler = new Handler(Looper.getMainLooper());
				InputStream inputStream = null;
				String resultString = "";
				Boolean bNewsDetailAvailable = false;

				// Let's get the JSON string for the post.
				try {
					HttpGet httpGet = new HttpGet(url);

					HttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 5000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 60000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					inputStream = httpEntity.getContent(); 
					bNewsDetailAvailable = true;

				} catch (SocketTimeoutException e){
					sMessage = "We appear to have an issue getting this article from the server.";
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					sMessage = "The server returned invalid data.";
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					sMessage = "The server returned invalid data.";
				} catch (IOException e) {
					e.printStackTrace();
					sMessage = "Having trouble contacting the server.";
				}

				if (bNewsDetailAvailable == false)
				{
					handler.post(new Runnable() {
						String message;
						public void run(){
							pd.dismiss();
							if (getActivity() != null)
								Toast.makeText(getActivity(), message + " Please try a bit later.", Toast.LENGTH_LONG).show();
						}

						public Runnable init(String text) {
							this.message = text;
							return this;
						}
					}.init(sMessage));                	
				}
				else
				{
					//convert result to string
					try {
						BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
						StringBuilder sBuilder = new StringBuilder();

						String line = null;
						while ((line = bReader.readLine()) !=null){
							sBuilder.append(line);
						}

						inputStream.close();
						resultString = sBuilder.toString();

					} catch(Exception e){} 

					//Got string from webpage. 						
					//get the content string and load it in the webview
					parseArticle(resultString);

					//launch article screen on main thread.
					handler.post(new Runnable() {
						public void run(){
							launchArticleDetail();
						}
					});
				}
			}
		});
		getNewsArticleThread.start();
	}

	private void launchArticleDetail(){    
		FragmentManager fragmentManager = getFragmentManager();
		newsDetailFragment = new NewsDetailsView();
		newsDetailFragment.contentString = contentString;			

		//Setting loadingMore keeps the scroll listener from loading more news while the article is shown.
		loadingMore = true;

		fragmentManager.beginTransaction()
		.add(R.id.mainContent, newsDetailFragment)
		.addToBackStack("")
		.commit();

		//dismiss progress dialog
		pd.dismiss();
	}

	private void parseArticle(String output)
	{
		try {
			JSONObject mainObject = new JSONObject(output);
			JSONObject obj = new JSONObject(mainObject.getString("post"));
			contentString = obj.getString("content");
			contentString = stripStuff(contentString);

		} catch (Throwable t) {
			Log.e("My App", "Could not parse malformed JSON: \"" + output + "\"");
		}    	    
	}

	private String stripStuff(String s)
	{
		//Strip out a bunch of garbage characters Wordpress sends us.
		String output = s.replaceAll("&#8216;", "'");
		output = output.replaceAll("&#8217;", "'");
		output = output.replaceAll("&#8220;", "\"");
		output = output.replaceAll("&#8221;", "\"");
		output = output.replaceAll("&#8211;", "-");
		output = output.replaceAll("&#8230;", "...");
		output = output.replaceAll("&#038;", "&");
		
		return output;
	}
	
	@Override
    public void onResume() {
    super.onResume();
    getActivity().getActionBar().setTitle("News");
   }
}
