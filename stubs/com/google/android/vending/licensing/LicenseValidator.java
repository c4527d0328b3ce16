// Stand-in for the licensing library's validator: turns the service's answer into one callback.
package com.google.android.vending.licensing;

import device.SimpleDeviceLimiter;

public class LicenseValidator {
    public static final long VALIDITY_MILLIS = 24 * 60 * 60 * 1000L;

    public final ServerManagedPolicy policy;
    public final SimpleDeviceLimiter limiter;
    public final LicenseCheckerCallback callback;
    public final int nonce;
    public final String packageName;
    public final String versionCode;

    public LicenseValidator(ServerManagedPolicy policy, SimpleDeviceLimiter limiter, LicenseCheckerCallback callback,
                            int nonce, String packageName, String versionCode) {
        this.policy = policy;
        this.limiter = limiter;
        this.callback = callback;
        this.nonce = nonce;
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    /**
     * Codes 0 and 2 are licensed answers, whose signed data "code|nonce|package|version|user|time"
     * must name this check; 1 is not licensed; 4, 5 and 257 are server or network errors; the
     * rest, and licensed data for another check, are application errors.
     */
    public void verify(int responseCode, String signedData, String signature) {
        switch (responseCode) {
            case 0:
            case 2:
                String[] fields = signedData == null ? new String[0] : signedData.split("\\|");
                if (fields.length < 5 || !fields[1].equals(Integer.toString(nonce)) || !fields[2].equals(packageName)) {
                    callback.applicationError(1);
                } else if (!limiter.isDeviceAllowed(fields[4])) {
                    policy.processServerResponse(ServerManagedPolicy.NOT_LICENSED, 0);
                    callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
                } else {
                    policy.processServerResponse(ServerManagedPolicy.LICENSED, System.currentTimeMillis() + VALIDITY_MILLIS);
                    callback.allow(ServerManagedPolicy.LICENSED);
                }
                return;
            case 1:
                policy.processServerResponse(ServerManagedPolicy.NOT_LICENSED, 0);
                callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
                return;
            case 4:
            case 5:
            case 257:
                policy.processServerResponse(ServerManagedPolicy.RETRY, 0);
                callback.dontAllow(ServerManagedPolicy.RETRY);
                return;
            default:
                callback.applicationError(2);
        }
    }
}
