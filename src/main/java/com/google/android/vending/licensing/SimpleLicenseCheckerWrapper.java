/*
 * Runs a Google Play licensing check and hands the outcome to one of four Runnables supplied by
 * the caller. The constructor derives an AES key from the package name and the device's
 * ANDROID_ID. With that key it reads the policy's saved state from an encrypted SharedPreferences
 * file, then builds the LicenseChecker that checkLicense drives. checkLicense answers from the
 * cached policy when it already grants access; otherwise it queues a LicenseValidator on the
 * licensing service, binding to it first when needed. checkLicense and onDestroy both lock the
 * checker, and onDestroy unbinds the service and quits the checker's handler looper.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import codec.Base64Decoder;
import codec.LicenseCheckException;

import device.SimpleDeviceLimiter;

import prefs.PreferenceStore;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * בדיקת רישיון — כל ה-callbacks פנימיים בקובץ הזה.
 */
public class SimpleLicenseCheckerWrapper {

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // placeholder — יש להחליף במלח של האפליקציה
    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private final LicenseChecker checker;
    /**
     * Any of these four may be null; the callback below skips a null one rather than failing.
     */
    private final Runnable onAllow;
    private final Runnable onDontAllow;
    private final Runnable onDontAllowRetry;
    private final Runnable onApplicationError;

    /**
     * Maps licensing outcomes to the Runnables. allow always runs onAllow, and applicationError
     * runs onApplicationError whatever the code. dontAllow runs onDontAllowRetry only for reason
     * 291 and onDontAllow for every other reason. The int arguments are not passed on to the
     * Runnables.
     */
    private final LicenseCheckerCallback callback = new LicenseCheckerCallback() {
        @Override
        public void allow(int reason) {
            if (onAllow != null) onAllow.run();
        }

        @Override
        public void dontAllow(int reason) {
            if (reason == 291) {
                if (onDontAllowRetry != null) onDontAllowRetry.run();
            } else {
                if (onDontAllow != null) onDontAllow.run();
            }
        }

        @Override
        public void applicationError(int errorCode) {
            if (onApplicationError != null) onApplicationError.run();
        }
    };

    /** בנאי — מאתחל את בודק הרישיון. */
    public SimpleLicenseCheckerWrapper(final Context context, Runnable onAllow, Runnable onDontAllow, Runnable onDontAllowRetry, Runnable onApplicationError) {
        this.onAllow = onAllow;
        this.onDontAllow = onDontAllow;
        this.onDontAllowRetry = onDontAllowRetry;
        this.onApplicationError = onApplicationError;

        // ANDROID_ID is part of the key password, so the saved preferences decrypt only on the
        // same device for the same package.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        Object random = LicenseChecker.RANDOM;
        String packageName = context.getPackageName();
        AESObfuscator con = new AESObfuscator();
        try {
            // הצפנת SharedPreferences
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
            // The password is the package name joined directly to the device ID, so "com.example"
            // and "abc" give "com.exampleabc". 1024 PBE iterations turn it into a 256-bit key that
            // is then used as a plain AES key.
            KeySpec keySpec = new PBEKeySpec((packageName + deviceId).toCharArray(), SALT, 1024, 256);

            byte[] key = factory.generateSecret(keySpec).getEncoded();
            Key secretKey = new SecretKeySpec(key, "AES");
            con.mEncryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            con.mEncryptor.init(1, secretKey, new IvParameterSpec(AESObfuscator.IV));
            con.mDecryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            con.mDecryptor.init(2, secretKey, new IvParameterSpec(AESObfuscator.IV));
        } catch (GeneralSecurityException e) {
            // Any failure to build the key or the ciphers aborts construction, since no preference
            // could be read without them.
            throw new RuntimeException("Invalid environment", e);
        }

        // שחזור מצב ה-policy מההעדפות המוצפנות
        ServerManagedPolicy policy = new ServerManagedPolicy();
        policy.mLastResponseTime = 0L;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.vending.licensing.ServerManagedPolicy", Context.MODE_PRIVATE);
        PreferenceStore preferences = new PreferenceStore(sharedPreferences, con);
        policy.mPreferences = preferences;
        // Missing values fall back to defaults: the last response becomes 291 and every timestamp
        // and retry counter becomes 0. A stored value that is not a number makes parseInt or
        // parseLong throw NumberFormatException out of the constructor.
        policy.mLastResponse = Integer.parseInt(preferences.getString("lastResponse", Integer.toString(291)));
        policy.mValidityTimestamp = Long.parseLong(preferences.getString("validityTimestamp", "0"));
        policy.mRetryUntil = Long.parseLong(preferences.getString("retryUntil", "0"));
        policy.mMaxRetries = Long.parseLong(preferences.getString("maxRetries", "0"));
        policy.mRetryCount = Long.parseLong(preferences.getString("retryCount", "0"));
        preferences.getString("licensingUrl", null);

        // The checker takes the restored policy, and checkLicense later reads it back through
        // checker.mPolicy.
        checker = new LicenseChecker(context, policy);
    }

    /** בדיקת רישיון */
    public void checkLicense() {
        // בדיקת רישיון עם callback פנימי
        LicenseChecker checker = this.checker;
        LicenseCheckerCallback callback = this.callback;
        // The checker is also the ServiceConnection passed to bindService, and locking it
        // serializes this method with onDestroy.
        synchronized (checker) {
            if (checker.mPolicy.allowAccess()) {
                Log.i("LicenseChecker", "Using cached license response");
                // A cached response that still grants access answers at once with reason 256,
                // without contacting the service.
                callback.allow(256);
            } else {
                // Each check gets a fresh random nonce from LicenseChecker.RANDOM, the checker's
                // package name and version code, and a SimpleDeviceLimiter(1).
                LicenseValidator validator = new LicenseValidator(checker.mPolicy, new SimpleDeviceLimiter(1), callback,
                        LicenseChecker.RANDOM.nextInt(), checker.mPackageName, checker.mVersionCode);
                if (checker.mService == null) {
                    Log.i("LicenseChecker", "Binding to licensing service.");
                    try {
                        // Flag 1 is Context.BIND_AUTO_CREATE. When the bind succeeds, the
                        // validator waits in mPendingChecks; when it is refused,
                        // handleServiceConnectionError takes the validator instead.
                        if (checker.mContext.bindService(new Intent(new String(Base64Decoder.decode("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U=")))
                                .setPackage(new String(Base64Decoder.decode("Y29tLmFuZHJvaWQudmVuZGluZw=="))), checker, 1)) {
                            checker.mPendingChecks.offer(validator);
                        } else {
                            Log.e("LicenseChecker", "Could not bind to service.");
                            checker.handleServiceConnectionError(validator);
                        }
                    } catch (SecurityException e) {
                        // A SecurityException from binding becomes applicationError with code 6. A
                        // LicenseCheckException is only printed and reaches no callback.
                        callback.applicationError(6);
                    } catch (LicenseCheckException e) {
                        e.printStackTrace();
                    }
                } else {
                    // When a connection already exists, the validator is queued and the pending
                    // checks run right away.
                    checker.mPendingChecks.offer(validator);
                    checker.runChecks();
                }
            }
        }
    }

    /** ניקוי משאבים */
    public void onDestroy() {
        LicenseChecker checker = this.checker;
        synchronized (checker) {
            if (checker.mService != null) {
                try {
                    // unbindService throws IllegalArgumentException when the connection is already
                    // gone, and that case is only logged.
                    checker.mContext.unbindService(checker);
                } catch (IllegalArgumentException e) {
                    Log.e("LicenseChecker", "Unable to unbind from licensing service (already unbound)");
                }
                // With mService cleared, a later checkLicense binds again rather than reusing the
                // dropped connection.
                checker.mService = null;
            }
            checker.mHandler.getLooper().quit();
        }
    }

}
