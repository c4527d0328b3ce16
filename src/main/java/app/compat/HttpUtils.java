/*
 * Static helpers shared by the server: resolving a slash-separated path in a FileEntry tree, AES
 * decryption of Base64 text, and Base64 encoding and decoding. The Base64 methods fall back to
 * android.util.Base64 through reflection. Ready-made 404, 400 and 405 responses are also built
 * here. No method keeps state, so they can be called in any order.
 */
package app.compat;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import app.response.HttpResponse;
import app.files.FileEntry;

abstract public class HttpUtils {

    /**
     * Walks down from root one child per path segment, returning root itself for "/" or "" and
     * null as soon as a segment is missing. The first character is always dropped, so path must
     * begin with a slash: "/docs/a.txt" becomes "docs/a.txt" and splits into docs and a.txt.
     * String.split drops trailing empty strings, so "/docs/" resolves like "/docs".
     */
    public static FileEntry findNode(FileEntry root, String path) {
        FileEntry node = root;
        if (!("/".equals(path) || "".equals(path))) {
            path = path.substring(1);
            String[] parts = path.split("/");
            for (String part : parts) {
                node = node.findChild(part);
                if (node == null) return null;
            }
        }
        return node;
    }


    /**
     * Decodes the input with android.util.Base64, decrypts it with an AES key made from the bytes
     * of a fixed string, and reads the result as UTF-8. Cipher.getInstance("AES") uses the
     * provider's default mode and padding, so the sender must encrypt with the same ones. Input
     * that does not match shows up as BadPaddingException or IllegalBlockSizeException.
     */
    public static String decryptAes(String e) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] raw = "AES_KEY_PLACEHOLDER_24CH".getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] original = cipher.doFinal(android.util.Base64.decode(e, android.util.Base64.DEFAULT));
        return new String(original, "utf-8");
    }
    
    public static byte[] decodeBase64(String prettied) {
        // java.util.Base64 can be absent on older Android runtimes, and catching Throwable covers
        // that NoClassDefFoundError. It also sends malformed input into the fallback. Any failure
        // there is rethrown wrapped in RuntimeException; flag 0 is android.util.Base64.DEFAULT.
        try {
            return Base64.getDecoder().decode(prettied);
        } catch (Throwable error) {
            // fall back to android.util.Base64, loaded through reflection
            try {
                Class<?> loadedClazz;
                loadedClazz= Class.forName("android.util.Base64");
                Method mDecode= loadedClazz.getMethod("decode", String.class, int.class);
                return (byte[]) mDecode.invoke(null, prettied, 0);
            }catch (Throwable exception) {
                throw new RuntimeException(exception);
            }
        }
    }

    public static String encodeBase64(byte[] data) {
        // On the fallback path the flag is DEFAULT, which inserts line breaks into long output,
        // unlike java.util.Base64.
        try {
            return Base64.getEncoder().encodeToString(data);
        } catch (Throwable error) {
            // fall back to android.util.Base64, loaded through reflection
            try {
                Class<?> loadedClazz;
                loadedClazz= Class.forName("android.util.Base64");
                Method mEncode= loadedClazz.getMethod("encodeToString", byte[].class, int.class);
                return (String) mEncode.invoke(null, data, 0);
            }catch (Throwable exception){
                throw new RuntimeException(exception);
            }
        }
    }

    public static HttpResponse notFound() {
        return new HttpResponse(404, "Not found");
    }

    public static HttpResponse badRequest() {
        return new HttpResponse(400, "Bad Request");
    }

    /**
     * Joins the methods with ", " into the Allow header, so {"GET", "HEAD"} gives "GET, HEAD". An
     * empty array still sends Allow, with an empty value.
     */
    public static HttpResponse methodNotAllowed(String[] allowedMethods) {
        HttpResponse response = new HttpResponse(405, "Method Not Allowed");
        StringBuilder sb = new StringBuilder();
        if (allowedMethods.length > 0) {
            sb.append(allowedMethods[0]);
            for (int i = 1; i < allowedMethods.length; i++) {
                sb.append(", ").append(allowedMethods[i]);
            }
        }
        response.headers.put("Allow", sb.toString());
        return response;
    }
}
