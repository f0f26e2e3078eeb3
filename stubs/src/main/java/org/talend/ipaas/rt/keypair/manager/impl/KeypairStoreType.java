package org.talend.ipaas.rt.keypair.manager.impl;

/**
 * Stand-in for the engine's key pair manager: KEYSTORE reads keypair.keystore, FILESTORE reads
 * private.key and public.key.
 */
public enum KeypairStoreType {
	KEYSTORE, FILESTORE
}
