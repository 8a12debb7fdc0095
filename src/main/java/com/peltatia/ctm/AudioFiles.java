/*
 * Lists audio episodes in two modes chosen by radio buttons: downloaded files kept in the app's
 * private files directory, and online titles fetched from a web host and cached in a local
 * database. An online refresh runs on a background thread that first loads the map from server
 * name to base URL and then the episode listing, rewrites the database tables, and posts back
 * through the main-looper handler so the lists are reloaded from the database and the progress
 * dialog is dismissed. Tapping an online row reveals one button per part; a part button fills the
 * shared selected* fields and opens a context menu to stream or download, while a tap on a local
 * row opens one to play or delete. Playing hands a URL or filename to a player fragment,
 * downloading runs an AsyncTask that writes into the files directory and rebuilds the local table,
 * and the bound play service is queried when a file that may be playing is deleted.
 */
package com.peltatia.ctm;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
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

public class AudioFiles extends ListFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeLayout;
    private DownloadManager downloadManager;
    private long myDownloadReference;
    /**
     * The selected* fields carry one chosen episode from the tap that picks it (a local row or an
     * online part button) to the context-menu handler and the download task; selectedServer is
     * empty for a local file, which makes play use the filename as it is.
     */
    private String selectedTitle;
    private String selectedPart;
    private String selectedFilename;
    private String selectedServer;
    private String selectedDate;
    /**
     * A new DownloadAudioFileTask is created for each download because an AsyncTask instance can
     * be executed only once.
     */
    private DownloadAudioFileTask task;
    /**
     * Progress dialog for a title refresh; created in refreshTitles and dismissed by whichever
     * posted Runnable ends that refresh, on success or on failure.
     */
    private ProgressDialog pd = null;
    /**
     * Backing list of ctmAudioAdapterLocal; it is cleared and refilled in place so the adapter
     * keeps pointing at the same object.
     */
    private ArrayList<CTMLocalAudioDataObject> arrayOfCTMLocalData;
    /**
     * Backing list of ctmAudioAdapter, refilled from the database cache by
     * loadCachedServerEntries.
     */
    private ArrayList<CTMServerAudioDataObject> arrayOfCTMOnlineData;
    /**
     * Holds the matches for the current search while bFilteredList is true; the online adapter
     * then counts and draws from this list, so row positions index into it.
     */
    private ArrayList<CTMServerAudioDataObject> arrayOfCTMOnlineDataFiltered;
    private boolean bFilteredList = false;
    /**
     * Maps the server name carried by each online episode to a base URL that is put in front of
     * the episode filename.
     */
    private HashMap<String, String> arrayOfServers;
    private CTMAudioAdapter ctmAudioAdapter;
    private CTMAudioAdapterForLocalFiles ctmAudioAdapterLocal;
    private SearchView searchView;
    private Boolean bInitialized = false;
    /**
     * True while the local list is shown; onStart, onResume, onRefresh and onCreateOptionsMenu
     * read it to restore or adapt to the current mode.
     */
    private Boolean bLocalRBSet = true;
    private Thread getAudioFilesFromHostThread = null;
    private RadioButton localRB;
    private RadioButton onlineRB;
    private MenuItem refreshMenuItem;
    private MenuItem playingNowMenuItem;
    /**
     * Position of the online row whose part buttons are shown, or -1 for none; while a search is
     * active the position refers to the filtered list.
     */
    private Integer selectedRow = -1;
    /**
     * Index of the part button last tapped, used to pick both the part character and the filename.
     */
    private int selectedPartIndex = -1;
    private boolean bSelectedFileIsPlaying = false;
    /**
     * Last query text seen, compared with each new text to decide whether the expanded row must be
     * reset.
     */
    private CharSequence oldSearchString = "";
    /**
     * Handler on the main looper, created in onCreate, through which the background refresh code
     * posts all of its UI work.
     */
    public Handler mHandler;
    /**
     * Set by a part button just before it opens the context menu and reset there, so only that
     * path adds the stream and download items for the online list.
     */
    public boolean bShowContext = false;
    CTMAudioPlayer audioPlayer;
    CTMPlayService mServer;
    Intent serviceIntent;
    boolean mBounded;
    /**
     * Request from outside this fragment to open the player; consumed once in onCreateOptionsMenu.
     */
    private boolean bStartPlayer = false;

    public boolean isbStartPlayer() {
        return bStartPlayer;
    }

    public void setStartPlayer(boolean bStartPlayer) {
        this.bStartPlayer = bStartPlayer;
    }

    /**
     * Tracks the binding to CTMPlayService; mServer is the service instance handed out by its
     * LocalBinder and is set back to null on disconnection.
     */
    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            mServer = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            CTMPlayService.LocalBinder mLocalBinder = (CTMPlayService.LocalBinder) service;
            mServer = mLocalBinder.getServerInstance();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.audio_files, container, false);

        localRB = (RadioButton) root.findViewById(R.id.localFilesRadioButton);
        onlineRB = (RadioButton) root.findViewById(R.id.onlineFilesRadioButton);

        // Switching to local mode hides the search field and the refresh item and swaps in the
        // local adapter; the local list is already loaded, so nothing is read again here.
        localRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setVisibility(View.GONE);
                setListAdapter(ctmAudioAdapterLocal);
                ctmAudioAdapterLocal.notifyDataSetChanged();
                bLocalRBSet = true;
                if (refreshMenuItem != null)
                    refreshMenuItem.setVisible(false);
                if (arrayOfCTMLocalData.size() == 0) {
                    Toast.makeText(getActivity(),
                            "No downloaded files exist", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        onlineRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the online choice is undone by replaying a click on the local
                // button.
                if (!MainActivity.isNetworkAvailable(getActivity())) {
                    Toast.makeText(
                            getActivity(),
                            "Internet Connection not Detected.  Please try again later.",
                            Toast.LENGTH_SHORT).show();
                    localRB.performClick();
                } else {
                    searchView.setVisibility(View.VISIBLE);
                    refreshMenuItem.setVisible(true);

                    // When it returns false, checkIfUserIsLoggedIn has already switched the list
                    // back to local mode itself.
                    if (checkIfUserIsLoggedIn()) {
                        setListAdapter(ctmAudioAdapter);
                        ctmAudioAdapter.notifyDataSetChanged();

                        // The host is contacted only when a refresh is flagged (default true,
                        // cleared after a successful listing download) or when the title cache or
                        // the server map is empty; otherwise the database cache read in
                        // onCreateView is shown.
                        Boolean bForceRefreshFromHost = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("CTM_ForceAudioRefreshFromHost", true);
                        if (bForceRefreshFromHost || (arrayOfCTMOnlineData.size() == 0) || (arrayOfServers.size() == 0)) {
                            refreshTitles();
                        }

                        bLocalRBSet = false;
                    } else {
                        localRB.performClick();
                    }
                }
            }
        });

        // The lists are created before the adapters so each adapter wraps the same list objects
        // that later loads clear and refill.
        arrayOfServers = new HashMap<String, String>();
        arrayOfCTMOnlineData = new ArrayList<CTMServerAudioDataObject>();
        arrayOfCTMLocalData = new ArrayList<CTMLocalAudioDataObject>();
        arrayOfCTMOnlineDataFiltered = new ArrayList<CTMServerAudioDataObject>();

        ctmAudioAdapter = new CTMAudioAdapter(getActivity(), arrayOfCTMOnlineData);
        ctmAudioAdapterLocal = new CTMAudioAdapterForLocalFiles(getActivity(), arrayOfCTMLocalData);

        // Local mode is the starting mode; both caches are read from the database now so either
        // mode can show data without a network round trip.
        setListAdapter(ctmAudioAdapterLocal);
        loadLocalFilesEntries();
        loadCachedServerEntries();

        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.audio_swipe_container);

        swipeLayout.setOnRefreshListener(this);

        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        searchView = (SearchView) root.findViewById(R.id.searchView);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Any change of text resets the expanded row, since filtering shifts positions and
                // the old index would point at another episode.
                if (!oldSearchString.equals(s)) {
                    selectedRow = -1;
                }
                oldSearchString = s;
                // Filtering starts at three characters: "ab" clears the filter and shows the full
                // list, while "abc" builds the filtered list.
                if (s.length() > 2) {
                    buildFilteredOnlineArray(s);
                    ctmAudioAdapter.notifyDataSetChanged();
                    bFilteredList = true;
                } else {
                    arrayOfCTMOnlineDataFiltered.clear();
                    ctmAudioAdapter.notifyDataSetChanged();
                    bFilteredList = false;
                }
                return false;
            }
        });

        bInitialized = true;

        serviceIntent = new Intent();
        serviceIntent.setClass(getActivity(), CTMPlayService.class);
        // BIND_AUTO_CREATE creates the play service if needed; mServer becomes usable only after
        // onServiceConnected runs, and onPause releases this binding.
        getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

        return root;
    }

    /**
     * Rebuilds the filtered list with every online episode whose title or date contains the query,
     * ignoring case; the query "ep 1" matches a title "Show EP 1". An episode matching in both
     * fields is still added only once, because the two tests only set one flag.
     */
    private void buildFilteredOnlineArray(String s) {
        arrayOfCTMOnlineDataFiltered.clear();
        for (CTMServerAudioDataObject obj : arrayOfCTMOnlineData) {
            Boolean bAddToList = false;
            if (obj.title.toLowerCase().contains(s.toLowerCase())) {
                bAddToList = true;
            }
            if (obj.date.toLowerCase().contains(s.toLowerCase())) {
                bAddToList = true;
            }
            if (bAddToList) {
                arrayOfCTMOnlineDataFiltered.add(obj);
            }
        }

    }

    /**
     * Replays the click of the remembered mode so the adapter, search field and refresh item match
     * it again when the fragment comes back into view.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!bInitialized) {
            localRB.performClick();
        } else if (bLocalRBSet) {
            localRB.performClick();
            localRB.setSelected(true);
        } else {
            onlineRB.performClick();
            onlineRB.setSelected(true);
        }

        // Both receivers registered here are unregistered in onStop, so registration follows the
        // started lifetime of the fragment.
        getActivity().registerReceiver(downloadCompleteReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        getActivity().registerReceiver(notificationBarActionReceiver, new IntentFilter(
                DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Returns true only when a network is available and the stored CTM_ValidUser flag is true. In
     * every other case it switches the list back to local mode by clicking its button, and when
     * only the flag is missing it also shows a login-required dialog.
     */
    private Boolean checkIfUserIsLoggedIn() {
        Boolean validUser = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("CTM_ValidUser", false);
        Boolean b = false;
        if (!MainActivity.isNetworkAvailable(getActivity())) {
            localRB.performClick();
        } else if (validUser) {
            b = true;
        } else {
            localRB.performClick();
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle("Member Subscription Needed");
            alertDialog.setMessage("Please Login to access this section");
            alertDialog.setIcon(R.drawable.ic_ctm);
            alertDialog.show();
        }
        return b;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Registering the list for context menus is what lets showContextMenuForChild, called from
        // row taps and part buttons, reach onCreateContextMenu.
        ListView lv = getListView();
        registerForContextMenu(lv);
    }

    /**
     * Starts a host refresh: shows the progress dialog, drops any active search so the refreshed
     * list is shown whole, then runs the server-map and listing downloads on a new thread.
     */
    private void refreshTitles() {
        pd = new ProgressDialog(getActivity());
        pd.setTitle("Loading Audio Titles");
        SpannableString ss2 = new SpannableString("Please Wait");
        ss2.setSpan(new RelativeSizeSpan(1f), 0, ss2.length(), 0);
        pd.setMessage(ss2);

        arrayOfCTMOnlineDataFiltered.clear();
        bFilteredList = false;
        searchView.setQuery("", false); //clear search

        pd.show();
        // The two network calls run in this order on the same thread, so the server map is stored
        // before the listing is loaded; a failed server step shows its toast, but the listing step
        // still runs afterwards.
        getAudioFilesFromHostThread = new Thread(new Runnable() {
            public void run() {
                final String url = "http://www.audio-host.example/get_audio_titles.php";
                getServerNamesFromHost();
                getAudioFilesFromHost(url);
            }
        });
        getAudioFilesFromHostThread.start();
    }


    /**
     * Runs on the background thread. Downloads the server list and stores each name and base URL
     * both in arrayOfServers and in the database; on any failure it posts a toast and dismisses
     * the progress dialog on the main thread.
     */
    private void getServerNamesFromHost() {
        InputStream is = null;
        Boolean bDataFound = false;
        String sMessage = "";
        // The map is emptied before the request; after a failure threadedOnlineFileReadComplete
        // refills it from the database.
        arrayOfServers.clear();
        String result = "";

        try {
            HttpGet httpPost = new HttpGet("http://www.audio-host.example/get_media_server_url.php");
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
            // Only reaching this line marks success; each caught exception leaves the flag false
            // and its own message in sMessage.
            bDataFound = true;
        } catch (SocketTimeoutException e) {
            sMessage = "We appear to have an issue getting information from the server.";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            sMessage = "The server returned invalid data.";
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            sMessage = "The server returned invalid data.";
        } catch (IOException e) {
            e.printStackTrace();
            sMessage = "Having trouble contacting the server.";
        }

        if (!bDataFound) {
            // sMessage is reassigned in the catch blocks, so the anonymous class cannot capture
            // it; init copies it into a field and returns the Runnable so it can be posted in one
            // expression.
            mHandler.post(new Runnable() {
                String str;

                public void run() {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    Toast.makeText(
                            getActivity(),
                            str + " Please try and refresh again.",
                            Toast.LENGTH_LONG).show();
                }

                public Runnable init(String pstr) {
                    this.str = pstr;
                    return this;
                }
            }.init(sMessage));
        } else {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "utf-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                result = sb.toString();

                JSONObject jObj = new JSONObject(result);
                // The servers value is read as a string and parsed again as an array; each element
                // must carry servername and url, and a repeated servername keeps the last url in
                // the map.
                JSONArray servers = new JSONArray(jObj.getString("servers"));

                CTMAudioDataDatabaseHandler dbHandler = new CTMAudioDataDatabaseHandler(getActivity());

                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    arrayOfServers.put(server.getString("servername"), server.getString("url"));
                    dbHandler.addServerURLToDB(server.getString("servername"), server.getString("url"));
                }
                dbHandler.close();
                // Returning here skips the failure toast below, which is reached only when reading
                // or parsing threw.
                return;
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            } catch (Exception e) {
                Log.e("Buffer Error",
                        "Error converting result " + e.toString());
            }

            mHandler.post(new Runnable() {
                String str;

                public void run() {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    Toast.makeText(
                            getActivity(),
                            str + " Please try and refresh again.",
                            Toast.LENGTH_LONG).show();
                }

                public Runnable init(String pstr) {
                    this.str = pstr;
                    return this;
                }
            }.init("There was an issue retrieving data from the server."));

        }
    }

    /**
     * Runs the listing download on the calling background thread, then always posts
     * threadedOnlineFileReadComplete, which reloads the lists from the database whether or not the
     * download stored anything new.
     */
    private void getAudioFilesFromHost(String url) {
        AudioFilesLoader afl = new AudioFilesLoader();
        afl.loadLocalOrURL(url);
        mHandler.post(new Runnable() {
            public void run() {
                threadedOnlineFileReadComplete();
            }
        });
    }

    /**
     * Main-thread end of every refresh: reloads titles and servers from the database, records the
     * title count under CTM_AudioCount and closes the progress dialog.
     */
    private void threadedOnlineFileReadComplete() {
        loadCachedServerEntries();
        ctmAudioAdapter.notifyDataSetChanged();
        SharedPreferences preferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("CTM_AudioCount", arrayOfCTMOnlineData.size());
        editor.commit();
        pd.dismiss();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (localRB.isChecked()) {
            // A local row goes straight to its context menu; selectedServer is set empty so play
            // uses the stored filename without any base URL.
            CTMLocalAudioDataObject obj = arrayOfCTMLocalData.get(position);
            selectedFilename = obj.filename;
            selectedTitle = obj.title;
            selectedPart = obj.part;
            selectedDate = obj.date;
            selectedServer = "";
            l.showContextMenuForChild(v);
        } else {
            //This now controls which row is showing
            selectedRow = position;
            // Redrawing the list makes getView show the part buttons on the tapped row and hide
            // them on all others.
            searchView.clearFocus();
            ctmAudioAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (searchView != null)
            searchView.clearFocus();

        // The header uses the title text before its first hyphen: "Show - Episode" with part "2"
        // gives "Show  Part: 2", and a title without a hyphen leaves no prefix.
        if (selectedTitle != null) {
            int i = selectedTitle.indexOf("-");
            if (i < 0) i = 0;
            String s = selectedTitle.substring(0, i);
            if (selectedPart.equals("A")) {
                menu.setHeaderTitle(s + " Full Episode");
            } else {
                menu.setHeaderTitle(s + " Part: " + selectedPart);
            }
        }

        // Item ids are shared by both modes: 1 is play or stream, 2 is delete or download, and 3
        // is cancel, which has no case in onContextItemSelected and only closes the menu.
        if (localRB.isChecked()) {
            menu.add(0, 1, 0, "play");
            menu.add(0, 2, 0, "delete");
            menu.add(0, 3, 0, "cancel");
        } else {
            if (bShowContext) {
                menu.add(0, 1, 0, "stream");
                menu.add(0, 2, 0, "download");
                menu.add(0, 3, 0, "cancel");
            }
            // Resetting here means a later long-press on an online row adds no items instead of
            // reusing the last part selection.
            bShowContext = false;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case 1:
                // The whole selection is saved in preferences before the player fragment is
                // opened.
                SharedPreferences preferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("selected_title", selectedTitle);
                editor.putString("selected_title_part", selectedPart);
                editor.putString("selected_file", selectedFilename);
                editor.putString("selected_server", selectedServer);
                editor.putString("selected_date", selectedDate);
                editor.commit();
                audioPlayer = new CTMAudioPlayer();
                String url;
                // An online selection resolves to the server's base URL plus the filename, so base
                // "B/" with "ep1.mp3" gives "B/ep1.mp3"; a local selection passes the bare
                // filename.
                if (selectedServer.length() > 0) {
                    String server = arrayOfServers.get(selectedServer);
                    url = server + selectedFilename;
                } else {
                    url = selectedFilename;
                }
                audioPlayer.playNowURL = url;
                FragmentManager fr = getFragmentManager();
                // Adding the replace to the back stack lets Back return to this list.
                fr.beginTransaction().replace(R.id.mainContent, audioPlayer).addToBackStack(null).commit();
                // The now-playing menu item becomes visible once something has been started.
                playingNowMenuItem.setVisible(true);
                break;
            case 2:
                if (localRB.isChecked()) {
                    String loadedFilename = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("loaded_url", "missing");
                    String strPlaying = "";
                    bSelectedFileIsPlaying = false;
                    // A file counts as playing only when it equals the loaded_url preference and
                    // the bound service reports playback.
                    if (loadedFilename.equals(selectedFilename) && mServer.isPlaying()) {
                        strPlaying = " (NOTE: This file is playing in the background)";
                        bSelectedFileIsPlaying = true;
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle("Delete Local File");
                    alertDialog.setMessage("Are you sure?" + strPlaying);
                    alertDialog.setIcon(R.drawable.ic_ctm);
                    // The row position is captured now because the dialog callback runs later.
                    final int menuIndex = info.position;
                    // The confirm action sits on the negative button labelled Ok, and Cancel on
                    // the positive one.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Deleting the playing file first pauses the service, clears its
                            // notification and empties loaded_url, so onCreateOptionsMenu will
                            // hide the now-playing item afterwards.
                            if (bSelectedFileIsPlaying) {
                                if (mServer.isPlaying()) {
                                    mServer.pauseplay();
                                    mServer.clearNotification();
                                }
                                bSelectedFileIsPlaying = false;
                                playingNowMenuItem.setVisible(false); //make this disappear
                                SharedPreferences preferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("loaded_url", "");
                                editor.commit();
                            }
                            CTMLocalAudioDataObject object = arrayOfCTMLocalData.get(menuIndex);
                            File file = fileInFilesDir(selectedFilename);
                            boolean bDeleted = file != null && file.delete();
                            Toast.makeText(getActivity(), "File Deleted.", Toast.LENGTH_SHORT).show();
                            CTMAudioDataDatabaseHandler db = new CTMAudioDataDatabaseHandler(getActivity());
                            db.deleteLocalAudioDataObjectByNameFromDB(selectedFilename);
                            db.close();

                            //remove it from the arrayOfCTMData
                            for (CTMLocalAudioDataObject obj : arrayOfCTMLocalData) {
                                String str = obj.filename;
                                if (str.equals(selectedFilename)) {
                                    arrayOfCTMLocalData.remove(obj);
                                    // Stopping right after remove avoids advancing the for-each
                                    // iterator over a modified ArrayList, which would throw
                                    // ConcurrentModificationException.
                                    break;
                                }
                            }
                            ctmAudioAdapterLocal.notifyDataSetChanged();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                } else {
                    if (!MainActivity.isNetworkAvailable(getActivity())) {
                        Toast.makeText(getActivity(), "Internet Connection not Detected.  Please try again later.", Toast.LENGTH_SHORT).show();
                    } else {
                        // An existing copy is confirmed before downloading again; openFileOutput
                        // in the task truncates an existing file, so the old copy is overwritten
                        // rather than deleted first.
                        File localFile = fileInFilesDir(selectedFilename);

                        if (localFile != null && localFile.exists()) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle("Episode has already been downloaded.");
                            alertDialog.setMessage("Do you want to delete and download again?");
                            alertDialog.setIcon(R.drawable.ic_ctm);
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Delete", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (bSelectedFileIsPlaying) {
                                        if (mServer.isPlaying()) {
                                            mServer.pauseplay();
                                        }
                                        bSelectedFileIsPlaying = false;
                                        playingNowMenuItem.setVisible(false);
                                    }
                                    startDownloadFile();
                                }
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();
                        } else {
                            startDownloadFile();
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Builds the download URL the same way as streaming, the base URL of selectedServer plus
     * selectedFilename, and starts it on a new task.
     */
    private void startDownloadFile() {
        this.task = new DownloadAudioFileTask();
        String server = arrayOfServers.get(selectedServer);
        String url = server + selectedFilename;
        this.task.execute(url);
    }

    /**
     * Resolves a name inside the app's private files directory and returns null when its canonical
     * path lands outside that directory, for example "../other/file", or when resolving fails;
     * callers treat null as a missing file.
     */
    private File fileInFilesDir(String name) {
        File dir = getActivity().getFilesDir();
        File file = new File(dir, name);
        try {
            // The trailing separator stops a sibling directory whose name merely begins with the
            // files directory name from passing the prefix test.
            String base = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            Log.d("CTM IO Error", "BAD IO Operation");
        }
        return null;
    }

    /**
     * Downloads one URL into the files directory behind a horizontal progress dialog. Cancelling
     * is cooperative: the dialog sets running to false, the read loop closes the input stream, the
     * next read then throws, and the partial file is deleted.
     */
    class DownloadAudioFileTask extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        /**
         * Total size from the response headers, used as the divisor for the percentage.
         */
        private int contentLength = -1;
        private int counter = 0;
        /**
         * volatile because the UI thread writes it and the background read loop reads it.
         */
        private volatile boolean running = true;
        /**
         * Built when the task object is created, on the thread that calls startDownloadFile, using
         * the activity of that moment.
         */
        private final ProgressDialog pdBar = new ProgressDialog(getActivity());

        public Boolean doInBackground(String... parms) {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            boolean successful = false;
            String filename = "";
            try {
                URL url = new URL(parms[0]);
                connection = (HttpURLConnection) url.openConnection();
                contentLength = connection.getContentLength();
                inputStream = connection.getInputStream();
                // The local name is the last path segment of the URL: "B/dir/ep1.mp3" is saved as
                // "ep1.mp3".
                final String[] values = url.toString().split("/");
                filename = values[values.length - 1];
                fileOutputStream = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
                int read = -1;
                byte[] buffer = new byte[1024];
                while ((read = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                    counter += read;
                    // counter is cumulative, so each update carries the total bytes written so
                    // far.
                    publishProgress(counter);
                    // closing the stream makes the next read fail, which ends a cancelled download
                    if (!running) {
                        inputStream.close();
                    }
                }
                successful = true;
            } catch (MalformedURLException e) {
                Log.d("CTM URL Error", "BAD URL");
            } catch (IOException e) {
                Log.d("CTM IO Error", "BAD IO Operation");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Closing and the database update happen only when the input stream was opened; a
                // failed connection skips them.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.d("CTM File Close Error", "BAD IO Operation");
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                            // A failed or cancelled download removes its partial file.
                            if (!successful) {
                                getActivity().deleteFile(filename);
                                return successful;
                            } else { //put the filename in the database
                                CTMAudioDataDatabaseHandler db = new CTMAudioDataDatabaseHandler(getActivity());
                                // The local table is rewritten from scratch: the new episode
                                // first, then every entry currently in the in-memory local list.
                                db.deleteLocalAudioDataTable();
                                db.addLocalAudioDataObjectToDB(new CTMLocalAudioDataObject(selectedTitle, selectedPart, selectedFilename, selectedDate));
                                for (CTMLocalAudioDataObject d : arrayOfCTMLocalData) {
                                    db.addLocalAudioDataObjectToDB(d);
                                }
                                db.close();
                            }
                        } catch (IOException e) {
                            Log.d("CTM File Close Error", "BAD IO Operation");
                        }
                    }
                }
            }
            return successful;
        }

        @Override
        protected void onPreExecute() {
            this.pdBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.pdBar.setProgressNumberFormat(null);
            // The title is cut to at most 10 characters: "Long Episode Title" becomes "Long
            // Episo".
            int maxLen = Math.min(selectedTitle.length(), 10);
            String s = selectedTitle.substring(0, maxLen);
            if (selectedPart.equals("A")) {
                this.pdBar.setTitle("Download of " + s + " Full Episode");
            } else {
                this.pdBar.setTitle("Download of " + s + " Part: " + selectedPart);
            }
            this.pdBar.setMessage("Please wait...");
            // Back presses and outside touches cannot dismiss the dialog, so its Cancel button is
            // the way to stop a download.
            this.pdBar.setCancelable(false);
            this.pdBar.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    running = false;
                    dialog.dismiss();
                }
            });
            this.pdBar.setOnCancelListener(this);
            this.pdBar.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.pdBar.dismiss();
            // running tells a user cancel apart from a failure: true with a true result is
            // complete, true with false is failed, and false is cancelled whatever the result.
            if (running && result) {
                Toast.makeText(getActivity(), "Download Complete", Toast.LENGTH_SHORT).show();
            } else if (running) {
                Toast.makeText(getActivity(), "Download Failed", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Download Cancelled", Toast.LENGTH_SHORT).show();
            }
            // Reloading also deletes files in the directory that no surviving database entry
            // names.
            loadLocalFilesEntries();
            ctmAudioAdapterLocal.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int bytesRead = values[0];
            // The float division avoids integer truncation: 512000 bytes of 2048000 gives 0.25,
            // shown as 25 percent.
            int percent = (int) (((float) bytesRead / contentLength) * 100);
            pdBar.setProgress(percent);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            running = false;
        }
    }

    /**
     * Replaces the online titles and the server map with their database copies. Both collections
     * are cleared and refilled in place, so the adapter and the code reading the map keep the same
     * objects.
     */
    public void loadCachedServerEntries() {
        CTMAudioDataDatabaseHandler dbHandler = new CTMAudioDataDatabaseHandler(
                getActivity());

        arrayOfCTMOnlineData.clear();
        List<CTMServerAudioDataObject> srvObjs = dbHandler
                .getAllAudioDataObjectsFromDB();
        for (CTMServerAudioDataObject srvObj : srvObjs) {
            arrayOfCTMOnlineData.add(srvObj);
        }

        arrayOfServers.clear();
        arrayOfServers.putAll(dbHandler.getServerURLFromDB());

        dbHandler.close();
    }

    /**
     * Rebuilds the local list from the database, keeping only entries whose file exists in the
     * files directory, then deletes every file in that directory that no kept entry names.
     */
    public void loadLocalFilesEntries() {
        arrayOfCTMLocalData.clear();
        CTMAudioDataDatabaseHandler db = new CTMAudioDataDatabaseHandler(getActivity());
        List<CTMLocalAudioDataObject> entries = db.getAllLocalAudioDataObjectsFromDB();
        for (CTMLocalAudioDataObject ctmTE : entries) {
            CTMLocalAudioDataObject datumIn = new CTMLocalAudioDataObject(
                    ctmTE.title, ctmTE.part, ctmTE.filename, ctmTE.date);
            // An entry whose file is gone, or whose name resolves outside the directory, is left
            // out of the list.
            File mediaFile = fileInFilesDir(ctmTE.filename);
            if (mediaFile != null && mediaFile.exists()) {
                arrayOfCTMLocalData.add(datumIn);
            }
        }
        db.close();
        // remove files that are not listed in the database
        File dirFiles = getActivity().getFilesDir();
        String strFiles[] = dirFiles.list();
        for (String strFile : strFiles) {
            boolean bFound = false;
            for (CTMLocalAudioDataObject obj : arrayOfCTMLocalData) {
                if (obj.filename.equals(strFile)) {
                    bFound = true;
                }
            }
            if (!bFound) {
                File file = new File(getActivity().getFilesDir() + "/" + strFile);
                boolean bDeleted = file.delete();
            }
        }
    }

    public interface FragmentCallback {
        public void onTaskDone(String result);
    }

    /**
     * Downloads the episode listing and, when it parses, replaces the database's title table with
     * it and clears the forced-refresh flag. Each failure posts a toast and dismisses the progress
     * dialog; the lists on screen are not changed here.
     */
    public class GetAudioListFromHost {
        private InputStream is;
        private JSONObject jObj;
        private String returnedDataString;
        private Boolean bDataFound = true;

        public void getJSONFromUrl(final String url_input) {
            returnedDataString = "";
            this.bDataFound = false;
            Log.v("CTM Audio", "Making request to Host");
            StringBuilder tempBuffer = new StringBuilder();
            try {
                URL url = new URL(url_input);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int response = connection.getResponseCode();
                Log.d("CTMAudio", "The response code was " + response);
                InputStream is = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                int charRead;
                char[] inputBuffer = new char[500];
                while (true) {
                    charRead = isr.read(inputBuffer);
                    // Reading stops at end of stream, when read returns -1; the text is decoded
                    // with the reader's default charset.
                    if (charRead <= 0) break;
                    tempBuffer.append(String.copyValueOf(inputBuffer, 0, charRead));
                }
                isr.close();
                connection.disconnect();
                this.bDataFound = true;
            } catch (IOException e) {
                Log.d("CTMAudio", "IO Exception reading data: " + e.getMessage());
            } catch (SecurityException e) {
                Log.d("CTMAudio", "Security  Exception occurred: " + e.getMessage());
            }

            if (!bDataFound) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (pd != null) {
                            pd.dismiss();
                        }
                        Toast.makeText(
                                getActivity(),
                                "There was an error retrieving data from the server.  Please refresh and try again",
                                Toast.LENGTH_LONG).show();
                    }
                });
            } else { //PARSE
                returnedDataString = tempBuffer.toString();
                try {
                    jObj = new JSONObject(returnedDataString);
                } catch (JSONException e) {
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                } //end of try/catch

                if (jObj == null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (pd != null) {
                                pd.dismiss();
                            }
                            Toast.makeText(
                                    getActivity(),
                                    "There was an error retrieving data from the server.  Please refresh and try again",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    JSONArray sections = null;
                    try {
                        // Expected shape: a sections array whose items each hold a listing array
                        // of episodes with title, part, powerpress, date and server fields.
                        sections = new JSONArray(jObj.getString("sections"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (sections == null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (pd != null) {
                                    pd.dismiss();
                                }
                                Toast.makeText(
                                        getActivity(),
                                        "There was an error retrieving data from the server(sections).  Please refresh and try again",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {

                        // The dialog is retitled through the handler because this code runs on the
                        // background thread.
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (pd != null) {
                                    pd.setTitle("Refreshing list");
                                    pd.setMessage("");
                                }
                            }
                        });


                        // Every episode is parsed into this temporary list first, so a malformed
                        // entry aborts before the database is changed and the previous cache
                        // survives.
                        ArrayList<CTMServerAudioDataObject> ctm_threadedData = new ArrayList<CTMServerAudioDataObject>();

                        try {
                            for (int i = 0; i < sections.length(); i++) {
                                JSONObject obj = sections.getJSONObject(i);

                                JSONArray listings = new JSONArray(
                                        obj.getString("listing"));

                                for (int j = 0; j < listings.length(); j++) {
                                    JSONObject episode = listings
                                            .getJSONObject(j);

                                    CTMServerAudioDataObject datum = new CTMServerAudioDataObject(
                                            episode.getString("title"),
                                            episode.getString("part"),
                                            episode.getString("powerpress"),
                                            episode.getString("date"),
                                            episode.getString("server"));

                                    ctm_threadedData.add(datum);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (pd != null) {
                                        pd.dismiss();
                                    }
                                    Toast.makeText(
                                            getActivity(),
                                            "There was an error retrieving data from the server(listings).  Please refresh and try again",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        } catch (Exception e) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (pd != null) {
                                        pd.dismiss();
                                    }
                                    Toast.makeText(
                                            getActivity(),
                                            "There was an error retrieving data from the server(final).  Please refresh and try again",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }

                        CTMAudioDataDatabaseHandler dbHandler = new CTMAudioDataDatabaseHandler(
                                getActivity());
                        //empty it
                        dbHandler.deleteAudioDataTable();
                        //rebuild it
                        for (CTMServerAudioDataObject aCtm_threadedData : ctm_threadedData) {
                            dbHandler.addAudioDataObjectToDB(aCtm_threadedData);
                        }
                        dbHandler.close();

                        //save this in shared preference
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
                        // Clearing the flag lets the next switch to online mode show the cache
                        // without contacting the host, unless a cache is empty.
                        editor.putBoolean("CTM_ForceAudioRefreshFromHost", false);
                        editor.commit();
                    } //end of sections
                } //end of jobj
            } //end of bDataFound
        } //end of getJSON
    } //end of class

    public class AudioFilesLoader {

        public void loadLocalOrURL(final String url) {

            // A download happens when the flag is set (default true) or the in-memory title list
            // is empty; forceReloadFromHost empties that list, so its refreshes always download.
            Boolean bForceRefreshFromHost = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("CTM_ForceAudioRefreshFromHost", true);
            if (arrayOfCTMOnlineData.size() == 0) bForceRefreshFromHost = true;

            if (bForceRefreshFromHost) {
                mHandler.post(new Runnable() {
                    public void run() {
                        pd.setTitle("Retrieving Audio Titles");
                    }
                });
                GetAudioListFromHost getAudioListFromHostTask = new GetAudioListFromHost();
                getAudioListFromHostTask.getJSONFromUrl(url);
            }
        }
    }

    /**
     * Draws local rows as the title plus a subtitle made of the part label in red and the date in
     * cyan.
     */
    public class CTMAudioAdapterForLocalFiles extends
            ArrayAdapter<CTMLocalAudioDataObject> {

        public CTMAudioAdapterForLocalFiles(Context context,
                                            ArrayList<CTMLocalAudioDataObject> objects) {
            super(context, 0, objects);
        }

        @Override
        public int getCount() {
            return arrayOfCTMLocalData.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            CTMLocalAudioDataObject audioDataObject = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.audio_rows, parent, false);
            }
            // Lookup view for data population
            TextView title = (TextView) convertView
                    .findViewById(R.id.rowTitle);
            TextView part = (TextView) convertView
                    .findViewById(R.id.rowSubTitle);
            //Populate the data into the template view using the data object
            title.setText(audioDataObject.title);
            // A title of exactly 255 characters gets an ellipsis appended.
            if (title.length() == 255) {
                title.append("...");
            }
            SpannableString ss2;
            // Part "A" is shown as Full Episode and any other part as "Part " plus its code, so
            // part "2" gives "Part 2" followed by a space and the date.
            if (audioDataObject.part.equals("A")) {
                ss2 = new SpannableString("Full Episode");
            } else {
                ss2 = new SpannableString("Part " + audioDataObject.part);
            }
            ss2.setSpan(new RelativeSizeSpan(1f), 0, ss2.length(), 0);
            ss2.setSpan(new ForegroundColorSpan(Color.RED), 0, ss2.length(), 0);
            SpannableString ss3 = new SpannableString(" " + audioDataObject.date);
            ss3.setSpan(new RelativeSizeSpan(1f), 0, ss3.length(), 0);
            ss3.setSpan(new ForegroundColorSpan(Color.CYAN), 0, ss3.length(), 0);
            SpannableStringBuilder coloredString = new SpannableStringBuilder();
            coloredString.append(ss2);
            coloredString.append(ss3);
            part.setText(coloredString);
            // Return the completed view to render on screen
            return convertView;
        }

    }

    /**
     * Draws online rows from the full or the filtered list and, on selectedRow only, shows one
     * button per part character.
     */
    public class CTMAudioAdapter extends ArrayAdapter<CTMServerAudioDataObject> {
        public CTMAudioAdapter(Context context,
                               ArrayList<CTMServerAudioDataObject> users) {
            super(context, 0, users);
        }

        @Override
        public int getCount() {
            // Choosing the list by bFilteredList makes the positions passed to getView,
            // onListItemClick and the part buttons index the filtered list while a search is
            // active.
            return (bFilteredList) ? arrayOfCTMOnlineDataFiltered.size() : arrayOfCTMOnlineData.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            CTMServerAudioDataObject audioDataObject = getItem(position);
            // getItem reads the full list, so the filtered item replaces it while a search is
            // active.
            if (bFilteredList) {
                audioDataObject = arrayOfCTMOnlineDataFiltered.get(position);
            }
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.audio_rows, parent, false);
            }
            // Lookup view for data population
            TextView title = (TextView) convertView
                    .findViewById(R.id.rowTitle);
            TextView part = (TextView) convertView
                    .findViewById(R.id.rowSubTitle);
            //Populate the data into the template view using the data object
            title.setText(audioDataObject.title);
            part.setText(audioDataObject.date);

            // Part buttons are set up only in online mode.
            if (!localRB.isChecked()) {

                // The row layout provides six part buttons, pb0 to pb5, matched to the part
                // characters by index.
                ArrayList<Button> btnArray = new ArrayList<Button>();
                Button btn = (Button) convertView.findViewById(R.id.pb0);
                btnArray.add(btn);
                Button btn1 = (Button) convertView.findViewById(R.id.pb1);
                btnArray.add(btn1);
                Button btn2 = (Button) convertView.findViewById(R.id.pb2);
                btnArray.add(btn2);
                Button btn3 = (Button) convertView.findViewById(R.id.pb3);
                btnArray.add(btn3);
                Button btn4 = (Button) convertView.findViewById(R.id.pb4);
                btnArray.add(btn4);
                Button btn5 = (Button) convertView.findViewById(R.id.pb5);
                btnArray.add(btn5);

                // Every row except the selected one hides all its buttons, which also clears
                // buttons left visible on a recycled view.
                if (position != selectedRow) {
                    for (Button btemp : btnArray) {
                        btemp.setVisibility(View.GONE);
                    }
                } else {
                    String s;
                    // Each character of parts gets one button: parts "A12" labels three buttons
                    // "Full Ep.", "Part 1" and "Part 2" (each on two lines) and tags them "0", "1"
                    // and "2".
                    for (int i = 0; i < audioDataObject.parts.length(); i++) {
                        Button b = btnArray.get(i);
                        b.setVisibility(View.VISIBLE);
                        s = Character.toString(audioDataObject.parts.charAt(i));
                        if (s.equals("A")) {
                            s = "Full\nEp.";
                        } else {
                            s = "Part\n" + s;
                        }
                        b.setText(s);
                        b.setTag(Integer.toString(i));
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The tag index picks both the part character and the matching
                                // comma-separated filename: with parts "A12" and fileNames
                                // "a.mp3,b.mp3,c.mp3", the button tagged "1" selects part "1" and
                                // "b.mp3".
                                CTMServerAudioDataObject audioDataObject = arrayOfCTMOnlineData.get(selectedRow);
                                if (bFilteredList) {
                                    audioDataObject = arrayOfCTMOnlineDataFiltered.get(selectedRow);
                                }
                                String s = (String) view.getTag();
                                selectedPartIndex = Integer.parseInt(s);
                                selectedDate = audioDataObject.date;
                                selectedPart = Character.toString(audioDataObject.parts.charAt(selectedPartIndex));
                                selectedTitle = audioDataObject.title;
                                String[] parts = audioDataObject.fileNames.split(",");
                                selectedFilename = parts[selectedPartIndex];
                                selectedServer = audioDataObject.server;
                                // bShowContext must be set before the menu is requested, since
                                // onCreateContextMenu adds the stream and download items only
                                // while it is true.
                                bShowContext = true;
                                parent.showContextMenuForChild(view);
                            }
                        });
                    }
                }
            }
            // Return the completed view to render on screen
            return convertView;
        }
    }

    @Override
    public void onClick(View v) {

    }

    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (myDownloadReference == downloadId) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = c.getInt(columnReason);

                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.v("CTM", "Move our file to the folder");
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        Toast.makeText(getActivity(), "PAUSED " + reason, Toast.LENGTH_LONG).show();
                        break;
                    case DownloadManager.STATUS_PENDING:
                        Toast.makeText(getActivity(), "PENDING " + reason, Toast.LENGTH_LONG).show();
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Toast.makeText(getActivity(), "RUNNING " + reason, Toast.LENGTH_LONG).show();
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Toast.makeText(getActivity(), "FAILED " + reason, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    private BroadcastReceiver notificationBarActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String extraId = DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS;
            long[] references = intent.getLongArrayExtra(extraId);
            for (long reference : references) {
                if (reference == myDownloadReference) {
                    Log.v("CTM", "Found Download Ref !!!!!");
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as the selected row, the mode and the search
        // text across configuration changes while the view is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Tying the handler to the main looper lets the background refresh thread post UI work
        // through it.
        mHandler = new Handler(Looper.getMainLooper());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The skip amount is kept as seconds in a string setting and saved in milliseconds: "5"
        // becomes 5000 under skipvalue.
        String timeselected = sharedPrefs.getString("ctm_skip_amount", "1");
        getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("skipvalue", Integer.parseInt(timeselected) * 1000).commit();
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(downloadCompleteReceiver);
        getActivity().unregisterReceiver(notificationBarActionReceiver);
        super.onStop();
    }

    @Override
    public void onPause() {
        // Releases the binding made in onCreateView; the mBounded check keeps the same binding
        // from being released twice.
        if (mBounded) {
            getActivity().unbindService(mConnection);
            mBounded = false;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        getActivity().getActionBar().setTitle("Audio");
        // In online mode the search text is applied again; setQuery fires onQueryTextChange, which
        // rebuilds the filtered list.
        if (!bLocalRBSet) {
            //setup the searchview
            oldSearchString = searchView.getQuery();
            if (oldSearchString.length() > 0) {
                searchView.setIconified(false); //open it
                searchView.setQuery(oldSearchString, true); //restore the search
            }
        }

        super.onResume();
    }

    @Override
    public void onRefresh() {
        // A swipe refresh has nothing to fetch in local mode, so the spinner is simply stopped.
        if (bLocalRBSet) {
            swipeLayout.setRefreshing(false);
        } else {
            if (checkIfUserIsLoggedIn()) {
                SharedPreferences preferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("CTM_ForceAudioRefreshFromHost", true);
                editor.commit();
                forceReloadFromHost();
            }
            // The spinner is stopped after 2000 ms whatever the outcome; progress is shown by the
            // dialog from refreshTitles.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(false);
                }
            }, 2000);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.audio_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refreshHostFiles);
        // The refresh item appears only in online mode, and the now-playing item only once
        // loaded_url holds a value.
        refreshMenuItem.setVisible(!bLocalRBSet);
        playingNowMenuItem = menu.findItem(R.id.nowPlaying);
        String loadedURL = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("loaded_url", "");
        if (loadedURL.length() == 0)
            playingNowMenuItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
        if (bStartPlayer) {
            //need to start the player from another fragment
            mHandler.post(new Runnable() {
                public void run() {
                    nowPlayingAction();
                }
            });
        }
        bStartPlayer = false;
    }

    /**
     * Reopens the player for the loaded_url preference. A value that parses as a URL is treated as
     * a stream and needs a network; a bare filename such as "ep1.mp3" has no protocol, fails
     * parsing and plays offline.
     */
    private void nowPlayingAction() {
        String url = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("loaded_url", "");
        Boolean bOnlineFile = true;
        try {
            URL u = new URL(url);
        } catch (MalformedURLException e) {
            bOnlineFile = false;
        }
        if (bOnlineFile && !MainActivity.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), "Last played audio was streamed from the Internet, and a Connection not Detected.  Please try again later.", Toast.LENGTH_LONG).show();
        } else {
            if (url.length() > 0) {
                searchView.clearFocus();
                FragmentManager fr = getFragmentManager();
                audioPlayer = new CTMAudioPlayer();
                audioPlayer.playNowURL = url;
                fr.beginTransaction().replace(R.id.mainContent, audioPlayer).addToBackStack(null).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.nowPlaying:
                nowPlayingAction();
                break;
            // The toolbar refresh checks only for a network, not the login flag, before forcing a
            // reload.
            case R.id.refreshHostFiles:
                searchView.clearFocus();
                if (MainActivity.isNetworkAvailable(getActivity())) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("CTM_ForceAudioRefreshFromHost", true);
                    editor.commit();
                    forceReloadFromHost();

                } else {
                    Toast.makeText(
                            getActivity(),
                            "You do not appear to have an internet connection.  Please check your settings"
                            , Toast.LENGTH_LONG).show();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Emptying the title list makes loadLocalOrURL download the listing even when the flag is
     * cleared, and notifying first shows the empty list while the dialog is up.
     */
    private void forceReloadFromHost() {
        arrayOfCTMOnlineData.clear();
        ctmAudioAdapter.notifyDataSetChanged();
        refreshTitles();
    }
}
