// Stand-in for the licence server: it answers every check "not licensed".
package standin;

import android.os.IBinder;

import licensing.LicensingStub;

public class RefusingLicensingService extends LicensingStub {
    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void checkLicense(long nonce, String packageName, Listener listener) {
        listener.verifyLicense(1, "1|" + nonce + "|" + packageName + "|0|user|" + System.currentTimeMillis(), "");
    }
}
