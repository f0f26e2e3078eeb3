package org.talend.ipaas.rt.keypair.manager.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.talend.ipaas.rt.keypair.manager.KeypairStoreManager;

/**
 * Stand-in for the engine's key pair manager: reads the key pair from a directory, either
 * private.key (PKCS#8, DER) and public.key (X.509, DER), or the entry "keypair" of the key store
 * keypair.keystore. Missing files or entry give a store without keys.
 */
public final class KeypairStoreFactory {

	private static final String KEYSTORE_ENTRY = "keypair";

	private KeypairStoreFactory() {
	}

	public static KeypairStoreManager initializeStore(KeyFactory keyFactory, KeypairStoreType type, Path directory,
			String keyStoreType, String keyStorePassword) throws GeneralSecurityException, IOException {
		return new KeypairStoreManager(KeypairStoreType.KEYSTORE == type
				? readKeyStore(directory.resolve("keypair.keystore"), keyStoreType, keyStorePassword)
				: readKeyFiles(keyFactory, directory.resolve("private.key"), directory.resolve("public.key")));
	}

	private static KeyPair readKeyFiles(KeyFactory keyFactory, Path privateKey, Path publicKey)
			throws GeneralSecurityException, IOException {
		if (!Files.isRegularFile(privateKey) || !Files.isRegularFile(publicKey)) {
			return null;
		}
		return new KeyPair(keyFactory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicKey))),
				keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKey))));
	}

	private static KeyPair readKeyStore(Path file, String keyStoreType, String keyStorePassword)
			throws GeneralSecurityException, IOException {
		if (!Files.isRegularFile(file)) {
			return null;
		}
		char[] password = null == keyStorePassword ? null : keyStorePassword.toCharArray();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		try (InputStream in = Files.newInputStream(file)) {
			keyStore.load(in, password);
		}
		Key key = keyStore.getKey(KEYSTORE_ENTRY, password);
		Certificate certificate = keyStore.getCertificate(KEYSTORE_ENTRY);
		if (!(key instanceof PrivateKey) || null == certificate) {
			return null;
		}
		return new KeyPair(certificate.getPublicKey(), (PrivateKey) key);
	}
}
