/*
 * Hosts the signed-in screen: a tabbed pager of fragments from SliderAdapter whose toolbar title
 * follows the selected tab, plus a navigation drawer showing the account name, email and photo
 * held by App. Drawer items open a name-edit dialog that posts the new name to the server, an
 * image picker whose chosen file is uploaded as the profile photo, or the bookmark screen. The
 * options menu logs out, opens the admin channel list for admins, or clears the stored location
 * and recreates the activity. Logout first posts to the server through this activity's own
 * OnNetResponse callbacks. It then ends the provider session named by the access type, clears
 * App's account data and returns to MainActivity, with progress, error and upload dialogs built
 * once and reused throughout.
 */
package chat.tele.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.activities.admin.ChannelsListActivity;
import chat.tele.android.adapters.ChannelAdapter;
import chat.tele.android.adapters.SliderAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.carrapide.clibandroid.net.FileError;
import com.carrapide.clibandroid.net.FileRequest;
import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetMethod;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnFileResponse;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.sw926.imagefileselector.ImageFileSelector;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.File;

/**
 * Main channel/account management activity : start after successful login
 * Displays all channels
 * Displays account information
 *
 */
public class ChannelActivity extends AppCompatActivity implements OnNetResponse,GoogleApiClient.OnConnectionFailedListener,GoogleApiClient.ConnectionCallbacks, ImageFileSelector.Callback,ViewPager.OnPageChangeListener {

    /**
     * Extra key sent to child activity(s) that can be used to retrieve a program
     * from the hosted extras
     */
    public static final String EXTRA_CHANNEL = "extra_program";

    /**
     * Extra key sent to intent which count the number of watching now
     */
    public static final String EXTRA_WATCHING_NOW_COUNT = "extra_watching_now_count";
    /**
     * Log tag that can be used for logs
     */
    private static final String LOG_TAG = ChannelActivity.class.getSimpleName();

    /**
     * User interface that allows the user to edit profile information or log off
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * User interface that displays user email,username,photo ...
     */
    private TextView mNameField;
    private TextView mEmailField;
    private ImageView mPhotoField;
    private ChannelAdapter mAdapter;

    /**
     * Built on the first call to showNameUpdateDialog and reused afterwards, together with its
     * mNameEdit field.
     */
    private MaterialDialog nameEditDialog;
    /**
     * Indeterminate, non-cancelable dialog created in onCreate; shown while the name update or the
     * logout request is in flight and hidden by their callbacks.
     */
    private MaterialDialog progressDialog;
    /**
     * Single error dialog whose content is replaced on each showErrorDialog call.
     */
    private MaterialDialog errorDialog;
    /**
     * Determinate 0 to 100 dialog, built on demand by showUploadDialog and updated with upload
     * percentages.
     */
    private MaterialDialog uploadDialog;
    /**
     * Only built during a Google logout; its connection leads to onConnected, which revokes access
     * and finishes the logout.
     */
    private GoogleApiClient mGoogleApiClient;



    /**
     * A tool bar which help to implement the good material design
     */
    private Toolbar mToolbar;


    /**
     * Field of the name edit dialog
     */
    private EditText mNameEdit;

    /**
     * Image selector : used to select an image from phone galery ,to choose or to capture a new one
     */
    private ImageFileSelector mImageFileSelector;

    /**
     * Removes every WebView cookie. On API 22 and later it uses CookieManager's removal followed
     * by flush so the change is persisted. Older releases need a CookieSyncManager created and
     * synced around the removal calls instead.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // On pre-API 22 platforms the sync manager is created first and synced after removal
            // so the deletions are written out.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);

        // Created before anything else because onActivityResult, onSaveInstanceState,
        // onRestoreInstanceState and onRequestPermissionsResult all forward to it; this activity
        // receives its onSuccess and onError callbacks.
        mImageFileSelector = new ImageFileSelector(this);
        mImageFileSelector.setCallback(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setLogo(R.drawable.ic_channels);
        setSupportActionBar(mToolbar);
        setTitle(R.string.channels);
        // Must follow setSupportActionBar because the drawer toggle built inside uses mToolbar;
        // the progress and error dialogs are created next so later requests can show them.
        setupNavigationView();
        createProgressDialog();
        createErrorDialog();
        SliderAdapter adapter = new SliderAdapter(this,getSupportFragmentManager());
        final ViewPager pager = (ViewPager)findViewById(R.id.viewPager);
        // Page changes reach onPageSelected, which swaps the title between channels and
        // discussions.
        pager.addOnPageChangeListener(this);
        pager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tabs are generated from the pager's adapter, so their number and labels follow
        // SliderAdapter.
        tabLayout.setupWithViewPager(pager);

    }

    /**
     * Set the navigation view
     */
    private void setupNavigationView() {
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Header fields are looked up only if the layout provides a header; updateUserInfo below
        // writes to them directly.
        View header = navigationView.getHeaderView(0);
        if (header != null) {
            mNameField = (TextView) header.findViewById(R.id.display_name);
            mEmailField = (TextView) header.findViewById(R.id.email);
            mPhotoField = (ImageView) header.findViewById(R.id.profile_image);
        }
        updateUserInfo();

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                // Flips the checked state of the tapped item on each tap.
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);
                }
                // The drawer is closed before acting so the dialog, picker or new screen is not
                // shown under an open drawer.
                drawerLayout.closeDrawers();
                switch (menuItem.getItemId()) {

                    case R.id.change_name:
                        showNameUpdateDialog();
                        break;
                    case R.id.change_photo:
                        pickPhoto();
                        break;
                    case R.id.bookmark:
                        Intent intent = new Intent(ChannelActivity.this,BookmarkActivity.class);
                        startActivity(intent);
                        break;


                }
                return true;
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // Links the toolbar's navigation icon to the drawer; both overrides only delegate to the
        // base class.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, mToolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(toggle);
        // Aligns the toolbar indicator with the drawer's current open or closed state.
        toggle.syncState();
    }

    /**
     * Create an upload progress dialog
     */
    private void createUploadDialog() {
        // progress(false, 100) gives a determinate bar with maximum 100, matching the percent
        // values passed to setProgress during upload.
        uploadDialog = new MaterialDialog.Builder(this)
                .title(R.string.uploading)
                .progress(false, 100)
                .build();
    }

    /**
     * Display user profile photo if available
     */
    private void displayImage() {
        // A load is started only for a non-null, non-empty photo string; otherwise the view is
        // left as it is and only a debug line is written.
        if (App.instance().getPhoto() != null && !App.instance().getPhoto().isEmpty()) {
            DisplayImageOptions defaultOptions;
            // The default photo covers the loading, failure and empty-address cases, and the
            // downloaded image is kept in the disk cache.
            defaultOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .showImageOnLoading(R.drawable.default_photo)
                    .showImageOnFail(R.drawable.default_photo)
                    .showImageForEmptyUri(R.drawable.default_photo)
                    .cacheOnDisk(true)
                    .build();

            App.instance().getImageLoader().displayImage(App.instance().getPhoto(), mPhotoField, defaultOptions);
        } else {
            App.debug(LOG_TAG,"No photo found");
        }
    }

    /**
     * Show the upload progress dialog
     */
    private void showUploadDialog() {
        // Created on first use, so the first upload builds the dialog here.
        if (uploadDialog == null) {
            createUploadDialog();
        }

        if (uploadDialog !=null && !uploadDialog.isShowing()) {
            uploadDialog.show();
        }
    }

    /**
     * Hide upload dialog in case it's showing
     */
    private void hideUploadDialog() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }
    }

    /**
     * Update user info : name,email,photo
     */
    private void updateUserInfo() {
        // Reads the current values from App; it runs during drawer setup and again after a
        // successful name update.
        mNameField.setText(App.instance().getDisplayName());
        mEmailField.setText(App.instance().getEmail());
        displayImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the selector receive the camera or gallery result and then call
        // onSuccess or onError.
        mImageFileSelector.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selector keeps its pending selection state in the bundle so a capture survives
        // activity recreation.
        mImageFileSelector.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImageFileSelector.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers are forwarded so the selector can continue a selection that was
        // waiting on a camera or storage permission.
        mImageFileSelector.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Pick a photo
     */
    private void pickPhoto() {
        // The result arrives asynchronously through onSuccess with the chosen file path.
        mImageFileSelector.selectImage(this);
    }



    /**
     * Opens a name edit dialog that allows the user to change profile name
     */
    private void showNameUpdateDialog() {
        // Without an active network, a toast is shown and no dialog is opened.
        if (!App.instance().isNetworkActive()) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (nameEditDialog == null) {
            // autoDismiss(false) keeps the dialog open after OK so an empty name can be flagged in
            // place; each button dismisses it explicitly.
            nameEditDialog = new MaterialDialog.Builder(this)
                    .title(R.string.change_name)
                    .customView(R.layout.dialog_name_update, false)
                    .autoDismiss(false)
                    .positiveText(R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            String name = mNameEdit.getText().toString();

                            // Only the empty string is rejected; any other text, including spaces,
                            // is sent to the server.
                            if (name.isEmpty()) {
                                mNameEdit.setError(getString(R.string.empty_name));
                            } else {
                                dialog.dismiss();
                                updateName(name);
                            }
                        }
                    })
                    .negativeText(R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build();

            // The edit field is looked up once, right after the dialog is built, and reused each
            // time the dialog is shown again.
            View customView = nameEditDialog.getCustomView();

            if (customView != null) {
                mNameEdit = (EditText) customView.findViewById(R.id.name);
            }
        }

        // Each time the dialog opens, the field is refilled with the stored name, discarding
        // earlier unsent edits.
        mNameEdit.setText(App.instance().getDisplayName());
        nameEditDialog.show();
    }


    /**
     * Update logged name
     * @param newName : name to update
     */
    private void updateName(String newName) {
        // Stays visible until one of the two callbacks below hides it.
        showProgressDialog();

        // POST with id, api_token and the new name; this request has its own listener, separate
        // from the activity-level one used for logout.
        NetRequest netRequest = new NetRequest(this);
        netRequest.setRequestMethod(NetMethod.POST);
        netRequest.setRequestUrl(App.getUrl("https://videohost.example/api/account/update_display_name"));
        netRequest.addParameter("id", App.instance().getId());
        netRequest.addParameter("api_token", App.instance().getApiToken());
        netRequest.addParameter("name", newName);
        netRequest.setOnNetResponseListener(new OnNetResponse() {
            @Override
            public void onResponseCompleted(JsonObject response, Object tag) {
                App.debug(LOG_TAG,"Name update response >> " + response.toString());
                hideProgressDialog();

                // The response must carry a status field; on "ok" the name stored locally is the
                // display_name echoed by the server, not the typed text.
                String status = response.get("status").getAsString();

                if (status.equals("ok")) {
                    Toast.makeText(ChannelActivity.this, R.string.profile_updated, Toast.LENGTH_SHORT).show();
                    App.instance().setDisplayName(response.get("display_name").getAsString());
                    updateUserInfo();
                } else {
                    Toast.makeText(ChannelActivity.this, R.string.update_name_server_fail, Toast.LENGTH_SHORT).show();
                    // An error object with a session or api_token key means the token is no longer
                    // accepted, so a forced disconnection follows the toast.
                    if (response.has("error") && response.get("error").isJsonObject()) {
                        JsonObject error = response.get("error").getAsJsonObject();
                        if (error.has("session") || error.has("api_token")) {
                            disconnectAccount();
                        }
                    }
                }
            }

            @Override
            public void onResponseFailed(NetError error, String responseText, Object tag) {
                App.debug(LOG_TAG,"Name update error >> " + error.toString());
                hideProgressDialog();
                // Transport failure only hides the progress dialog and shows a toast; stored data
                // is left unchanged.
                Toast.makeText(ChannelActivity.this, R.string.update_name_server_fail, Toast.LENGTH_SHORT).show();
            }
        });

        netRequest.load();
    }

    /**
     * Disconnect the current account if anything goes wrong with the api token
     */
    private void disconnectAccount() {
        // The dialog cannot be dismissed by back press or outside touch; OK clears account data
        // locally with App.logOut, without the server logout request, then opens MainActivity and
        // finishes.
        new  MaterialDialog.Builder(this)
                .cancelable(false)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .title(R.string.disconnection)
                .content(R.string.disconnection_required)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog,DialogAction which) {
                        dialog.dismiss();
                        App.instance().logOut();
                        Intent intent = new Intent(ChannelActivity.this,MainActivity.class);
                        startActivity(intent);
                        finish();
                    }


                })
                .show();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.debug(LOG_TAG,"OnPause :");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_channel, menu);
        // Visibility is set from App.isAdmin each time the menu is built, so non-admins never see
        // the admin entry.
        MenuItem adminItem = menu.findItem(R.id.action_admin);
        if (App.instance().isAdmin()) {
            adminItem.setVisible(true);
        } else {
            adminItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for logout and admin; every other item takes the base class result.
        boolean result = true;

        if (item.getItemId() == R.id.action_disconnect) {
            logOut();
        } else if (item.getItemId() == R.id.action_admin) {
            // This activity is finished, so back from the admin list does not return here.
            Intent intent = new Intent(this,ChannelsListActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (item.getItemId() == R.id.action_change_country) {
                // ChannelFragment offers the country choice again while no country is set
                App.instance().setLocation(null);
                recreate();
            }
            // Reached for the country item too, after recreate has been requested.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        if (response.has("status")) {
            if (response.get("status").getAsString().equals("ok")) {
                finishLogOut();
            } else {
                hideProgressDialog();
                showErrorDialog(getString(R.string.logout_error));
            }
        } else {
            hideProgressDialog();
            showErrorDialog(getString(R.string.logout_error));
        }
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        // On transport failure the error dialog and a network toast are both shown, and the user
        // stays signed in.
        hideProgressDialog();
        showErrorDialog(getString(R.string.logout_error));
        Toast.makeText(ChannelActivity.this,R.string.network_error,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        hideProgressDialog();
        showErrorDialog(getString(R.string.logout_error));
    }

    @Override
    public void onConnected(Bundle bundle) {
        // After the client connects, access is revoked; the main screen is restarted once the
        // result arrives, whatever its status.
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        App.debug(LOG_TAG,"GoogleApi : Logout : Access has been revoked : info(" + status.getStatusMessage() + ")");
                        restartMainActivity();
                    }
                });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Initialize the facebook SDK if it's not initialized yet
     */
    private void initFacebookSdk() {
        // Logs the Facebook key hash before any initialization.
        App.debug(LOG_TAG,"Initializing facebook SDK" + " : " + "Hash key if needed " + App.instance().getFacebookHashKey());

        // The SDK is initialized once per process; later logouts reuse it.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
    }

    /**
     * Create an error dialog using default params
     */
    private void createErrorDialog() {
        // Back press and outside touches are ignored; with autoDismiss off, OK closes the dialog
        // through hideErrorDialog.
        errorDialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .title(R.string.error)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        hideErrorDialog();
                    }
                })
                .build();
    }

    /**
     * Create an indeterminate progress dialog
     */
    private void createProgressDialog() {
        // progress(true, 0) gives a spinner with no numeric progress.
        progressDialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .content(R.string.please_wait)
                .progress(true, 0)
                .build();
    }

    /**
     * Show an indeterminate progress dialog
     */
    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Hide progress dialog in case it's showing
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows an error dialog.
     * @param message message of the dialog
     */
    private void showErrorDialog(String message) {
        // Returns quietly if the dialog was not created yet; when already visible only the text is
        // replaced, so the latest message wins.
        if (errorDialog != null) {
            errorDialog.setContent(message);

            if (!errorDialog.isShowing()) {
                errorDialog.show();
            }
        }
    }

    /**
     * Hide error dialog in case it's showing
     */
    private void hideErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    /**
     * Log out current user
     */
    private void logOut() {
        // The server logout is sent first; its result arrives in this activity's
        // onResponseCompleted or onResponseFailed, and only success proceeds to finishLogOut.
        showProgressDialog();

        NetRequest netRequest = new NetRequest(this);
        netRequest.setRequestMethod(NetMethod.POST);
        netRequest.setOnNetResponseListener(this);
        // The token travels as a POST parameter of the logout request.
        netRequest.addParameter("api_token",App.instance().getApiToken());
        netRequest.setRequestUrl(App.getUrl("https://videohost.example/api/account/logout?api_token="));
        netRequest.load();
    }

    /**
     * Reset all account information and start main activity
     */
    private void finishLogOut() {
        // Branches on the stored access type: local, facebook, google or twitter. Each branch
        // except google restarts the main screen here, while google waits for the client
        // connection to reach onConnected.
        if (App.instance().getAccessType().equals("local")) {
            restartMainActivity();
        } else if (App.instance().getAccessType().equals("facebook")) {
            App.debug(LOG_TAG,"FacebookApi : LogOut started");
            initFacebookSdk();
            // The SDK is initialized first because LoginManager relies on it.
            LoginManager.getInstance().logOut();
            restartMainActivity();
        } else if (App.instance().getAccessType().equals("google")) {
            App.debug(LOG_TAG,"GoogleApi : LogOut : Started >> Process will be completed after a connection has been established')");

            // Sign-in options requesting email are built and handed to the client builder.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // Access is revoked in onConnected once the client is connected
            if (mGoogleApiClient == null) {
                // enableAutoManage ties the client to this activity and connects it automatically;
                // connection failures reach onConnectionFailed. When a client already exists, no
                // new one is made.
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .enableAutoManage(this, this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .addConnectionCallbacks(this)
                        .build();
            }


        } else if (App.instance().getAccessType().equals("twitter")) {
            App.debug(LOG_TAG, "TwitterApi : LogOut started");
            // Cookies and the session are cleared only when an active session exists; the restart
            // below happens either way.
            TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();

            if (twitterSession != null) {
                App.debug(LOG_TAG, "TwitterApi : LogOut : Session has been found >> Clearing sessions cookies");
                clearCookies(getApplicationContext());
                Twitter.getSessionManager().clearActiveSession();
                Twitter.logOut();
            }

            restartMainActivity();
        }
    }

    /**
     * Clear all account data and restart the main activity
     */
    private void restartMainActivity() {
        // Hides the progress dialog, clears account data in App, starts MainActivity and finishes
        // this activity so back does not return to a signed-out screen.
        hideProgressDialog();
        App.instance().logOut();
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Upload the selected image as the new profile photo
     */
    @Override
    public void onSuccess(String file) {
        App.debug(LOG_TAG," File " + file);
        FileRequest fileRequest = new FileRequest(this);
        fileRequest.addParameter("id",App.instance().getId());
        fileRequest.setOnResponseListener(new OnFileResponse() {
            @Override
            public void onFileRequestStarted(Object tag) {
                // The upload dialog is built here on first use, which is why the progress callback
                // can use it without a null check.
                showUploadDialog();
            }

            @Override
            public void onFileRequestStopped(Object tag) {

            }

            @Override
            public void onFileRequestError(FileError fileError, Object tag) {
                App.debug(LOG_TAG," Upload error " + fileError);
                hideUploadDialog();
            }

            @Override
            public void onFileRequestProgress(int bytesLoaded, int bytesTotal, int percent, Object tag) {
                // percent runs from 0 to 100 and matches the dialog's maximum of 100.
                uploadDialog.setProgress(percent);
            }

            @Override
            public void onFileRequestCompleted(File file, JsonObject response, Object tag) {
                hideUploadDialog();
                App.debug(LOG_TAG,"De " + response.toString());

                // The response must carry a status field; the handling mirrors the name update,
                // including forced disconnection on session or token errors.
                String status = response.get("status").getAsString();

                if (status.equals("ok")) {
                    // The server returns a relative path, which is prefixed with the host address
                    // before being stored and reloaded into the header image.
                    App.instance().setPhoto("http://videohost.example" + response.get("attachment").getAsJsonObject().get("path").getAsString());
                    displayImage();
                } else {
                    Toast.makeText(ChannelActivity.this, R.string.photo_update_error, Toast.LENGTH_SHORT).show();
                    if (response.has("error") && response.get("error").isJsonObject()) {
                        JsonObject error = response.get("error").getAsJsonObject();
                        if (error.has("session") || error.has("api_token")) {
                            disconnectAccount();
                        }
                    }
                }
            }
        });

        fileRequest.upload(App.getUrl("https://videohost.example/api/account/media/upload?api_token=" + App.instance().getApiToken() + "&intent=profile-picture-upload"),file);
    }

    @Override
    public void onError() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 0 shows the channels title; every other position shows the discussions title.
        if (position == 0) {
            setTitle(R.string.channels);
        } else {
            setTitle(R.string.discussions);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
