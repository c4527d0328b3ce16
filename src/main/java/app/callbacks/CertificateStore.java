package app.callbacks;

/**
 * The screen that waits for a certificate file chosen in a picker.
 */
public interface CertificateStore {
}
