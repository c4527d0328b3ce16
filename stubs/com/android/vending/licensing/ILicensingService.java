// Stand-in for the store's licensing service interface: one licence check, answered through a
// listener.
package com.android.vending.licensing;

import android.os.IInterface;
import android.os.RemoteException;

public interface ILicensingService extends IInterface {
    void checkLicense(long nonce, String packageName, Listener listener) throws RemoteException;

    interface Listener {
        void verifyLicense(int responseCode, String signedData, String signature);
    }
}
