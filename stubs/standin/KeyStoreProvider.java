// Stands in for the device's "AndroidKeyStore" security provider: RSA key pairs made with an
// android.security.KeyPairGeneratorSpec are kept in memory, per JVM, under the spec's alias.
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Register with Security.addProvider(new KeyStoreProvider()) before the app starts. No android.*
 * class is named here: the host loads this class outside Robolectric's sandbox, where the app's
 * KeyPairGeneratorSpec is a different class, so its alias is read by reflection.
 */
public final class KeyStoreProvider extends Provider {
	public static final String NAME = "AndroidKeyStore";

	private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();
	private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

	public KeyStoreProvider() {
		super(NAME, "1.0", "In-memory stand-in for the Android key store");
		put("KeyStore." + NAME, Store.class.getName());
		// Only "RSA" is registered as a key pair generator, while the device's AndroidKeyStore
		// also generates EC keys, so asking this provider for EC fails.
		put("KeyPairGenerator.RSA", Generator.class.getName());
	}

	private static void store(String alias, PrivateKey privateKey, Certificate[] chain) {
		ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(privateKey, chain));
		CREATED.put(alias, new Date());
	}

	/** A certificate that only carries a public key; it has no signature to verify. */
	static final class KeyCertificate extends Certificate {
		private final PublicKey publicKey;

		KeyCertificate(PublicKey publicKey) {
			super("PublicKey");
			this.publicKey = publicKey;
		}

		@Override
		public byte[] getEncoded() {
			return publicKey.getEncoded();
		}

		@Override
		public void verify(PublicKey key) throws SignatureException {
			throw new SignatureException("This stand-in certificate carries no signature");
		}

		@Override
		public void verify(PublicKey key, String sigProvider) throws SignatureException {
			throw new SignatureException("This stand-in certificate carries no signature");
		}

		@Override
		public String toString() {
			return "KeyCertificate[" + publicKey + "]";
		}

		@Override
		public PublicKey getPublicKey() {
			return publicKey;
		}
	}

	/** KeyPairGenerator "RSA": a 2048-bit pair from the JDK, stored under the spec's alias. */
	public static final class Generator extends KeyPairGeneratorSpi {
		private String alias;

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new InvalidParameterException("Initialize with a KeyPairGeneratorSpec");
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
			try {
				alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new InvalidAlgorithmParameterException("Not a KeyPairGeneratorSpec: " + params, e);
			}
			if (alias == null || alias.isEmpty()) throw new InvalidAlgorithmParameterException("No alias");
		}

		@Override
		public KeyPair generateKeyPair() {
			if (alias == null) throw new IllegalStateException("Not initialized with a KeyPairGeneratorSpec");
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				// The key size is always 2048 bits. Everything in the spec except its alias is
				// ignored, including key size, subject, serial number and validity dates. The
				// device key store applies these settings to the key and its certificate.
				generator.initialize(2048);
				KeyPair pair = generator.generateKeyPair();
				// The chain holds one KeyCertificate rather than the self-signed X.509 certificate
				// the device key store makes. A caller that casts it to X509Certificate, or calls
				// verify on it, gets an exception here.
				store(alias, pair.getPrivate(), new Certificate[]{new KeyCertificate(pair.getPublic())});
				return pair;
			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** KeyStore "AndroidKeyStore": private key entries by alias; nothing is read or written. */
	public static final class Store extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
			if (stream != null) throw new IllegalArgumentException("InputStream not supported");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("Can't store this key store");
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
			return ENTRIES.get(alias);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
			return entry == null ? null : entry.getPrivateKey();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
			return entry == null ? null : entry.getCertificateChain();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
			return entry == null ? null : entry.getCertificate();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return CREATED.get(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {
			if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
				throw new KeyStoreException("Only private keys with a certificate chain are kept");
			}
			store(alias, (PrivateKey) key, chain);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Encoded keys are not supported");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Certificate entries are not supported");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			ENTRIES.remove(alias);
			CREATED.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return ENTRIES.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return ENTRIES.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return ENTRIES.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			for (Map.Entry<String, KeyStore.PrivateKeyEntry> entry : ENTRIES.entrySet()) {
				if (entry.getValue().getCertificate().equals(cert)) return entry.getKey();
			}
			return null;
		}
	}
}
