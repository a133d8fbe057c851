/*
 * Tests GPCNativeUtils against a Robolectric activity placed in UnityPlayer.currentActivity.
 * showToast must reuse one Toast object and only change its text. openBrowser must start an
 * ACTION_VIEW intent for the URL, and must not throw when there is no activity.
 */
package com.garbelix.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GPCNativeUtilsTest {

    @Test
    public void showToastReusesOneToastOnUnitysActivity() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GPCNativeUtils.showToast("first");
        // Runs any queued main-thread work before reading the toast, so the check holds whether
        // showToast shows at once or posts to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
        Toast first = ShadowToast.getLatestToast();
        assertEquals("first", ShadowToast.getTextOfLatestToast());

        GPCNativeUtils.showToast("second");
        shadowOf(Looper.getMainLooper()).idle();
        // Asserting the same instance proves the second call updated the existing toast rather
        // than creating a new one.
        assertSame(first, ShadowToast.getLatestToast());
        assertEquals("second", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openBrowserStartsViewIntentAndOnlyPrintsFailures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        GPCNativeUtils.openBrowser("https://example.com/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());

        // Passes as long as no exception escapes: with a null activity the failure may only be
        // printed.
        UnityPlayer.currentActivity = null;
        GPCNativeUtils.openBrowser("https://example.com/news");
    }
}
