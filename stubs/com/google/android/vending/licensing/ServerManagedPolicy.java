// Stand-in for the licensing library's policy: access only on a stored licensed answer that is
// still valid; each answer is stored, obfuscated, through the preference store.
package com.google.android.vending.licensing;

import prefs.PreferenceStore;

public class ServerManagedPolicy {
    public static final int LICENSED = 256;
    public static final int NOT_LICENSED = 561;
    public static final int RETRY = 291;

    public long mLastResponseTime;
    public PreferenceStore mPreferences;
    public int mLastResponse;
    public long mValidityTimestamp;
    public long mRetryUntil;
    public long mMaxRetries;
    public long mRetryCount;

    public boolean allowAccess() {
        return mLastResponse == LICENSED && System.currentTimeMillis() <= mValidityTimestamp;
    }

    /** Records an answer; validUntil is when a licensed answer runs out. */
    public void processServerResponse(int response, long validUntil) {
        mRetryCount = response == RETRY ? mRetryCount + 1 : 0;
        mLastResponse = response;
        mLastResponseTime = System.currentTimeMillis();
        mValidityTimestamp = response == LICENSED ? validUntil : 0;
        mPreferences.putString("lastResponse", Integer.toString(mLastResponse));
        mPreferences.putString("validityTimestamp", Long.toString(mValidityTimestamp));
        mPreferences.putString("retryUntil", Long.toString(mRetryUntil));
        mPreferences.putString("maxRetries", Long.toString(mMaxRetries));
        mPreferences.putString("retryCount", Long.toString(mRetryCount));
        mPreferences.commit();
    }
}
