// Stand-in for the licensing library's obfuscator: values are AES-encrypted together with their
// key, so a value copied under another key doesn't read back.
package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;

public class AESObfuscator {
    public static final byte[] IV = {12, 87, -3, 40, 66, -101, 9, 118, -57, 31, 90, -12, 5, 73, -88, 21};
    public Cipher mEncryptor;
    public Cipher mDecryptor;

    public synchronized String obfuscate(String original, String key) {
        try {
            return Base64.getEncoder().encodeToString(mEncryptor.doFinal((key + "\n" + original).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Invalid environment", e);
        }
    }

    public synchronized String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
        String text;
        try {
            text = new String(mDecryptor.doFinal(Base64.getDecoder().decode(obfuscated)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not obfuscated", e);
        }
        if (!text.startsWith(key + "\n")) {
            throw new GeneralSecurityException("Stored under another key");
        }
        return text.substring(key.length() + 1);
    }
}
