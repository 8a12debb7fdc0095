/*
 * Fragment that shows the selected episode and drives playback through a bound CTMPlayService.
 * onCreateView binds to the service. onResume registers two broadcast receivers, reads title, part
 * and date from the "pref" shared preferences, starts the service with playNowURL and builds a new
 * controller; onPause unregisters the receivers and unbinds. Status broadcasts from the service
 * show or dismiss a buffering dialog, show an error dialog, or attach the controller to the
 * service, while a menu broadcast hides or shows it. bHideMediaController is shared with the inner
 * controller, whose hide() does nothing unless that flag is set.
 */
package com.peltatia.ctm;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

public class CTMAudioPlayer extends Fragment implements View.OnClickListener {

	private TextView dateText;
	private TextView titleText;
	private TextView partText;
	
	private LinearLayout playerView;
	
	/**
	 * Created on a STARTED status and dismissed on COMPLETE, ALREADYPLAYING or ERROR.
	 */
	private ProgressDialog pd = null;
	
	/**
	 * Sent to the service as the "loadThisURL" extra in onResume, so it must be assigned before
	 * the fragment resumes.
	 */
	public String playNowURL;

	
	public Boolean bSeeking = false;
	private Boolean bScrubbing = false;
	private Boolean bInitialized = false;
	
	private String nowPlayingTitle;
	private String nowPlayingDate;
	private String nowPlayingPart;
		
	Intent serviceIntent;
	/**
	 * mServer is set in onServiceConnected and cleared on disconnect; mBounded records whether
	 * unbindService still has to be called.
	 */
	CTMPlayService mServer;
	private boolean mBounded;
	
	/**
	 * One flag guards registering and unregistering both receivers, so each is registered at most
	 * once, and unbinding is tied to the same flag.
	 */
	private boolean mBufferingBroadcastIsRegistered;
	
	/**
	 * true lets myMediaController.hide() through; false turns its hide() into a no-op.
	 */
	private boolean bHideMediaController = false;
	
	private MediaController mMediaController;
	
	private int songEnded;

	/**
	 * BIND_AUTO_CREATE creates the service if needed; binding is asynchronous, so mServer stays
	 * null until onServiceConnected runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.audioplayer, container, false);
		
		serviceIntent = new Intent();
		serviceIntent.setClass(getActivity(), CTMPlayService.class);
		getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		
		titleText = (TextView) rootView.findViewById(R.id.title_text);
		partText = (TextView) rootView.findViewById(R.id.part_text);
		dateText = (TextView) rootView.findViewById(R.id.date_text);
		playerView = (LinearLayout) rootView.findViewById(R.id.playerView);
		
		// Marks the view as ready
		bInitialized = true;
		
		
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		
    	// The flag is set first so that the overridden hide() actually hides instead of ignoring
    	// the call.
    	bHideMediaController = true;
    	if (mMediaController!= null) {
    		mMediaController.hide();
    	}
    	// Unbinding sits inside this check, so the service is only unbound when the receivers were
    	// registered.
    	if (mBufferingBroadcastIsRegistered) {
    		getActivity().unregisterReceiver(broadcastBufferReceiver);
    		getActivity().unregisterReceiver(broadcastMenuReceiver);
    		if(mBounded) {
    			getActivity().unbindService(mConnection);
    			mBounded = false;
    		}
    		mBufferingBroadcastIsRegistered = false;
    	}
		super.onPause();
	}


	@Override
	public void onResume() {	
		//Handles changing of the name on the top of the view
		getActivity().getActionBar().setTitle("Audio Player");
		
		if (!mBufferingBroadcastIsRegistered) {
			getActivity().registerReceiver(broadcastBufferReceiver, new IntentFilter(
					CTMPlayService.BROADCAST_FROM_CTMPLAYSERVICE));
			getActivity().registerReceiver(broadcastMenuReceiver, new IntentFilter(
					MainActivity.MENU_STATE_CHANGE));
			mBufferingBroadcastIsRegistered = true;
		}
		
		// Title defaults to "Buffering"; part and date default to an empty string.
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"pref", Context.MODE_PRIVATE);
		nowPlayingTitle = prefs.getString(
				"selected_title", "Buffering");
		nowPlayingPart = prefs.getString(
				"selected_title_part","");
		nowPlayingDate = prefs.getString(
				"selected_date","");
		
		String partString;

		titleText.setText(nowPlayingTitle);
		
		// Part "A" shows as "Full Episode"; any other value, such as "2", becomes "Part 2", and an
		// empty part gives "Part ".
		if (nowPlayingPart.equals("A")) {
			partString = "Full Episode";
		}
		else {
			partString = "Part " + nowPlayingPart;
		}
		partText.setText(partString);
		dateText.setText(nowPlayingDate);
		// A start request with the URL goes to the service on every resume, not only the first.
		playAudio(playNowURL);
		// A fresh controller replaces the old one each resume; it is only anchored and connected
		// to the service once a COMPLETE or ALREADYPLAYING status arrives.
		mMediaController = new myMediaController(getActivity());
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * startService hands the intent with its extra to the service; any exception is printed and
	 * shown as a long toast with the class name and message.
	 */
	private void playAudio(String urlstring)
	{
	serviceIntent.putExtra("loadThisURL", urlstring);
	try
	{
	    getActivity().startService(serviceIntent);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    Toast.makeText(getActivity(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
	}
	}

	
	// BROADCAST RECEIVER TO LISTEN FOR MENU STATE CHANGES FROM THE MAIN ACTIVITY
	private BroadcastReceiver broadcastMenuReceiver = new BroadcastReceiver() {
		 
	    // Hides the media controller while the menu is open
	    @Override
	 public void onReceive(Context context, Intent intent) {
	    	
	    	// A missing "state" extra, or any value other than OPENED or CLOSED, changes nothing.
	    	String stateString = intent.getStringExtra("state");
	    	
	    	Log.v("MENU", "GOT IT");
	    	
	    	if (stateString != null) {
	    		if (stateString.equals("OPENED")) {
	    			if (mMediaController != null) {
	    				// The flag is set before hide() so the override lets it through; CLOSED
	    				// clears it and shows the controls with no timeout.
	    				bHideMediaController = true;
	    				mMediaController.hide();

	    			}
	    			
	    		}
	    		else if (stateString.equals("CLOSED")) {
	    			if (mMediaController != null) {
	    				bHideMediaController = false;
	    				mMediaController.show(0);
	    			}
	    		}
	    	}
	    	
	    }
	};
	
	// BROADCAST RECEIVER TO LISTEN FOR PROGRESS FROM THE PLAY SERVICE
	private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
		 
	    // When the broadcast received
	    // We are sending the broadcast from the service class 
	    @Override
	 public void onReceive(Context context, Intent intent) {
	    	
	    	String bufferValue = intent.getStringExtra("status");
	    	
	    	// valueOf throws when the "status" extra is missing or names no constant of
	    	// CTMPlayerStatus.
	    	CTMPlayService.CTMPlayerStatus status = CTMPlayService.CTMPlayerStatus.valueOf(bufferValue);
	    	
	    	switch(status){
		    	case COMPLETE:
			    	Log.v("CTM Audio", " GOT A BUFFERING COMPLETE !!! ");
					
					// Playback starts on the bound service before the controls are attached.
					mServer.startCTMPlayer();
					
					if (pd != null) {
						pd.dismiss();
					}
					
							if (mMediaController != null) {
								// A controller already on screen is left as it is; otherwise it is
								// anchored to playerView and given the service as its player
								// control.
								if (!mMediaController.isShowing()) {
								mMediaController.setAnchorView(playerView);
								mMediaController.setMediaPlayer(mServer);
								mMediaController.setEnabled(true);
								mMediaController.show(0);
								}
							}
					
			    	break;
			    	
		    	case ENDED:
		    		
		    		Log.v("CTM_END", "SONG ENDED!");
		    		// show(0) keeps the controls on screen after the track ends.
		    		mMediaController.show(0);

		    		break;
		    		
		    	// Does the same attach as COMPLETE but without calling startCTMPlayer.
		    	case ALREADYPLAYING:
			    	
		    		if (pd != null) {
						pd.dismiss();
					}
		    		
		    		if (mMediaController != null) {
						if (!mMediaController.isShowing()) {
							mMediaController.setAnchorView(playerView);
							mMediaController.setMediaPlayer(mServer);
							mMediaController.setEnabled(true);
							mMediaController.show(0);
						}
					}

		    		break;
			    	
		    	case STARTED:
			    	// The dialog stays up until a later COMPLETE, ALREADYPLAYING or ERROR status
			    	// dismisses it.
			    	pd = new ProgressDialog(getActivity());
			    	pd.setTitle("Buffering Audio");
			    	pd.setMessage("Please Wait");
			    	pd.show();
			    	break;
			    	
		    	case ERROR:
		    			
		    			if (pd != null) {
		    				pd.dismiss();
		    			}
		    			
			    		AlertDialog alertDialog = new AlertDialog.Builder(
				      		  	getActivity()).create();
		    			alertDialog.setTitle("Buffering Error");
		    			
		    			TextView tv = new TextView(context);
		    			tv.setText("Server appears to be busy.\nPlease try again later or try downloading the file instead");
		    			tv.setPadding(10, 15, 15, 10);
		    			tv.setGravity(Gravity.CENTER);
		    			alertDialog.setView(tv);
		    	 
		    			// Pressing OK runs goBack, which pops this fragment off the back stack.
		    			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int id) {
		    					goBack();
		    				}
		    			});

		    			// Showing Alert Message
		    			alertDialog.show();
		    			break;
		    	
		    	default:
		    		break;
	    	}
	    }
	};

	ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
		  mBounded = false;
		  mServer = null;
		  }

		public void onServiceConnected(ComponentName name, IBinder service) {
		  mBounded = true;
		  // The binder is cast to CTMPlayService.LocalBinder to reach the service instance
		  // directly.
		  CTMPlayService.LocalBinder mLocalBinder = (CTMPlayService.LocalBinder)service;
		  mServer = mLocalBinder.getServerInstance();
		  }
		};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onClick(View arg0) {
		

	}
	
	public class myMediaController extends MediaController implements View.OnClickListener  {

		public myMediaController(Context c, View inView) {
			super(c);
			super.setAnchorView(inView);
		}

		public myMediaController(Context c) {
			super(c);
		}
		
		// Only hides when explicitly allowed
		public void hide() {
			// hide calls that arrive while the flag is false do nothing, so the controls stay on
			// screen.
			if (!bHideMediaController) {
				
			}
			else {
				super.hide();
			}
			
		}
		
		// Always shows without a timeout
		public void show(int timeout) {
			// The timeout argument is ignored; 0 keeps the controls up until hide() is allowed
			// through.
			super.show(0);
		}
		@Override
		public void onClick(View v) {
			
			Log.v("CTM", "CLICK");
			
		}
		  @Override
		  public boolean dispatchKeyEvent(KeyEvent event) {      
			    // Only key-up events are acted on; key-down events return false without reaching
			    // the superclass.
			    boolean handled = false;

			    if (event.getAction() == KeyEvent.ACTION_UP) {
				      
			    	   // Play, pause and play/pause all call pauseplay, so any of them switches
			    	   // between playing and paused.
			    	   if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			    		   Log.v("CTM", "MEDIA PAUSE");
			    		   handled = true;
			    		   mServer.pauseplay();
			    	   }
			    	   else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
			    		   Log.v("CTM", "MEDIA PLAY");
			    		   handled = true;
			    		   mServer.pauseplay();
			    	   }
			    	   else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			    		   Log.v("CTM", "MEDIA PLAY / PAUSE");
			    		   handled = true;
			    		   mServer.pauseplay();
			    	   }
			    	   else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			    		   Log.v("CTM", "MEDIA VOLUME DOWN");
			    		    return super.dispatchKeyEvent(event);
			    	   }
			    	   else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			    		   Log.v("CTM", "MEDIA VOLUME UP");
			    		   return super.dispatchKeyEvent(event);
			    	   }
			    	   else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE) {
			    		   Log.v("CTM", "MEDIA VOLUME DOWN");
			    		   return super.dispatchKeyEvent(event);
			    	   }
			    	   else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
			    		   mServer.skipAhead();
			    		   Log.v("CTM", "MEDIA SKIP AHEAD");
			    		   handled = true;
			    	   }
			    	   else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
			    		   mServer.skipBack();
			    		   Log.v("CTM", "MEDIA SKIP BACK");
			    		   handled = true;
			    	   }
			    	   else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			    		   Log.v("CTM", "BACK KEY");
			    		   handled = true;
			    		   goBack();
			    	   }
			    	   	    	   
			    }

			    return handled;
		  }



		  @Override
		  public boolean onTouchEvent(MotionEvent event) {
			    return super.onTouchEvent(event);
		  }
	}
	
	/**
	 * Sets the hide flag so the controls really close, then pops the back stack only when the
	 * fragment has a manager.
	 */
	public void goBack() {
		FragmentManager fm = getFragmentManager();
		
		bHideMediaController = true;
    	if (mMediaController!= null) {
    		mMediaController.hide();
    	}
		
    	if (fm != null) {
			fm.popBackStack();
		}
	}
}
