package org.talend.crypto.common.crypt;

import org.talend.crypto.common.exception.WrongArgumentException;

/**
 * Stand-in for the engine's crypto library: the crypt versions. Wrapped data is the version's name,
 * a ':' and the encrypted text.
 */
public enum CryptVersions {
	V1(new Crypt());

	private final Crypt crypt;

	private CryptVersions(Crypt crypt) {
		this.crypt = crypt;
	}

	public static CryptVersions getCurrent() {
		return V1;
	}

	public static CryptVersions getFromWrappedData(String data) throws WrongArgumentException {
		for (CryptVersions version : values()) {
			if (data.startsWith(version.name() + ":")) {
				return version;
			}
		}
		throw new WrongArgumentException("no crypt version stands before ':' in the data", null);
	}

	public Crypt getCrypt() {
		return crypt;
	}
}
