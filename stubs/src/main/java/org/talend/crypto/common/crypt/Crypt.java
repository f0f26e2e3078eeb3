package org.talend.crypto.common.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.talend.crypto.common.exception.WrongArgumentException;

/**
 * Stand-in for the engine's crypto library: the crypt of a version, RSA with PKCS#1 v1.5 padding
 * over the Base64 text that follows the version's prefix.
 */
public class Crypt {

	public String getContainerKeyPairAlgo() {
		return "RSA";
	}

	public String decryptAtContainer(PrivateKey privateKey, String data) throws WrongArgumentException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] encrypted = Base64.getDecoder().decode(data.substring(data.indexOf(':') + 1));
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);

		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new WrongArgumentException("cannot decrypt the data", e);
		}
	}
}
