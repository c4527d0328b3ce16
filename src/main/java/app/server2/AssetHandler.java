/*
 * Handles HTTP requests in two ways, chosen by mode. Mode 0 finds a file under the server
 * settings' root by a path query parameter and returns bytes loaded through the shared asset
 * store. Any other mode serves an APK asset below a prefix, for GET or HEAD. Both branches answer
 * If-Modified-Since with 304 when the source is not newer, compared in whole seconds. The class
 * also encrypts and decrypts Base64 text with RSA keys from a key store, and it serves as a
 * two-value holder: primary and secondary are untyped, and each path casts them to what it
 * expects.
 */
package app.server2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.security.KeyPairGeneratorSpec;

import app.logs.RequestHandler;
import app.logs.Router;
import app.response.HttpResponse;
import app.response.TextResponse;
import app.server.DirectoryListingHandler;
import app.session.ClientSession;
import app.session.HttpConnection;
import app.compat.HttpUtils;
import app.compat.SharedState;
import app.thumbnail.AppContext;
import app.thumbnail.ThumbnailException;
import app.util.HttpDates;
import app.files.FileEntry;
import core.AppState;
import core.ServerSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public final class AssetHandler implements RequestHandler {
    /**
     * Selects the branch in handle: 0 is the file-tree branch and every other value is the asset
     * branch. The ServerSettings constructor sets 0 and the AppContext constructor sets 2.
     */
    public final int mode;

    // What these two fields hold depends on the mode and the constructor used.
    public Object primary;

    public Object secondary;

    /**
     * Reverses encrypt: text must be HttpUtils-encoded RSA output, and a key must already exist
     * under alias. The plaintext is read back as UTF-8.
     */
    public String decrypt(String text, String alias) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        // Turns the Base64 text back into ciphertext, then uses the private key under alias with
        // the same RSA/ECB/PKCS1Padding transformation that encrypt uses. secondary must hold a
        // loaded KeyStore.
        byte[] decoded = HttpUtils.decodeBase64(text);
        KeyStore keyStore = (KeyStore) this.secondary;
        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null)).getPrivateKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(byteArrayOutputStream, cipher);
        cipherOutputStream.write(decoded);
        // Closing the cipher stream runs the final cipher step, so the buffer holds the plaintext
        // only after this call.
        cipherOutputStream.close();
        return new String(byteArrayOutputStream.toByteArray(), "utf-8");
    }

    /**
     * Encrypts the UTF-8 bytes of text with the RSA public key under alias and returns Base64 via
     * HttpUtils. For a new alias it first generates the key pair, so the first call creates the
     * key that decrypt later needs.
     */
    public String encrypt(String text, String alias) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, NoSuchPaddingException {
        byte[] bytes = text.getBytes("utf-8");
        KeyStore keyStore = (KeyStore) this.secondary;
        RSAPublicKey publicKey;
        if (keyStore.containsAlias(alias)) {
            publicKey = (RSAPublicKey) ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null)).getCertificate().getPublicKey();
        } else {
            // No key under this alias yet: create a key pair in the Android key store
            AppContext appContext = (AppContext) this.primary;
            // The certificate runs from one day (86400000 ms) before now to 31536000000000 ms
            // after, which is 365000 days. Its subject is CN= plus the alias and its serial number
            // is 1.
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(appContext.context).setAlias(alias)
                    .setSubject(new X500Principal("CN=".concat(alias))).setSerialNumber(BigInteger.ONE)
                    .setStartDate(new Date(System.currentTimeMillis() - 86400000L))
                    .setEndDate(new Date(System.currentTimeMillis() + 31536000000000L)).build();
            // Generating with the AndroidKeyStore provider stores the pair under the alias, so
            // later containsAlias checks find it.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            publicKey = (RSAPublicKey) generator.generateKeyPair().getPublic();
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(byteArrayOutputStream, cipher);
        cipherOutputStream.write(bytes);
        cipherOutputStream.close();
        return HttpUtils.encodeBase64(byteArrayOutputStream.toByteArray());
    }

    @Override // app.logs.RequestHandler
    public HttpResponse handle(Router router, ClientSession clientSession, HttpConnection httpConnection) throws IOException {
        if (mode == 0) {
            // Anything but GET gets the method-not-allowed reply listing GET.
            if (!clientSession.method.equals("GET")) {
                return HttpUtils.methodNotAllowed(new String[]{"GET"});
            }
            HashMap<String, String> params = clientSession.params;
            // The file path is read from the query parameters, not from the URI.
            if (!params.containsKey("path")) {
                return HttpUtils.badRequest();
            }
            String path = params.get("path");
            // The path is resolved against the settings root. A missing node and a directory both
            // give 404, so this branch never serves directories.
            FileEntry fileEntry = HttpUtils.findNode(((ServerSettings) this.secondary).getRoot(), path);
            if (fileEntry == null || fileEntry.isDirectory()) {
                return HttpUtils.notFound();
            }
            String ifModifiedSince = clientSession.headers.get("If-Modified-Since");
            DirectoryListingHandler logger = (DirectoryListingHandler) this.primary;
            // An unparsable header is logged and ignored, and the full body is sent. Times are cut
            // to whole seconds: a file modified at 1500 ms and a header of 1000 ms both give 1, so
            // the reply is 304.
            if (ifModifiedSince != null) {
                Date date = null;
                try {
                    date = HttpDates.dateFormat().parse(ifModifiedSince);
                } catch (Exception e) {
                    logger.logException(e);
                }
                if (date != null && fileEntry.getLastModified() / 1000 <= date.getTime() / 1000) {
                    return new HttpResponse(304, "Not Modified");
                }
            }
            try {
                // The loaded result reuses this class as a pair: primary holds the content bytes
                // and secondary the content type. The body length is the array length, and
                // Last-Modified comes from the file entry.
                AssetHandler loaded = AppState.getInstance().assets.load(fileEntry.getUriString());
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream((byte[]) loaded.primary);
                HttpResponse httpResponse = new HttpResponse((String) loaded.secondary, ((byte[]) loaded.primary).length, byteArrayInputStream);
                httpResponse.headers.put("Last-Modified", HttpDates.dateFormat().format(new Date(fileEntry.getLastModified())));
                return httpResponse;
            } catch (FileNotFoundException e) {
                return HttpUtils.notFound();
            } catch (ThumbnailException e) {
                return new HttpResponse(415, "Unsupported Media Type");
            } catch (Exception e) {
                logger.logException(e);
                return new HttpResponse(500, "Internal Server Error");
            }
        } else {
            // In the asset branch, HEAD gets the same type and length as GET but no body stream.
            boolean isHead = clientSession.method.equals("HEAD");
            if (!clientSession.method.equals("GET") && !isHead) {
                return HttpUtils.methodNotAllowed(new String[]{"GET", "HEAD"});
            }
            String uri = clientSession.uri;
            // Any URI segment that is exactly .. is refused with 403 before the asset path is
            // built, so no such segment reaches it.
            for (String segment : uri.split("/")) {
                if (segment.equals("..")) {
                    TextResponse textResponse = new TextResponse("Path contains '..'");
                    textResponse.statusCode = 403;
                    textResponse.statusMessage = "Forbidden";
                    return textResponse;
                }
            }
            // The asset path is the secondary prefix plus the URI, with a slash added when the URI
            // lacks one. For example, prefix shttps-static-public and URI css/a.css give
            // shttps-static-public/css/a.css.
            StringBuilder pathBuilder = new StringBuilder().append((String) this.secondary);
            pathBuilder.append(uri.startsWith("/") ? uri : "/".concat(uri));
            String assetPath = pathBuilder.toString();
            AppContext appContext = (AppContext) this.primary;
            Context context = appContext.context;
            long length;
            try {
                // The asset is opened once just to read available() as the length, then closed. An
                // IOException here, such as a missing asset, sets length to -1, which becomes 404
                // below.
                InputStream in = context.getResources().getAssets().open(assetPath);
                length = in.available();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                length = -1;
            }
            PackageManager packageManager = context.getPackageManager();
            long modified = -1;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // Last-Modified for assets is the later of the app package's first-install and
                // last-update times.
                modified = Math.max(packageInfo.firstInstallTime, packageInfo.lastUpdateTime);
            } catch (PackageManager.NameNotFoundException e) {
                // the modification time stays -1
            }
            if (length == -1) {
                return HttpUtils.notFound();
            }
            String ifModifiedSince = clientSession.headers.get("If-Modified-Since");
            if (ifModifiedSince != null) {
                Date date = null;
                try {
                    date = HttpDates.dateFormat().parse(ifModifiedSince);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the package lookup failed, modified is -1, and -1 / 1000 is 0. Any header date
                // at or after the epoch then yields 304.
                if (date != null && modified / 1000 <= date.getTime() / 1000) {
                    return new HttpResponse(304, "Not Modified");
                }
            }
            // A dot in first or last place gives no extension: "a.css" gives "css", while ".x" and
            // "a." fall back to octet-stream.
            int dot = assetPath.lastIndexOf('.');
            String type = (dot <= 0 || dot >= assetPath.length() - 1) ? null : assetPath.substring(dot + 1);
            if (type == null || (type = SharedState.instance.mimeTypeForExtension(type)) == null) {
                type = "application/octet-stream";
            }
            // For GET the asset is opened a second time, buffered, as the body. An IOException
            // from this open propagates out of handle.
            HttpResponse response = isHead ? new HttpResponse(type, length, null) : new HttpResponse(type, length, new BufferedInputStream(context.getResources().getAssets().open(assetPath)));
            response.headers.put("Last-Modified", HttpDates.dateFormat().format(new Date(modified)));
            return response;
        }
    }

    /**
     * In file-tree mode, primary is the logger used for parse and load errors, and secondary is
     * the settings whose root is the base for lookups.
     */
    public AssetHandler(ServerSettings settings) {
        this.mode = 0;
        this.primary = HttpDates.loggers.getLogger(getClass().getSimpleName());
        this.secondary = settings;
    }

    /**
     * Takes the mode directly. For any mode but 3 it sets primary to the shared asset store and
     * secondary to the fixed prefix; for mode 3 both stay null.
     */
    public AssetHandler(int mode) {
        this.mode = mode;
        if (mode != 3) {
            this.primary = AppState.getInstance().assets;
            this.secondary = "shttps-static-public";
        }
    }

    /**
     * In mode 2, primary is the AppContext whose context the key generator uses, and secondary is
     * the store that encrypt and decrypt cast to KeyStore.
     */
    public AssetHandler(AppContext appContext) {
        this.mode = 2;
        this.primary = appContext;
        this.secondary = appContext.getStore();
    }
}
