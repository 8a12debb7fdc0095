/*
 * Hosts the app's navigation drawer and swaps page fragments into the mainContent container. A
 * drawer pick or a notification intent goes through changePage, which closes any open detail view,
 * creates the chosen fragment on first use, reuses it afterwards and sets the title. Drawer open
 * and close are broadcast under MENU_STATE_CHANGE. onCreate adds a single TaskFragment by tag and
 * records the start time. If more than a week has passed since the previous start, it clears the
 * "CTM_ValidUser" flag that LoginLogout reads. Back presses first step back inside open detail
 * views, then need two presses to leave.
 */
package com.peltatia.ctm;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Acts as the drawer list's click listener and as the callback target for TaskFragment and
 * VideoDetailsView.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener,TaskFragment.TaskCallbacks, VideoDetailsView.OnFragmentInteractionListener {
    private String[] menuItems;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerListener;
    private ListView listView;

    private Fragment welcomeFragment;
    private NewsFiles newsFilesFragment;
    private AudioFiles audioFilesFragment;
    private VideoFiles videoFilesFragment;
    private Fragment bluetoothFragment;
    private Fragment storeFragment;
    private Fragment privacyFragment;
    private Fragment contactUsFragment;
    private LoginLogout loginLogoutFragment;

    /**
     * Broadcast action; its "state" extra is "OPENED" or "CLOSED".
     */
    public static final String MENU_STATE_CHANGE = "com.peltatia.ctm.mainactivity.menustatechange";
    /**
     * Position of the last selected menu item; it is written to the saved state as "MenuPosition"
     * and read back in onCreate.
     */
    private int iCurrentPageIndex = 0;
    /**
     * Set by a first back press that had nothing to close; any navigation resets it, so exiting
     * needs two back presses in a row.
     */
    private boolean bSecondTimeBackButtonPressed = false;


    // fragment object
    private TaskFragment mTaskFragment;
    // fragment tag to check if exists
    private static final String TAG_TASK_FRAGMENT = "task_fragment";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("CTM_DEBUG","MainActivity onCreate");
        super.onCreate(savedInstanceState);

        // Portrait is requested only on a fresh start; on recreation the saved page index is read
        // instead.
        if( savedInstanceState == null){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else{
            iCurrentPageIndex = savedInstanceState.getInt("MenuPosition");
        }
        Log.v("CTM_DEBUG","Current Page Index is ["+iCurrentPageIndex+"]");
        setContentView(R.layout.activity_main);
        final ImageView icon = (ImageView) findViewById(android.R.id.home);
        icon.setPadding(20, 0, 0, 0);



        menuItems = getResources().getStringArray(R.array.menuItems);
        listView = (ListView) findViewById(R.id.drawerList);
        listView.setOnItemClickListener(this);
        // Subclassed only to paint each row's text white.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menuItems){
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView)view.findViewById(android.R.id.text1);
                text1.setTextColor(Color.WHITE);

                return view;
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Besides toggling the drawer, opening it broadcasts the new state and hides any open soft
        // keyboard.
        drawerListener = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close){
            @Override
            public void onDrawerOpened(View drawerView){
                Log.v("CTM_DEBUG", "onDrawerOpened");
                Intent ctmAudioPlayerIntent = new Intent(MENU_STATE_CHANGE);
                ctmAudioPlayerIntent.putExtra("state", "OPENED");
                sendBroadcast(ctmAudioPlayerIntent);

                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                View focusedView = MainActivity.this.getWindow().getCurrentFocus();
                if (focusedView != null) {
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                // super is called so the toggle still updates the drawer indicator.
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView){
                Intent ctmAudioPlayerIntent = new Intent(MENU_STATE_CHANGE);
                ctmAudioPlayerIntent.putExtra("state", "CLOSED");
                sendBroadcast(ctmAudioPlayerIntent);

                super.onDrawerClosed(drawerView);
            }

        };

        // Registers the toggle so it receives drawer open and close events.
        drawerLayout.setDrawerListener(drawerListener);

        // Makes the app icon clickable; those clicks reach the toggle through
        // onOptionsItemSelected.
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fr = getFragmentManager();


        // The retained TaskFragment survives recreation, so it is looked up by tag first to avoid
        // adding a second copy.
        mTaskFragment = (TaskFragment) fr.findFragmentByTag(TAG_TASK_FRAGMENT);



        // Only add the task fragment if it is not already there
        if (mTaskFragment == null) {
            mTaskFragment = new TaskFragment();
            fr.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }



        // The welcome page is added only on a fresh start; after recreation the FragmentManager
        // restores whichever fragment was showing.
        if( savedInstanceState == null ) {

            welcomeFragment = new CTMWelcome();
            fr.beginTransaction().replace(R.id.mainContent, welcomeFragment).commit();

        }

        /***************************************************************************
         *
         *   Here is the code to check valid user login.
         *   If it is greater than one week ago, make this false.
         *
         */


        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);


        String versionName = "";

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



        // A missing timestamp defaults to 0 (the epoch), so on the first start the difference
        // exceeds a week and the flag is cleared.
        Date prevDate = new Date(settings.getLong("CTM_LastOn_Time", 0L));
        Date date = new Date();

        // Milliseconds become seconds and are compared with 604800 seconds in a week. For example,
        // a start eight days after the previous one gives 691200, which is above the limit, so the
        // login flag is cleared. Because the timestamp is rewritten on every start, the week
        // counts from the previous start, not from the login.
        long TimeDiff = date.getTime() - prevDate.getTime();
        TimeDiff = TimeDiff/1000;
        long seconds_in_a_week = 60*60*24*7;


        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("CTM_LastOn_Time",date.getTime());
        if( TimeDiff > seconds_in_a_week){
            editor.putBoolean("CTM_ValidUser",false);
        }
        editor.commit();

        // Read after the commit, so it reflects any reset just made.
        Boolean validUser = settings.getBoolean("CTM_ValidUser", false);


        Log.v("CTM_DEBUG ", "CTM as Started.  Version: "+versionName+" Login State is: "+validUser.toString()+ " Last on: "+TimeDiff+" seconds ago");


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Run after the state is restored so the drawer indicator matches whether the drawer is
        // open.
        drawerListener.syncState();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true still lets the options menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any action-bar tap resets the two-press exit sequence.
        bSecondTimeBackButtonPressed = false;
        drawerLayout.bringToFront();

        // The toggle consumes the home-icon tap to open or close the drawer.
        if(drawerListener.onOptionsItemSelected(item)){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Positions follow the order of the menuItems resource array. The list highlight, drawer
     * close, index update and detail-view close happen before the switch for every position, even
     * ones the switch ignores. Each page fragment is created once and reused on later visits.
     */
    public void changePage(int position, boolean bFromNotification){
        selectItem(position);



        bSecondTimeBackButtonPressed = false;
        drawerLayout.closeDrawer(listView);
        iCurrentPageIndex = position;

        FragmentManager fr = getFragmentManager();
        closeAddedFragments();


        switch(position){

            case 0:
                if(welcomeFragment == null) {
                    welcomeFragment = new CTMWelcome();
                }
                setTitleBarTitle(menuItems[position]);
                fr.beginTransaction().replace(R.id.mainContent, welcomeFragment).commit();
                break;
            case 1:
                if(newsFilesFragment == null) {
                    newsFilesFragment = new NewsFiles();
                }
                setTitleBarTitle(menuItems[position]);
                fr.beginTransaction().replace(R.id.mainContent, newsFilesFragment).commit();
                break;
            case 2:
                if(audioFilesFragment == null) {
                    audioFilesFragment = new AudioFiles();
                }
                setTitleBarTitle(menuItems[position]);
                // Tells the audio page whether it was opened from a notification, before it is
                // attached.
                audioFilesFragment.setStartPlayer(bFromNotification);
                fr.beginTransaction().replace(R.id.mainContent, audioFilesFragment).commit();
                break;
            case 3:
                if(videoFilesFragment == null) {
                    videoFilesFragment = new VideoFiles();
                }
                setTitleBarTitle(menuItems[position]);
                fr.beginTransaction().replace(R.id.mainContent, videoFilesFragment).commit();
                break;
            case 4:
                if(storeFragment == null) {
                    storeFragment = new StoreView();
                }
                setTitleBarTitle(menuItems[position]);
                fr.beginTransaction().replace(R.id.mainContent, storeFragment).commit();
                break;
            case 5:
                if(contactUsFragment == null) {
                    contactUsFragment = new ContactUs();
                }
                setTitleBarTitle(menuItems[position]);
                fr.beginTransaction().replace(R.id.mainContent, contactUsFragment).commit();
                break;
            case 6:
                if(privacyFragment == null) {
                    privacyFragment = new PrivacyPolicy();
                }
                setTitleBarTitle(menuItems[position]);
                fr.beginTransaction().replace(R.id.mainContent, privacyFragment).commit();
                break;
            case 7:
                if(loginLogoutFragment == null) {
                    loginLogoutFragment = new LoginLogout();
                }
                setTitleBarTitle(menuItems[position]);
                fr.beginTransaction().replace(R.id.mainContent, loginLogoutFragment).commit();
                break;

            // Opens the preferences activity instead of a fragment, so the title and content stay
            // as they were, although iCurrentPageIndex is still set to 8.
            case 8:
                Intent i = new Intent(this, CTMPreferencesActivity.class);
                startActivity(i);
                break;
            case 9:
                if(bluetoothFragment == null) {
                    bluetoothFragment = new CTMBlueTooth();
                }
                setTitleBarTitle(menuItems[position]);
                fr.beginTransaction().replace(R.id.mainContent, bluetoothFragment).commit();
                break;


            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        changePage(position, false);

    }


    /**
     * Closes the video and news detail views if open and returns true when either was closed;
     * closing video also restores portrait orientation.
     */
    private Boolean closeAddedFragments(){
        Boolean rc = false;
        if(videoFilesFragment != null && videoFilesFragment.videoDetailFragment != null){
            videoFilesFragment.closeDetails();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            rc = true;
            bSecondTimeBackButtonPressed = false;
        }
        if(newsFilesFragment != null && newsFilesFragment.newsDetailFragment != null){
            newsFilesFragment.closeDetails();

            rc = true;
            bSecondTimeBackButtonPressed = false;
        }

        return rc;
    }


    /**
     * An open video or news detail view first steps back in its web view. Only when neither is
     * open does the press count toward exiting: the first shows a toast and the second finishes.
     */
    @Override
    public void onBackPressed(){
        Boolean rc = false;
        if(videoFilesFragment != null && videoFilesFragment.videoDetailFragment != null){
            videoFilesFragment.goBackWebview();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            rc = true;
            bSecondTimeBackButtonPressed = false;
        }
        if(newsFilesFragment != null && newsFilesFragment.newsDetailFragment != null){
            newsFilesFragment.goBackWebview();

            rc = true;
            bSecondTimeBackButtonPressed = false;
        }
        if(rc == false){
            if(bSecondTimeBackButtonPressed == true) {
                // The default handling finishes the activity.
                super.onBackPressed();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else{
                bSecondTimeBackButtonPressed = true;
                Toast toast= Toast.makeText(this, "Please press again to exit CTM.", Toast.LENGTH_SHORT);
                toast.show();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // The toggle must be told about configuration changes so that its indicator is redrawn
        // correctly.
        drawerListener.onConfigurationChanged(newConfig);
    }

    /**
     * The TaskFragment callbacks are implemented but do nothing here.
     */
    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate(int percent) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onPostExecute() {

    }

    /**
     * Lets a child fragment show or hide the drawer indicator, for example while a detail view is
     * open.
     */
    @Override
    public void showDrawerToggle(boolean showDrawerIndicator){
        drawerListener.setDrawerIndicatorEnabled(showDrawerIndicator);
    }

    /*
     * Saves the current menu position so it survives
     * orientation changes
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Written before super so it is part of the saved bundle.
        savedInstanceState.putInt("MenuPosition", iCurrentPageIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Log.v("CTM_DEBUG","MainActivity onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }


    public void setTitleBarTitle(String string){
        getActionBar().setTitle(string);
    }

    private void selectItem(int position){
        // Highlights the chosen row in the drawer list.
        listView.setItemChecked(position, true);
    }
    /**
     * Returns true whenever the system reports an active network; its connected state is not
     * checked.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }


    @Override
    protected void onResume() {
        Log.v("CTM_DEBUG","MainActivity onResume");

        // The extra is removed so later resumes of the same intent don't jump to the page again.
        String strExtra = getIntent().getStringExtra("fragment_name");
        getIntent().removeExtra("fragment_name");


        super.onResume();
        // Any non-null value opens the audio page with bFromNotification set. The change is posted
        // to the main looper, so it runs after onResume has finished.
        if(strExtra != null){
            Log.v("CTM_DEBUG", "GOT IT An EXTRA["+strExtra+"]");

            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post( new Runnable() {
                public void run(){
                    changePage(2, true);

                }
            });
        }

    }
}
