/*
 * Implements a login/logout screen that toggles on the saved "CTM_ValidUser" flag in the "pref"
 * SharedPreferences. onCreateView restores the saved username, the saved password (only when
 * keep-logged-in is set) and the login flag, then shapes the UI through setLoginLogoutButtonState.
 * When logged out, a button press saves the entered credentials, shows a progress dialog and runs
 * GetUserDetailsAsyncTask. That task posts the fields to the server on a background thread and
 * hands the raw response to a FragmentCallback on the UI thread, which parses it, stores the flag
 * and reports the result. When logged in, the same button clears the flag instead.
 */
package com.peltatia.ctm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginLogout extends Fragment {

    public Button loginButton;
    /**
     * Created just before the task runs and dismissed in the login callback, so it must be set
     * before execute.
     */
    private ProgressDialog pd;
    /**
     * Decides what the button does: false means a press logs in, true means it logs out. It is
     * loaded from prefs in onCreateView and rewritten by the login callback and the logout branch.
     */
    Boolean validUser = false;

    private TextView versionText;

    public static final String PREFS_NAME = "CTMPrefs";
    /**
     * Mirrors the checkbox and controls whether the password is stored and restored. It is
     * overwritten from prefs in onCreateView, where it defaults to true.
     */
    private Boolean bKeepLoggedIn = true;
    public EditText usernameText;
    public EditText passwordText;
    public CheckBox keepLoggedInCheckbox;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public LoginLogout() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.login_logout, container,
                false);

        loginButton = (Button) root.findViewById(R.id.login_button);
        usernameText = (EditText)root.findViewById(R.id.usernameText);
        passwordText = (EditText)root.findViewById(R.id.passwordText);
        keepLoggedInCheckbox = (CheckBox)root.findViewById(R.id.keepLoggedInCheckbox);
        versionText = (TextView)root.findViewById(R.id.versionText);

        // If the package lookup fails, the label shows just "v".
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText.setText("v" + versionName);

        keepLoggedInCheckbox.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The choice is saved as soon as the box is clicked, independent of any login
                // attempt; commit writes it synchronously.
                bKeepLoggedIn = keepLoggedInCheckbox.isChecked();
                SharedPreferences settings = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("keep_logged_in", bKeepLoggedIn);
                editor.commit();

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only checks that the system reports an active network, not that the server can
                // be reached.
                if( MainActivity.isNetworkAvailable(getActivity()) != true){
                    Toast toast= Toast.makeText(getActivity(), "Internet Connection not Detected.  Please try again later.", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {

                    SharedPreferences settings = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();



                    // Login path; the else branch at the bottom is the logout path.
                    if (!validUser) {
                        // Both fields must be non-empty to attempt a login; otherwise the
                        // blank-field dialog below is shown.
                        if (usernameText.length() != 0 && passwordText.length() != 0) {
                            String username = usernameText.getText().toString();
                            String pwd = passwordText.getText().toString();
                            if (username.length() != 0) {
                                editor.putString("username", username);
                            } else {
                                editor.remove("username");
                            }
                            // The password is stored only while keep-logged-in is ticked;
                            // otherwise any previously saved password is removed.
                            if (pwd.length() != 0) {
                                if (bKeepLoggedIn) {
                                    editor.putString("password", pwd);
                                } else {   // Don't keep it
                                    editor.remove("password");
                                }
                            }

                            // Committed before the request starts, so the username is kept even if
                            // the login fails.
                            editor.commit();

                            // The callback runs from onPostExecute on the UI thread, so it can
                            // touch views and dialogs directly.
                            GetUserDetailsAsyncTask getUserDetailsAsyncTask = new GetUserDetailsAsyncTask(new FragmentCallback() {

                                @Override
                                public void onTaskDone(String output) {
                                    SharedPreferences settings = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    Boolean bNetworkIssue = true;

                                    try {
                                        // No response at all is treated like an unreadable one
                                        if (output == null) {
                                            throw new JSONException("No response from server");
                                        }

                                        // Expects a JSON array whose first element carries a
                                        // boolean "valid user", e.g. [{"valid user":true}] gives
                                        // true. An empty array, a missing key or non-JSON text
                                        // throws JSONException; validUser then stays false, as it
                                        // was when the login began.
                                        JSONArray mJSONARRAYmain = new JSONArray(output);
                                        JSONObject mainObject = mJSONARRAYmain.getJSONObject(0);

                                        validUser = mainObject.getBoolean("valid user");

                                        Log.v("CTM  End  Login/Logout", validUser.toString());
                                        bNetworkIssue = false;  // Server responded with readable data.

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        bNetworkIssue = true;  // No usable response from the server.
                                    }

                                    // Persists the outcome either way, so a failed attempt leaves
                                    // the stored flag false.
                                    editor.putBoolean("CTM_ValidUser", validUser);
                                    editor.commit();
                                    // Dismissed before any dialog or toast appears.
                                    pd.dismiss();

                                    if (validUser != true) {

                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                        alertDialog.setTitle("Login Error");

                                        // Separates an absent or unreadable response from a
                                        // readable one where the server rejected the credentials.
                                        if (bNetworkIssue) {
                                            alertDialog.setMessage("There is an issue validating to the server.  Please try again");

                                        } else {
                                            alertDialog.setMessage("Userid/password are invalid.  Please try again");
                                        }


                                        alertDialog.setIcon(R.drawable.ic_ctm);
                                        alertDialog.show();

                                    } else {   // User is now valid

                                        editor.putBoolean("CTM_ValidUser", validUser);
                                        editor.commit();

                                        // Hides the soft keyboard left open from typing the
                                        // credentials.
                                        hideKeyboard(getActivity());

                                        Toast toast = Toast.makeText(getActivity(), "You are now logged in", Toast.LENGTH_LONG);
                                        toast.show();
                                    }


                                    Log.v("CTM  Login onTaskDone", validUser.toString());
                                    // On success this hides the fields and turns the button into
                                    // Logout; on failure it keeps the Login state.
                                    setLoginLogoutButtonState(validUser);

                                }
                            });


                            // Shown before execute so that pd is non-null when the callback
                            // dismisses it.
                            pd = new ProgressDialog(getActivity());
                            pd.setTitle("Logging In");
                            pd.setMessage("Please Wait");
                            pd.show();
                            // execute runs doInBackground off the UI thread with this single URL.
                            getUserDetailsAsyncTask.execute("https://radio-show.example/ctm_mobile_app_login.php");

                        } else {   // One or more field(s) empty
                            // Reached when either field is empty; no request is made.
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle("Username/Password can not be blank");
                            alertDialog.setMessage("Please use a valid username/email and password.");

                            alertDialog.setIcon(R.drawable.ic_ctm);
                            alertDialog.show();
                        }
                    } else {
                        // Logout: the flag is cleared and committed so that later starts see the
                        // user as logged out.
                        validUser = false;
                        editor.putBoolean("CTM_ValidUser", validUser);
                        editor.commit();
                        setLoginLogoutButtonState(validUser);

                        Log.v("CTM  End  Login/Logout", validUser.toString());

                        // The password field is cleared first and refilled below only when
                        // keep-logged-in is on.
                        passwordText.setText("");

                        Toast toast= Toast.makeText(getActivity(), "You are logged out", Toast.LENGTH_LONG);
                        toast.show();

                        // restore username/password if user chose to keep it

                        String username = settings.getString("username", "");
                        if (username.length() > 0) {
                            usernameText.setText(username);
                        }
                        if( bKeepLoggedIn){
                            String password = settings.getString("password", "");
                            if (password.length() > 0) {
                                passwordText.setText(password);
                            }
                        }
                    }
                }
            }
        });


        // restore username/password if user chose to keep it
        SharedPreferences settings = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Defaults to true when the choice has never been saved.
        bKeepLoggedIn = settings.getBoolean("keep_logged_in", true);

        String username = settings.getString("username", "");
        if (username.length() > 0) {
            usernameText.setText(username);
        }
        if( bKeepLoggedIn){
            String password = settings.getString("password", "");
            if (password.length() > 0) {
                passwordText.setText(password);
            }
        }

        // The stored flag may already be false here, because MainActivity.onCreate clears it when
        // more than a week has passed since the previous start.
        validUser = settings.getBoolean("CTM_ValidUser", false);

        // Set after reading the pref so the checkbox matches the restored choice.
        keepLoggedInCheckbox.setChecked(bKeepLoggedIn);

        setLoginLogoutButtonState(validUser);

        return root;
    }

    /**
     * false gives a red Login button with the credential fields visible; true gives a gray Logout
     * button with the fields GONE, which removes them from the layout.
     */
    private void setLoginLogoutButtonState(Boolean b){

        if(b != true){
            loginButton.setBackgroundColor(Color.RED);
            loginButton.setText("Login");

            usernameText.setVisibility(View.VISIBLE);
            passwordText.setVisibility(View.VISIBLE);
            keepLoggedInCheckbox.setVisibility(View.VISIBLE);
        }
        else {
            loginButton.setBackgroundColor(Color.GRAY);
            loginButton.setText("Logout");

            usernameText.setVisibility(View.GONE);
            passwordText.setVisibility(View.GONE);
            keepLoggedInCheckbox.setVisibility(View.GONE);
        }
    }

    /**
     * A non-static inner class, so the request can read the fragment's username and password
     * fields. The result goes back only through the callback passed to the constructor.
     */
    public class GetUserDetailsAsyncTask extends AsyncTask<String, Void, String> {
        private FragmentCallback mFragmentCallback;

        /**
         * Constructor - which passed the Interface(Callback) from the calling fragment
         *
         * @param fragmentCallback
         */
        public GetUserDetailsAsyncTask(FragmentCallback fragmentCallback) {
            mFragmentCallback = fragmentCallback;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(String... urls) {
            // Stays null when no URL is given or the request fails.
            String output = null;

            // Each URL is posted in turn and only the last response is returned; with the one URL
            // used here, that is its response.
            for (String url : urls) {
                output = sendDataToServer(url);
            }

            return output;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String output) {

            // onPostExecute runs on the UI thread, which is why the callback may update the UI.
            super.onPostExecute(output);

            // And finally Interface Callback
            mFragmentCallback.onTaskDone(output);

        }

        /***********************************************************************************************
         *
         *  Routine: sendDataToServer
         *
         *  Param: url
         *
         *  return: the server response, or null on failure
         *
         *  Description:
         *
         *	Posts the entered username and password to the login URL.
         *
         ***********************************************************************************************/

        private String sendDataToServer(String url) {
            String output = null;
            HttpEntity httpEntity;

            try {
                // Reads whatever the fields hold when the task runs, not a copy taken at click
                // time.
                String username = usernameText.getText().toString();
                String pwd = passwordText.getText().toString();

                // Capacity 2 matches the two form fields added below.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("username", username));
                nameValuePairs.add(new BasicNameValuePair("password", pwd));

                DefaultHttpClient httpClient= new DefaultHttpClient();

                //must be a post since the password is being sent.
                HttpPost httpPost = new HttpPost(url);

                // Encodes the pairs as an application/x-www-form-urlencoded body, e.g.
                // username=a&password=b.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httpPost);
                httpEntity = response.getEntity();

                // Reads the whole response body into one string, which is the text the callback
                // parses.
                output = EntityUtils.toString(httpEntity);
                // Releases the connections held by this client; a new client is created for each
                // call.
                httpClient.getConnectionManager().shutdown();

            } catch (ClientProtocolException e) {
                // On either failure output stays null, which the callback reports as a server
                // issue.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return output;

        }
    }


    /**
     * This Interface is how we communicate with our Parent Fragment
     */
    public interface FragmentCallback {
        /**
         * Called with the server response when the login task is done.
         *
         * @param result
         */
        public void onTaskDone(String result);
    }


    /**
     * Static so any activity can use it; it does nothing when no view has focus, because a window
     * token is needed to hide the keyboard.
     */
    public static void hideKeyboard(Activity activity) {
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getWindow().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance when the activity is recreated, so fields such as validUser
        // and the task's callback target persist.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar title is set on every resume because other pages change it.
        getActivity().getActionBar().setTitle("Login/Logout");
    }

}
