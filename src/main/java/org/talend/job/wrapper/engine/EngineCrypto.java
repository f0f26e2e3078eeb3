/*
 * Loads the engine private key from a key store or a file store and decrypts wrapped values with
 * it. EncryptedParamsHandler builds this class reflectively inside its isolated class loader.
 */
package org.talend.job.wrapper.engine;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;

import org.talend.crypto.common.crypt.CryptVersions;
import org.talend.crypto.common.exception.WrongArgumentException;
import org.talend.ipaas.rt.keypair.manager.KeypairStoreManager;
import org.talend.ipaas.rt.keypair.manager.impl.KeypairStoreFactory;
import org.talend.ipaas.rt.keypair.manager.impl.KeypairStoreType;

public class EngineCrypto {
    private static final String KEYSTORE_PASSWORD_ENVIRONMENT_VARIABLE = "ORG_TALEND_IPAAS_RT_KEYPAIR_MANAGER_KEYPAIR_KEYSTORE_PASSWORD";
	private final PrivateKey privateKey;

	public EngineCrypto(Path keyPairDirectory, boolean useKeyStore, String keyStoreType, String keyStorePassword)
            throws GeneralSecurityException, IOException {
        // The key algorithm comes from the current crypt version and the store kind from the flag.
        // When a JVM system property with the constant's name is set, it overrides the password
        // argument.
        KeypairStoreManager keypairStoreManager = KeypairStoreFactory.initializeStore(KeyFactory.getInstance(CryptVersions.getCurrent().getCrypt().getContainerKeyPairAlgo()),
                useKeyStore ? KeypairStoreType.KEYSTORE : KeypairStoreType.FILESTORE, keyPairDirectory, keyStoreType,
                System.getProperty(KEYSTORE_PASSWORD_ENVIRONMENT_VARIABLE, keyStorePassword));

        if (!keypairStoreManager.areKeysStored()) {
            throw new IllegalArgumentException("cannot find engine private key in specified keypair storage");
        }

        privateKey = keypairStoreManager.getKeys().getPrivate();
	}

	public String decrypt(String data) {
		try {
			// The crypt version is read from the wrapped data itself, so the decryptor follows the
			// value rather than the current version. WrongArgumentException is rethrown as an
			// unchecked exception.
			return CryptVersions.getFromWrappedData(data).getCrypt().decryptAtContainer(privateKey, data);

		} catch (WrongArgumentException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
