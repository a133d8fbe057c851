/*
 * Declares the single callback through which a token request hands back a result code and a token
 * string.
 */
package com.garbelix.sdk.unity;

/**
 * Holds the callback that GetGoogleAccountTokenProxyActivity reports to. Unity hands in the
 * implementation.
 */
public class GPCGooglePlayLoginUtils {
    public interface GoogleAccountTokenListener {
        void onComplete(int resultCode, String token);
    }
}
