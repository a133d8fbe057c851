/*
 * Drives GetGoogleAccountTokenProxyActivity through both token paths. Each path starts with a
 * static fetch call that asks Unity's activity to start the proxy. The test builds the proxy from
 * that recorded intent and answers the screen the proxy opened with a crafted result. The listener
 * writes "resultCode:token" into a queue, and each test reads from that queue. fetchToken goes
 * through Google Sign-In. fetchTokenLegacy goes through the account picker and then a token lookup
 * on a worker thread.
 */
package com.garbelix.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GetGoogleAccountTokenProxyActivityTest {
    /**
     * A blocking queue lets the legacy test wait with a timeout for a result that arrives on a
     * worker thread. Each entry looks like "-1:the-id-token".
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final GPCGooglePlayLoginUtils.GoogleAccountTokenListener listener =
            (resultCode, token) -> results.add(resultCode + ":" + token);

    @Before
    public void setUp() {
        // Each test gets a fresh activity, so no started intents are left over from an earlier
        // test.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the proxy from the intent that Unity's activity was asked to start. */
    private Activity startProxy() {
        // getNextStartedActivityForResult takes the intent off the queue, so each startProxy call
        // needs its own preceding fetch call.
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(GetGoogleAccountTokenProxyActivity.class, started).setup().get();
    }

    /** Plays Google's sign-in screen: answers the sign-in intent that the proxy started. */
    private Activity signIn(String idToken, Status status) {
        GetGoogleAccountTokenProxyActivity.fetchToken(listener);
        Activity proxy = startProxy();
        Intent signInIntent = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // Reads the sign-in configuration the proxy put in the intent and checks which server
        // client id it asked Google for.
        SignInConfiguration config = signInIntent.getBundleExtra("config").getParcelable("config");
        assertEquals("000000000000-example.apps.googleusercontent.com", config.zba().getServerClientId());
        // Mimics the sign-in screen's answer: a status always, and an account only when the status
        // is a success.
        Intent data = new Intent().putExtra("googleSignInStatus", status);
        if (status.isSuccess()) {
            // The id token goes into the account as given, so passing null imitates a signed-in
            // account that has no id token.
            data.putExtra("googleSignInAccount", GoogleSignInAccount.zaa("id", idToken, "player@example.com",
                    null, null, null, null, 0L, "id", new HashSet<>()));
        }
        // The screen answers RESULT_OK even for a cancellation, so the proxy must read the outcome
        // from the status rather than from the result code.
        shadowOf(proxy).receiveResult(signInIntent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return proxy;
    }

    @Test
    public void fetchTokenStartsSignInWithWebClientIdAndReportsIdToken() {
        Activity proxy = signIn("the-id-token", Status.RESULT_SUCCESS);
        // -1 is Activity.RESULT_OK, and the proxy finishes itself once it has reported.
        assertEquals("-1:the-id-token", results.poll());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void cancelledSignInAndMissingIdTokenReportEmptyToken() {
        signIn(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        // A cancelled sign-in reports code 0 with an empty string; the entry would read "0:null"
        // if the token were null.
        assertEquals("0:", results.poll());
        signIn(null, Status.RESULT_SUCCESS);
        // A success without an id token still reports -1, but with an empty token.
        assertEquals("-1:", results.poll());
    }

    @Test
    public void fetchTokenLegacyPicksGoogleAccountThenAsksGoogleAuthUtil() throws Exception {
        GetGoogleAccountTokenProxyActivity.fetchTokenLegacy(listener);
        Activity proxy = startProxy();
        Intent picker = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // The account picker must be limited to "com.google" accounts.
        assertEquals("com.google", picker.getStringArrayExtra("allowableAccountTypes")[0]);
        shadowOf(proxy).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        // Play services is absent here, so getToken fails on the worker thread: the code's error path.
        assertEquals("-1:", results.poll(30, TimeUnit.SECONDS));

        GetGoogleAccountTokenProxyActivity.fetchTokenLegacy(listener);
        proxy = startProxy();
        // Cancelling the picker reports "0:" at once, with no worker thread involved.
        shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("0:", results.poll());
    }
}
