/*
 * Tests the GlobalToast singleton. show does nothing before init. After init, each overload (text,
 * string resource, GPCException) produces a toast. A call made from a worker thread appears once
 * the main looper runs.
 */
package com.garbelix.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garbelix.wrapper.sdk.error.GPCException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GlobalToastTest {

    @Test
    public void showsNothingBeforeInitThenEachKindFromAnyThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalToast globalToast = GlobalToast.sharedInstance();
        globalToast.show("too early");
        assertEquals(0, ShadowToast.shownToastCount());

        globalToast.init(app);
        globalToast.show("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        globalToast.show(android.R.string.ok);
        // A resource id is resolved to its text, so android.R.string.ok shows "OK".
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        globalToast.show(new GPCException(1002, "network"));
        // An exception is shown as "Error:" plus its code; its message "network" does not appear.
        assertEquals("Error:1002", ShadowToast.getTextOfLatestToast());

        Thread worker = new Thread(() -> globalToast.show("from a worker"));
        worker.start();
        worker.join();
        // The worker's toast only appears after queued main-thread work runs, so this idle is
        // required before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from a worker", ShadowToast.getTextOfLatestToast());
    }
}
