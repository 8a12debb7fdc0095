/*
 * Plays one audio episode at a time, local or streamed, through a single MediaPlayer, and keeps a
 * resume position for each file in the "pref" shared preferences. A start command names the file;
 * a new one is reset and prepared asynchronously. When preparation finishes, the saved position is
 * applied and the file becomes the loaded one. Bound clients then start, pause and seek through
 * the MediaPlayerControl methods, while a media-button receiver and a call-state listener act on
 * the same player. Progress reaches listeners as broadcasts whose "status" extra carries a
 * CTMPlayerStatus name.
 */
package com.peltatia.ctm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class CTMPlayService extends Service implements OnCompletionListener,
		OnPreparedListener, OnErrorListener, OnSeekCompleteListener,
		OnInfoListener, OnBufferingUpdateListener, MediaPlayerControl {
	
	private static final int NOTIFICATION_ID = 34534;
	
    /**
     * Values sent in the "status" extra: STARTED when streaming setup begins or a seek is
     * requested, COMPLETE when preparation ends, ENDED at playback end, ERROR on setup failure or
     * timeout, ALREADYPLAYING when the requested file is already loaded.
     */
    public enum CTMPlayerStatus 
    {
        COMPLETE,
        STARTED,
        ENDED,
        ERROR,
        ALREADYPLAYING
    };
	
    /**
     * Pending 60-second streaming timeout; sendBufferingCompleteBroadcast cancels it, and the next
     * streaming request replaces it.
     */
    private Runnable errorRunnable;
    private Handler mainHandler;
	static final String LOADED_TITLE = "loaded_title";
	static final String LOADED_PART = "loaded_title_part";
	static final String LOADED_URL_POS = "loaded_url_pos";
	static final String LAST_LOADED_URL = "last_loaded_url";
	static final String LOADED_URL = "loaded_url";
	NotificationManager mNotificationManager;
	private Notification notification;
	public static final String BROADCAST_FROM_CTMPLAYSERVICE = "com.peltatia.ctm.ctmplayerservice.broadcast";

	
	
	String selectedTitleString;
	String selectedTitlePartString;
	int mediaMax;

	public MediaPlayer mediaPlayer;
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;
	/**
	 * Set only when the call listener paused playback, so that the end of a call resumes only what
	 * the call interrupted.
	 */
	private boolean isPausedInCall = false;
	
    /**
     * The file currently loaded, whose last path segment keys its saved position; nextURL holds
     * the file being prepared until preparation completes.
     */
    private String loadedURL = "";
    private String nextURL 	 = "";

	IBinder mBinder = new LocalBinder();
	private boolean bPlayerReady = false;
	
	/**
	 * Lets a bound client in the same process call the service's methods directly.
	 */
	public class LocalBinder extends Binder {
		public CTMPlayService getServerInstance() {
			return CTMPlayService.this;
		}
	}


	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {



	}

	

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	
		
		
	}

	/**
	 * Shows a toast naming the error, then resets the player to the idle state; returning false
	 * makes the framework call onCompletion as well.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {


		switch (what) {

		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			Toast.makeText(
					CTMPlayService.this,
					"MEDIA NOT SET FOR PROGRESSIVE PLAYBACK " + extra,
					Toast.LENGTH_SHORT).show();
			break;

		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Toast.makeText(CTMPlayService.this,
					"MEDIA SERVER DIED " + extra, Toast.LENGTH_SHORT)
					.show();
			break;

		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Toast.makeText(CTMPlayService.this,
					"MEDIA UNKNOWN ERROR: " + extra, Toast.LENGTH_SHORT)
					.show();
			break;

		default:
			Toast.makeText(CTMPlayService.this, "MEDIA  ERROR:  " + what
					+ " EXTRA: " + extra, Toast.LENGTH_SHORT).show();
			break;

		}

		mp.reset();
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
		sendBufferingCompleteBroadcast();
		
	}
	
	
	/**
	 * Returns the last path segment, which keys saved positions; for example "dir/show.mp3" gives
	 * "show.mp3". A string that is not a valid URI, such as one containing a space, is returned
	 * whole.
	 */
	public static String getLastBitFromUrl(final String url){
	     try{
	         return new File(new URI(url).getPath()).getName();
	     }catch (URISyntaxException e){
	         return url;
	     }
	}

	private void playMedia() {
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
	}

	/**
	 * Ends the session: removes the notification, rewinds, asks the service to stop, and tells
	 * listeners with ENDED.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
        if (mNotificationManager != null) 
            mNotificationManager.cancel(NOTIFICATION_ID);
        mediaPlayer.seekTo(0);  
        this.stopSelf();
        Intent ctmAudioPlayerIntent = new Intent(BROADCAST_FROM_CTMPLAYSERVICE);
        SharedPreferences pref;
        SharedPreferences.Editor editor;
        
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = pref.edit(); 

       
        // A file that played to its end starts from the beginning the next time.
        if (!mediaPlayer.isPlaying())
        {
        	// The key uses loadedURL, which was set when preparation completed, so it names the
        	// file that just played.
        	String sKey = "CTMEpisodeIndexFor_"+ getLastBitFromUrl(loadedURL);
        	editor.putInt(sKey, 0);
        	editor.commit();
        }
        
        Log.v("CTM_END", "Player " + (isPlaying() ? "YES" : "NO")); 
    	ctmAudioPlayerIntent.putExtra("status", CTMPlayerStatus.ENDED.name());
        sendBroadcast(ctmAudioPlayerIntent);
       
	}

	private void stopMedia() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		} 
	}

	@Override
	public void onLowMemory() {
		Log.v("CTM_DEBUG", "BINGO LOW MEMORY!!!!");
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    /**
     * Checks the intent in a fixed order: first a "pauseplay" command, then a "seekpos" value of
     * zero or more, then a media-button key event; only the first one found is handled.
     */
    public BroadcastReceiver ctmBroadcastReceiver = new BroadcastReceiver() 
    {

		@Override
		public void onReceive(Context context, Intent serviceIntent) {

		    String action = serviceIntent.getStringExtra("pauseplay"); 
		    if( action != null ) {
			    // A user pause clears isPausedInCall, so a call that ends later does not restart
			    // playback.
			    if( action.equals("STOP")){
			    	mediaPlayer.pause();
			        isPausedInCall = false;
			    }
	
			    if( action.equals( "PLAY" )){
			    	mediaPlayer.start();
			    }
		    }
		    else
		    {
		    	int seekPos = serviceIntent.getIntExtra("seekpos", -1);
		    	if (seekPos > -1)
		    	{
		        	Intent ctmAudioPlayerIntent = new Intent(BROADCAST_FROM_CTMPLAYSERVICE);
		        	ctmAudioPlayerIntent.putExtra("status", CTMPlayerStatus.STARTED.name());
		            sendBroadcast(ctmAudioPlayerIntent);
		    		mediaPlayer.seekTo(seekPos);
		    	}
		    	else
		    	{
					String intentAction = serviceIntent.getAction();
					if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
						return;
					}
					KeyEvent event = serviceIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
					// React once per press, on the key-down event
					if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
						return;
					}
					int keyCode = event.getKeyCode();
					if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP)
					{
					       mediaPlayer.pause(); 
					}
					else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) 
					{
						 mediaPlayer.start();
					}
					else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) 
					{
						// Fast-forward and rewind act only while playing; a paused player ignores
						// them.
						if (mediaPlayer.isPlaying())
				     	   skipAhead();
					}
					else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) 
					{
						if (mediaPlayer.isPlaying())
							   skipBack();
					}
					else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) 
					{	
						if( mediaPlayer.isPlaying()){
							mediaPlayer.pause();
						}
						else
						{
							mediaPlayer.start();
						}
					}
					
					
		    	}
		   
		    }

		}
	 };
	
    @Override
	public void onCreate() {

		Log.v("CTM_DEBUG", "CTMPlayService onCreate");

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		
        IntentFilter intentFilters = new IntentFilter();
        // Only media-button actions are registered; the high priority places this receiver ahead
        // of lower-priority ones for ordered broadcasts.
        intentFilters.addAction(Intent.ACTION_MEDIA_BUTTON);
        intentFilters.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        registerReceiver(ctmBroadcastReceiver, intentFilters);



		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Ringing or an active call pauses playback only if it was playing, and idle
				// resumes only after such a pause, so playback the user had paused stays paused.
				switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if (mediaPlayer != null) {

						if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
							isPausedInCall = true;
						}
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					if (mediaPlayer != null) 
					{
						if (isPausedInCall) 
						{
							isPausedInCall = false;
							playMedia();
					
						}
					}
					break;
				}
			}
		};
		
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.v("CTM_DEBUG", "Play Services onStartCommand");
		
        // Expects an intent with a "loadThisURL" extra; a missing extra becomes the empty string.
        Bundle extras = intent.getExtras();

		nextURL = extras.getString("loadThisURL", "");
		if (loadedURL == null)
			loadedURL = "";
		
		// For a different file, saves the current position under the old file's key if it is
		// playing, then resets the player and sets a new data source. The same file only gets an
		// ALREADYPLAYING reply.
		if (!nextURL.equals(loadedURL)) 
		{
			Log.v("CTM_PLAYSTATUS", "NEW FILE");

	        SharedPreferences pref;
	        SharedPreferences.Editor editor;
	        
	        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
	        editor = pref.edit(); 

	        if (mediaPlayer.isPlaying())
	        {
	        	String sKey = "CTMEpisodeIndexFor_"+ getLastBitFromUrl(loadedURL);
	        	editor.putInt(sKey, mediaPlayer.getCurrentPosition());
	        	editor.commit();
	        }
			mediaPlayer.reset();
			bPlayerReady = false;
			
			Boolean bFileIsLocal = true; // Assume this file is on the local disk
			
			// An http or https scheme anywhere in the string marks the file as remote; anything
			// else is a name inside the app's files directory.
			if (nextURL.indexOf("http://") != -1 || nextURL.indexOf("https://") != -1)
				bFileIsLocal = false;
			
			
			
			if (!bFileIsLocal) 
			{
				try 
				{
					mediaPlayer.reset();
					mediaPlayer.setDataSource(nextURL);
					bPlayerReady = true;
					
				     sendBufferingBroadcast();
				    
				    // Cancels any earlier timeout before posting a new one, so at most one is
				    // pending.
				    if (errorRunnable != null)
				     mainHandler.removeCallbacks(errorRunnable);
				         
				    errorRunnable = new Runnable()
				    {
				            @Override
				            public void run() 
				            {
				                Log.v("CTM_DEBUG","+++++++ TIME OUT +++++++"); 
				                Intent ctmAudioPlayerIntent = new Intent(BROADCAST_FROM_CTMPLAYSERVICE);
				            	ctmAudioPlayerIntent.putExtra("status", CTMPlayerStatus.ERROR.name());
				                sendBroadcast(ctmAudioPlayerIntent);
				                bPlayerReady = false;
				        		mediaPlayer.reset();  
				            }
				    };
				    mainHandler = new Handler();
				    // If preparation has not finished within 60000 ms (60 seconds), listeners get
				    // ERROR and the player is reset.
				    mainHandler.postDelayed(errorRunnable, 60000); 
				
				    Log.v("CTM_DEBUG", "CTMPlayService ADDED timeout to queue");
				 
				} 
				catch (IllegalArgumentException e) 
				{
						e.printStackTrace();
				} 
				catch (IllegalStateException e) 
				{
						e.printStackTrace();
				} 
				catch (IOException e) 
				{
				}
				
			} 
			else 
			{
				File file = new File(getFilesDir() + "/" + nextURL);
				String absPath = file.getPath();
				
				try 
				{
					mediaPlayer.setDataSource(absPath);
					bPlayerReady = true;
				} 
				catch (IllegalArgumentException e) 
				{
					e.printStackTrace();
				} 
				catch (IllegalStateException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					
				}
			}
			
			// prepareAsync returns at once, and onPrepared follows when the player is ready. A
			// data source that failed to set leaves bPlayerReady false and sends ERROR instead.
			if (bPlayerReady)
				mediaPlayer.prepareAsync(); 
			else
			{
				Intent ctmAudioPlayerIntent = new Intent(BROADCAST_FROM_CTMPLAYSERVICE);
				ctmAudioPlayerIntent.putExtra("status", CTMPlayerStatus.ERROR.name());
				sendBroadcast(ctmAudioPlayerIntent);
			}
		}
		else
		{
	    	Intent ctmAudioPlayerIntent = new Intent(BROADCAST_FROM_CTMPLAYSERVICE);
	    	ctmAudioPlayerIntent.putExtra("status", CTMPlayerStatus.ALREADYPLAYING.name());
	        sendBroadcast(ctmAudioPlayerIntent);
		}
	
		// If the process is killed, the system restarts the service and redelivers this same
		// intent, which loads the file again.
		return START_REDELIVER_INTENT;
	}

	private void sendBufferingBroadcast() 
	{
    	Intent ctmAudioPlayerIntent = new Intent(BROADCAST_FROM_CTMPLAYSERVICE);
    	ctmAudioPlayerIntent.putExtra("status", CTMPlayerStatus.STARTED.name());
        sendBroadcast(ctmAudioPlayerIntent);
        
	}

	/**
	 * Runs when preparation completes: cancels the timeout, sends COMPLETE, and reads the selected
	 * title and part for the notification. It then seeks to the new file's saved position, records
	 * the file in preferences and makes it loadedURL. For example, a saved value of 90000 under
	 * the file's key resumes at 90 seconds; with no entry, playback starts at 0.
	 */
	private void sendBufferingCompleteBroadcast() 
	{

	   if (errorRunnable != null)
       mainHandler.removeCallbacks(errorRunnable);
        
		  errorRunnable = null; 
	    	Intent ctmAudioPlayerIntent = new Intent(BROADCAST_FROM_CTMPLAYSERVICE);
	    	ctmAudioPlayerIntent.putExtra("status", CTMPlayerStatus.COMPLETE.name());
	        sendBroadcast(ctmAudioPlayerIntent);
	        
	        SharedPreferences pref;
	        SharedPreferences.Editor editor;
	        
	        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
	        editor = pref.edit(); 
	        
	        selectedTitleString = pref.getString(
					"selected_title", "unknown");
			selectedTitlePartString = pref.getString(
					"selected_title_part", "unknown");
	        
			// The position is read under the key of the file just prepared, nextURL.
			String sKey = "CTMEpisodeIndexFor_"+ getLastBitFromUrl(nextURL);
			int seekPosition = pref.getInt(sKey, 0); 
			seekTo(seekPosition);
			
	    	editor.putString(LOADED_URL, nextURL);
	    	editor.putString(LOADED_TITLE, selectedTitleString);
	    	editor.putString(LOADED_PART, selectedTitlePartString);
			editor.commit();
			loadedURL = nextURL;
			
	}
	

	/**
	 * Builds an ongoing notification that reopens MainActivity with fragment_name "B", then runs
	 * the service in the foreground. It reads selectedTitleString and selectedTitlePartString,
	 * which sendBufferingCompleteBroadcast sets, so preparation must have completed first.
	 */
	private void initNotification() {


		int icon = R.drawable.ic_ctm;
		CharSequence tickerText = "Caravan To Midnight";
		Context context = getApplicationContext();

		// Define the Notification's expanded message and Intent:

		CharSequence contentTitle = "CTM Audio";
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.putExtra("fragment_name", "B");

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Shortens the title to the text before the first dash, or to its first 10 characters when
		// there is none: "Show 12-Guest" with part "A" gives "Show 12 Full Episode", while part
		// "2" gives "Show 12 Part: 2".
		int dashLoc = selectedTitleString.indexOf('-');
		
		if (dashLoc == -1)
			dashLoc = Math.min(10, selectedTitleString.length());

		String partString;
		
		if (selectedTitlePartString.equals("A"))
			partString = "Full Episode";
		else
		    partString = "Part: " + selectedTitlePartString;
		String abrTitle = selectedTitleString.substring(0, dashLoc) + " " + partString;
			
		notification =  new Notification.Builder(getApplicationContext()) 
										.setSmallIcon(icon) 
										.setTicker(tickerText) 
										.setOngoing(true) 
										.setContentIntent(contentIntent)
										.setContentText(abrTitle)
										.setContentTitle(contentTitle)
										.setAutoCancel(false)
										.build();
		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, notification);
		startForeground(NOTIFICATION_ID, notification);
	}
	
	/**
	 * When the app's task is swiped away, saves the position, drops the foreground notification
	 * and clears loadedURL, so the next start command treats any file as new.
	 */
	public void onTaskRemoved(Intent rootIntent) {
		
		
        int pos = mediaPlayer.getCurrentPosition();
        SharedPreferences pref;
        SharedPreferences.Editor editor;
            
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = pref.edit(); 
        
    	String sKey = "CTMEpisodeIndexFor_"+ getLastBitFromUrl(loadedURL);
    	editor.putInt(sKey, pos);
    	editor.commit();
		stopForeground(true);	
	
		loadedURL = "";
		mediaPlayer.stop();
		mediaPlayer.reset();
		
		
		super.onTaskRemoved(rootIntent);
		
	}

    public void clearNotification() 
    {
        if (mNotificationManager != null) 
            mNotificationManager.cancel(NOTIFICATION_ID);
    }
    
    
	@Override
	public void onDestroy() {
		
		
		
	   if (!mediaPlayer.isPlaying() && mNotificationManager != null) 
           mNotificationManager.cancel(NOTIFICATION_ID);
	    
       unregisterReceiver(ctmBroadcastReceiver);
       telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
       // A released player cannot be used again; a new service instance creates another in
       // onCreate.
       mediaPlayer.release();
       super.onDestroy();
    }


	/**
	 * Starts from the current position without restoring a saved one; startCTMPlayer below
	 * restores it first.
	 */
	@Override
	public void start() {
		mediaPlayer.start();
		initNotification();
	}

	/**
	 * Seeks to the position saved for loadedURL (0 if none), starts playback and shows the
	 * foreground notification.
	 */
	public void startCTMPlayer ()
	{

		SharedPreferences pref;
		pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		String sKey = "CTMEpisodeIndexFor_"+ getLastBitFromUrl(loadedURL);
		int pos = pref.getInt(sKey, 0);
		seekTo(pos);
		mediaPlayer.start();
		initNotification();
	}

	/**
	 * Pausing saves the position, so a later startCTMPlayer or a new preparation of this file
	 * resumes here.
	 */
	public void pause() {
		mediaPlayer.pause();
		
        SharedPreferences pref;
        SharedPreferences.Editor editor;
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = pref.edit(); 
        String sKey = "CTMEpisodeIndexFor_"+ getLastBitFromUrl(loadedURL);
        int pos = mediaPlayer.getCurrentPosition();
        editor.putInt(sKey,  pos);
        editor.commit();
		

	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}

	/**
	 * Moves forward by the "skipvalue" preference, 500 ms when unset; with skipvalue 10000 at
	 * position 5000, it seeks to 15000.
	 */
	public void skipAhead()
	{
        SharedPreferences pref;
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);  
        int skipAmount = pref.getInt("skipvalue", 500);
		mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + skipAmount);
		
	}
	/**
	 * Moves back by the same amount without going below zero: with the default 500, position 2000
	 * goes to 1500 and position 300 goes to 0.
	 */
	public void skipBack()
	{
        SharedPreferences pref;
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);  
        int skipAmount = pref.getInt("skipvalue", 500);
        if( mediaPlayer.getCurrentPosition() > skipAmount)
        {
        	mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - skipAmount);
    
        }
        else
        {
        	mediaPlayer.seekTo(0); // set to the beginning of playback
        }
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	/**
	 * Always reports 0, since onBufferingUpdate does not record progress.
	 */
	public int getBufferPercentage() {
		return 0;
	}

	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	/**
	 * Toggles between pause and play without saving the position, unlike pause().
	 */
	public void pauseplay() 
    {
    
        if (mediaPlayer.isPlaying()) 
     	   mediaPlayer.pause();
        else
     	   mediaPlayer.start();
    }

	
}
