/*
 * Runs as a short-lived proxy activity that gets a Google token for a caller and reports it
 * through a static listener. fetchToken or fetchTokenLegacy stores the listener and starts this
 * activity with a flag. onCreate then shows a progress dialog and starts one of two flows: Google
 * Sign-In, which yields an ID token, or an account picker followed by a GoogleAuthUtil OAuth2
 * token request. Every sub-activity result returns through onActivityResult into parseResult,
 * which picks the next step by request code, and the flows finish in onComplete.
 */
package com.garbelix.sdk.unity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.api.ApiException;
import com.unity3d.player.UnityPlayer;

public class GetGoogleAccountTokenProxyActivity extends FragmentActivity {
    private static final String TAG = "GetGoogleAccountToken";
    private static final int REQ_GET_GOOGLE_ACCOUNT_TOKEN = 55664;
    private static final int REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED_LEGACY = 55665;
    private static final int REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED = 55666;
    private static final String OAUTH2 = "oauth2:";
    private static final int REQUEST_AUTHORIZATION = 55667;
    /**
     * Static so the listener survives from the static fetch call into the new activity instance; a
     * later fetch overwrites it, so only the latest caller is told.
     */
    private static GPCGooglePlayLoginUtils.GoogleAccountTokenListener sGoogleAccountTokenListener;
    private String email;
    private ProgressDialog pd = null;
    private static final String USER_INFO_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
    private static final String EMAIL_INFO_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
    /**
     * Scope string in the form GoogleAuthUtil expects: the "oauth2:" prefix, then the profile and
     * email scopes separated by a space.
     */
    private static final String SCOPES = OAUTH2 + USER_INFO_SCOPE + " " + EMAIL_INFO_SCOPE;
    private static final String IS_USE_LEGACY = "is_use_legacy";

    private GoogleSignInClient googleSignInClient;

    private GoogleSignInOptions gso;

    private boolean isUseLegacy = false;

    /**
     * Same launch as fetchToken but with the legacy flag set, so onCreate takes the account picker
     * and GoogleAuthUtil path. The request code is used by the Unity activity's own result
     * handling, not by parseResult here.
     */
    public static void fetchTokenLegacy(GPCGooglePlayLoginUtils.GoogleAccountTokenListener listener) {
        sGoogleAccountTokenListener = listener;
        Intent intent = new Intent();
        intent.putExtra(IS_USE_LEGACY, true);
        intent.setClass(UnityPlayer.currentActivity, GetGoogleAccountTokenProxyActivity.class);
        UnityPlayer.currentActivity.startActivityForResult(intent, REQ_GET_GOOGLE_ACCOUNT_TOKEN);
    }

    public static void fetchToken(GPCGooglePlayLoginUtils.GoogleAccountTokenListener listener) {
        Log.i(TAG, "GetGoogleAccountToken");
        sGoogleAccountTokenListener = listener;
        Intent intent = new Intent();
        intent.putExtra(IS_USE_LEGACY, false);
        intent.setClass(UnityPlayer.currentActivity, GetGoogleAccountTokenProxyActivity.class);
        UnityPlayer.currentActivity.startActivityForResult(intent, REQ_GET_GOOGLE_ACCOUNT_TOKEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.showLoading();
        // A launch without the extra defaults to false and so takes the Google Sign-In path.
        this.isUseLegacy = this.getIntent().getBooleanExtra(IS_USE_LEGACY, false);
        if (!isUseLegacy) {
            showAccountPicker();
        } else {
            showAccountPickerLegacy();
        }
    }

    private void showLoading() {
        pd = new ProgressDialog(this);
        if (!pd.isShowing()) {
            pd.show();
        }
    }

    private void hideLoading() {
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    private void showAccountPicker() {
        String packageName = getBaseContext().getPackageName();
        Resources resources = getBaseContext().getResources();
        int webClientIdResourceId = resources.getIdentifier("google_web_client_id", "string", packageName);
        // getIdentifier returns 0 for a missing resource. No sign-in starts then, so the fetch
        // ends here with RESULT_CANCELED and "".
        if(webClientIdResourceId == 0)
        {
            Log.e(TAG, "app name resource id no found!");
            hideLoading();
            onComplete(Activity.RESULT_CANCELED, "");
            return;
        }

        // The resource must hold the server OAuth client ID; requestIdToken asks Sign-In to issue
        // an ID token for that client, and requestEmail adds the account email.
        String serverClientId = getApplicationContext().getResources().getString(webClientIdResourceId);
         gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();
         googleSignInClient = GoogleSignIn.getClient(this, gso);
         Intent signInIntent = googleSignInClient.getSignInIntent();
         startActivityForResult(signInIntent, REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED);
    }

    private void showAccountPickerLegacy() {
        // Picker limited to the "com.google" account type; the chosen account name comes back in
        // parseResult under AccountManager.KEY_ACCOUNT_NAME.
        startActivityForResult(
                AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                        false, null, null, null, null),
                REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED_LEGACY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult====" + requestCode + "=====" + resultCode);
        hideLoading();
        parseResult(requestCode, resultCode, data);
    }

    /**
     * Shared exit for every flow: tells the listener if one is set, then finishes the proxy; the
     * static listener is left in place after finish.
     */
    private void onComplete(int activityResultCode, String token) {
        if (sGoogleAccountTokenListener != null) {
            sGoogleAccountTokenListener.onComplete(activityResultCode, token);
        }
        finish();
    }

    private void parseResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "resultCode=" + resultCode);
        // An OK authorization result reruns the legacy fetch with the stored email, and an OK
        // picker result first stores the chosen email. A Sign-In result is parsed whatever its
        // code, since failures surface as ApiException. Anything else, such as a cancelled picker
        // or a declined consent, goes to the listener with its own result code and an empty token.
        if (requestCode == REQUEST_AUTHORIZATION && resultCode == Activity.RESULT_OK) {
            getGoogleAccountTokenLegacy();
        } else if (requestCode == REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED_LEGACY && resultCode == Activity.RESULT_OK) {
            email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            getGoogleAccountTokenLegacy();
        } else if (requestCode == REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED) {
            getGoogleAccountToken(data);
        } else {
            onComplete(resultCode, "");
        }
    }

    private void getGoogleAccountToken(Intent intent) {
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(intent)
                    .getResult(ApiException.class);
            String idToken = account.getIdToken();
            Log.d(TAG, "idToken empty=" + TextUtils.isEmpty(idToken));

            // Sign-out comes right after the token is read, so the client's signed-in account is
            // cleared before the next fetch.
            googleSignInClient.signOut();

            if (!TextUtils.isEmpty(idToken)) {
                onComplete(Activity.RESULT_OK, idToken);
                return;
            }
        } catch (ApiException e) {
            Log.e(TAG, "", e);
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());

            // A cancelled sign-in and one already in progress report RESULT_CANCELED.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                onComplete(Activity.RESULT_CANCELED, "");
                return;
            } else if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
                onComplete(Activity.RESULT_CANCELED, "");
                return;
            }
        }
        // Reached with an empty ID token or with an ApiException other than the two above. The
        // caller then gets RESULT_OK with an empty token, so it must check the token and not only
        // the code.
        onComplete(Activity.RESULT_OK, "");
    }

    private void getGoogleAccountTokenLegacy() {
        // GoogleAuthUtil.getToken blocks and must not run on the main thread, so it runs on a
        // worker thread, and onComplete is called from that thread as well.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "getGooleAccountTokenLegacy(email):" + email);
                String token = "";
                try {
                    token = GoogleAuthUtil.getToken(GetGoogleAccountTokenProxyActivity.this,
                            email, SCOPES);

                    Log.i(TAG, "get google play account token, empty=" + TextUtils.isEmpty(token));

                    // Invalidating the token right after reading it drops it from the cache, so
                    // the next getToken fetches a fresh one; the string already read is still
                    // passed on.
                    GoogleAuthUtil.invalidateToken(GetGoogleAccountTokenProxyActivity.this, token);

                    if (!TextUtils.isEmpty(token)) {
                        onComplete(Activity.RESULT_OK, token);
                        return;
                    }
                } catch (final UserRecoverableAuthException e) {
                    // The account needs user consent. The recovery intent's result returns as
                    // REQUEST_AUTHORIZATION, where an OK result reruns this fetch with the same
                    // email.
                    startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onComplete(Activity.RESULT_OK, "");
            }
        }).start();
    }
}
