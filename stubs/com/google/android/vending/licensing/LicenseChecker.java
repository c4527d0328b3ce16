// Stand-in for the licensing library's checker: binds to the licensing service and runs the
// queued checks once connected; a failed bind is the retry case.
package com.google.android.vending.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.licensing.ILicensingService;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Queue;

public class LicenseChecker implements ServiceConnection {
    public static final SecureRandom RANDOM = new SecureRandom();

    public final Context mContext;
    public final ServerManagedPolicy mPolicy;
    public final String mPackageName;
    public final String mVersionCode;
    public final Queue<LicenseValidator> mPendingChecks = new LinkedList<>();
    public final Handler mHandler;
    public ILicensingService mService;

    public LicenseChecker(Context context, ServerManagedPolicy policy) {
        mContext = context;
        mPolicy = policy;
        mPackageName = context.getPackageName();
        String version;
        try {
            version = Long.toString(context.getPackageManager().getPackageInfo(mPackageName, 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            version = "0";
        }
        mVersionCode = version;
        HandlerThread thread = new HandlerThread("license checker");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public synchronized void runChecks() {
        for (LicenseValidator validator = mPendingChecks.poll(); validator != null; validator = mPendingChecks.poll()) {
            try {
                mService.checkLicense(validator.nonce, validator.packageName, validator::verify);
            } catch (RemoteException e) {
                handleServiceConnectionError(validator);
            }
        }
    }

    public synchronized void handleServiceConnectionError(LicenseValidator validator) {
        mPolicy.processServerResponse(ServerManagedPolicy.RETRY, 0);
        validator.callback.dontAllow(ServerManagedPolicy.RETRY);
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        if (service instanceof ILicensingService) {
            mService = (ILicensingService) service;
            runChecks();
        } else {
            for (LicenseValidator validator = mPendingChecks.poll(); validator != null; validator = mPendingChecks.poll()) {
                handleServiceConnectionError(validator);
            }
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        mService = null;
    }
}
