package org.talend.ipaas.rt.keypair.manager;

import java.security.KeyPair;

/**
 * Stand-in for the engine's key pair manager: the key pair that KeypairStoreFactory read, or none.
 */
public class KeypairStoreManager {

	private final KeyPair keys;

	public KeypairStoreManager(KeyPair keys) {
		this.keys = keys;
	}

	public boolean areKeysStored() {
		return null != keys;
	}

	public KeyPair getKeys() {
		return keys;
	}
}
