// Stand-in for the licensing library's device limiter: every device of a licensed user may run.
package device;

public class SimpleDeviceLimiter {
    public final int maxDevices;

    public SimpleDeviceLimiter(int maxDevices) {
        this.maxDevices = maxDevices;
    }

    public boolean isDeviceAllowed(String userId) {
        return true;
    }
}
