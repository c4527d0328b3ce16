// Stand-in for the licensing library's decoding exception.
package codec;

public class LicenseCheckException extends Exception {
    public LicenseCheckException(String message) {
        super(message);
    }
}
