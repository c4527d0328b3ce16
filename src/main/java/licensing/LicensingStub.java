/*
 * Abstract Binder base for the licensing service interface, with its check transaction code set to
 * 0.
 */
package licensing;

import android.os.Binder;

import com.android.vending.licensing.ILicensingService;

public abstract class LicensingStub extends Binder implements ILicensingService {
    public static final int TRANSACTION_CHECK_LICENSE = 0;
}
