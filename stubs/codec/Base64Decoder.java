// Stand-in for the licensing library's Base64 decoder. The app hides its own strings with it;
// this one decodes nothing and hands the text's bytes back as they are.
package codec;

import java.nio.charset.StandardCharsets;

public final class Base64Decoder {
    public static byte[] decode(String text) throws LicenseCheckException {
        if (text == null) {
            throw new LicenseCheckException("Nothing to decode");
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
