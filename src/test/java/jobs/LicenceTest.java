/*
 * Checks the licence gate that runs when the main screen opens, using the licensing library's
 * checker and its ServerManagedPolicy. One test starts the screen with no licence answer arranged,
 * sees the refusal dialog and closes the app from it. One makes the licensing service unbindable
 * to get the retry dialog. One stores a licensed answer in the policy and shows that a later check
 * allows without binding any service. Policy state is read from the policy's own shared
 * preferences file.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.SimpleLicenseCheckerWrapper;
import com.sylador.simpleserver.activity.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import host.Host;

public class LicenceTest extends Host {
    /**
     * The intent action that noLicensingServiceAsksToRetry declares unbindable.
     */
    private static final String ACTION = "Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U=";

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private SharedPreferences policyPrefs() {
        // The policy keeps its state in a preferences file named after the policy class, and mode
        // 0 makes that file private.
        return app.getSharedPreferences("com.google.android.vending.licensing.ServerManagedPolicy", 0);
    }

    @Test
    public void aRefusedLicenceShowsTheDialogAndOkCloses() throws Exception {
        MainActivity main = startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing arranged, the check ends in the failure message, and OK then finishes the
        // activity.
        assertEquals(app.getString(com.sylador.simpleserver.plus.R.string.license_check_failed_message), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(main.isFinishing());
        // the answer is stored obfuscated under its key
        String stored = policyPrefs().getString("lastResponse", null);
        assertNotEquals("561", stored);
        assertFalse(stored.contains("561"));
    }

    @Test
    public void noLicensingServiceAsksToRetry() throws Exception {
        // Binding to this action now fails, so the check cannot reach the service and offers a
        // retry instead.
        shadowOf(app).declareActionUnbindable(ACTION);
        MainActivity main = startMain();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.sylador.simpleserver.plus.R.string.license_check_failed_retry_message), message(first));
        // The negative button starts another check, which shows a new dialog while the screen
        // stays open. The positive button on that dialog then finishes the screen.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(first, second);
        assertFalse(main.isFinishing());
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(main.isFinishing());
    }

    @Test
    public void onlyAStoredLicensedAnswerAllowsWithoutBinding() throws Exception {
        AtomicInteger allowed = new AtomicInteger();
        SimpleLicenseCheckerWrapper wrapper = new SimpleLicenseCheckerWrapper(app, allowed::incrementAndGet, null, null, null);
        // The wrapper keeps its checker in a private field, read here by reflection to reach the
        // policy.
        Field field = SimpleLicenseCheckerWrapper.class.getDeclaredField("checker");
        field.setAccessible(true);
        ServerManagedPolicy policy = ((LicenseChecker) field.get(wrapper)).mPolicy;
        // Records a licensed answer, passing a time one minute ahead, and onDestroy then releases
        // the first wrapper.
        policy.processServerResponse(ServerManagedPolicy.LICENSED, System.currentTimeMillis() + 60_000);
        wrapper.onDestroy();

        // a value moved under another key no longer reads back
        policyPrefs().edit().putString("maxRetries", policyPrefs().getString("lastResponse", null)).commit();
        SimpleLicenseCheckerWrapper reread = new SimpleLicenseCheckerWrapper(app, allowed::incrementAndGet, null, null, null);
        // The copied value does not read back under maxRetries, so the new policy falls back to 0
        // retries.
        assertEquals(0, ((LicenseChecker) field.get(reread)).mPolicy.mMaxRetries);
        // The stored licensed answer alone makes the check allow: the callback runs once and no
        // service connection is bound.
        reread.checkLicense();
        assertEquals(1, allowed.get());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        reread.onDestroy();

        // A new main screen then passes the gate with no dialog and does not finish.
        MainActivity main = startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());
    }
}
