package host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

import standin.KeyStoreProvider;

/**
 * Robolectric with the device key store the app finds on a phone: the stand-in provider is
 * registered before any app starts.
 */
public class HostRunner extends RobolectricTestRunner {
    static {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new KeyStoreProvider());
        }
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
