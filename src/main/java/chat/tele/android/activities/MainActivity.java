/*
 * Each launch starts push registration first, then checks App's connected flag and, if it is set,
 * leaves for ChannelActivity without ever showing a layout. Otherwise the form checks its two
 * fields and posts them to the login URL. The answer comes back through one of the two
 * OnNetResponse callbacks. A response with status "ok" fills App's account fields and sets the
 * connected flag before leaving, and that flag is what the next launch checks. The receiver is
 * registered and the views are looked up only when the form is shown.
 */
package chat.tele.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.helpers.Utils;
import chat.tele.android.services.GcmRegistrationService;

import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetMethod;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.google.gson.JsonObject;

/**
 * Launcher and login screen. It registers the device for push, sends a connected account straight
 * to ChannelActivity, and otherwise logs in with a user name and a password.
 */
public class MainActivity extends AppCompatActivity implements OnNetResponse, View.OnClickListener {

    private static final String LOG_TAG = "MainActivity";

    /**
     * These four are set only on the form path; when onCreate returns early they stay null.
     */
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private Button mLoginButton;
    private ProgressBar mProgressBar;

    /**
     * GcmRegistrationService's report. It carries no status, so the stored token tells whether the
     * registration worked.
     */
    private BroadcastReceiver mRegistrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (App.instance().getDeviceToken() != null) {
                App.debug(LOG_TAG, "Device registered for push");
            } else {
                App.error(LOG_TAG, "Device registration for push failed");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before the connected check, so an account that is already connected also
        // registers again on every creation.
        GcmRegistrationService.startAction(this);

        // Returning here skips setContentView, the view lookups and the receiver registration
        // below.
        if (App.instance().isConnected()) {
            openChannels();
            return;
        }

        setContentView(R.layout.activity_main);

        mUsernameEdit = (EditText) findViewById(R.id.username);
        mPasswordEdit = (EditText) findViewById(R.id.password);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mLoginButton.setOnClickListener(this);

        // The receiver is registered only while the form is shown; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationReceiver,
                new IntentFilter(GcmRegistrationService.ACTION_DEVICE_REGISTRATION));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the user name is trimmed, so spaces in a password are sent as typed.
        String username = mUsernameEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString();

        // Empty fields are told before any request.
        if (username.isEmpty()) {
            mUsernameEdit.setError(getString(R.string.main_empty_username));
            mUsernameEdit.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            mPasswordEdit.setError(getString(R.string.main_empty_password));
            mPasswordEdit.requestFocus();
            return;
        }

        Utils.hideKeyboard(mPasswordEdit);
        login(username, password);
    }

    private void login(String username, String password) {
        // Disabling the button while the request runs stops a second tap from sending a second
        // login.
        setLoading(true);

        NetRequest netRequest = new NetRequest(this);
        netRequest.setRequestMethod(NetMethod.POST);
        netRequest.setRequestUrl(App.getUrl(App.LOGIN_URL));
        netRequest.addParameter("username", username);
        netRequest.addParameter("password", password);
        // The result arrives through onResponseCompleted or onResponseFailed below; neither
        // callback uses the tag.
        netRequest.setOnNetResponseListener(this);
        netRequest.load();
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, "Login response >> " + response.toString());
        setLoading(false);

        // Anything other than a "status" of "ok", including a missing key, is treated as bad
        // credentials and shown on the password field.
        if (response.has("status") && response.get("status").getAsString().equals("ok")) {
            JsonObject user = response.get("user").getAsJsonObject();

            App.instance().setUserId(user.get("id").getAsLong());
            App.instance().setUserName(user.get("username").getAsString());
            App.instance().setDisplayName(user.get("displayname").getAsString());
            App.instance().setEmail(user.get("email").getAsString());
            App.instance().setPhoto(user.get("photo_url").getAsString());
            App.instance().setApiToken(response.get("api_token").getAsString());
            // The literal "local" is stored as the access type of an account that logged in with a
            // password here.
            App.instance().setAccessType("local");
            App.instance().setAdmin(user.get("is_admin").getAsBoolean());
            // The connected flag is set last, after every account field, and it is what the check
            // in onCreate reads on the next launch.
            App.instance().setConnected(true);

            openChannels();
        } else {
            mPasswordEdit.setError(getString(R.string.main_login_failed));
            mPasswordEdit.requestFocus();
        }
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        // On a network failure the form keeps its text, so the user can tap again once the button
        // is enabled.
        App.debug(LOG_TAG, "Login error >> " + error.toString());
        setLoading(false);
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    private void openChannels() {
        Intent intent = new Intent(this, ChannelActivity.class);
        startActivity(intent);
        // Finishing takes this screen off the back stack, so Back from ChannelActivity does not
        // return to the login form.
        finish();
    }

    private void setLoading(boolean loading) {
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        mLoginButton.setEnabled(!loading);
    }
}
