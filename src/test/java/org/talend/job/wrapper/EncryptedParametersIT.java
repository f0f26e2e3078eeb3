/*
 * Encrypts context values with RSA under a fresh key pair, writes them to a properties file in
 * target/it, runs JobLauncher with the encrypted-parameter options, and checks the arguments that
 * PrintArgumentsJob received. The key material is either raw key files or a PKCS12 key store made
 * by keytool. Most tests run the launcher in-process through launch and read the job's static
 * arguments. One test starts a separate JVM in target, so relative library and key paths resolve
 * there. When the keys don't match, the job gets its arguments unchanged.
 */
package org.talend.job.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/**
 * Runs after packaging: EngineCrypto comes from target/job-wrapper.jar and the stand-ins from
 * target/encryption-libs, as the engine lays them out.
 */
class EncryptedParametersIT {

	private static final Path DIR = Paths.get("target", "it");

	private static final String PASSWORD = "changeit";

	@Test
	void decryptsWithFileStore() throws Exception {
		Path store = DIR.resolve("files");
		PublicKey publicKey = writeKeyFiles(store).getPublic();

		// "--engineKeyPairKeyStore=false" selects private.key and public.key in the store
		// directory rather than a key store file.
		assertDecrypted("FileStore", launch("FileStore", publicKey, store, "--engineKeyPairKeyStore=false"));
	}

	@Test
	void decryptsWithPkcs12KeyStore() throws Exception {
		Path store = Files.createDirectories(DIR.resolve("keystore"));
		Path file = store.resolve("keypair.keystore");
		// keytool -genkeypair fails when the alias already exists, so a key store left by an
		// earlier run is removed first.
		Files.deleteIfExists(file);
		// The key store is PKCS12 and uses one password for both the store and the entry
		// "keypair", so the same password can be passed to the launcher.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "keypair", "-keyalg", "RSA", "-dname", "CN=engine", "-storetype", "PKCS12",
				"-keystore", file.toString(), "-storepass", PASSWORD).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		PublicKey publicKey = keyStore.getCertificate("keypair").getPublicKey();

		assertDecrypted("KeyStore", launch("KeyStore", publicKey, store, "--engineKeyPairKeyStore=true",
				"--engineKeyPairKeyStoreType=PKCS12", "--engineKeyPairKeyStorePassword=" + PASSWORD));
	}

	@Test
	void decryptsWithLibrariesPathGivenAsABareFolderName() throws Exception {
		PublicKey publicKey = writeKeyFiles(DIR.resolve("bare")).getPublic();
		writeContext("Bare", publicKey);
		// A separate JVM with working directory target, so "encryption-libs" and "it/bare" are
		// bare paths relative to it. UTF-8 output keeps "wörd" intact for the UTF-8 reader below.
		Process launcher = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-cp", "job-wrapper.jar" + File.pathSeparator + "test-classes",
				JobLauncher.class.getName(), "-job_class_name=" + PrintArgumentsJob.class.getName(),
				"-encrypted_job_parameters=true", "--context=Bare", "x", "--encryptedParametersNames=db_password,token",
				"--encryptionLibrariesPath=encryption-libs", "--engineKeyPairDirectoryPath=it/bare",
				"--engineKeyPairKeyStore=false").directory(new File("target")).redirectError(Redirect.INHERIT).start();
		// The job prints each argument on its own line, so the lines are its arguments. All output
		// is read before waitFor, so the child cannot block on a full pipe.
		List<String> got = new BufferedReader(new InputStreamReader(launcher.getInputStream(), StandardCharsets.UTF_8))
				.lines().collect(Collectors.toList());

		assertEquals(0, launcher.waitFor());
		assertDecrypted("Bare", got);
	}

	@Test
	void runsTheJobWithItsArgumentsUnchangedWhenTheKeysAreOfAnotherPair() throws Exception {
		Path store = DIR.resolve("other");
		writeKeyFiles(store);
		// The values are encrypted with this unrelated key, so the private key on disk cannot
		// decrypt them. The expected list shows that the launcher's "--" options reach the job,
		// while the "-" options are still removed.
		PublicKey anotherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();

		assertEquals(Arrays.asList("--context=OtherPair", "x", "--encryptedParametersNames=db_password,token",
				"--encryptionLibrariesPath=target/encryption-libs", "--engineKeyPairDirectoryPath=" + store,
				"--engineKeyPairKeyStore=false"), launch("OtherPair", anotherKey, store, "--engineKeyPairKeyStore=false"));
	}

	/**
	 * getEncoded gives X.509 for the public key and PKCS#8 for the private key, the formats the
	 * key pair reader decodes. Existing files are overwritten.
	 */
	private static KeyPair writeKeyFiles(Path store) throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Files.createDirectories(store);
		Files.write(store.resolve("private.key"), keys.getPrivate().getEncoded());
		Files.write(store.resolve("public.key"), keys.getPublic().getEncoded());
		return keys;
	}

	/** Writes the context file under the working directory and gives the arguments the job got. */
	private static List<String> launch(String context, PublicKey publicKey, Path store, String... storeArguments)
			throws Exception {
		writeContext(context, publicKey);
		List<String> arguments = new ArrayList<>(Arrays.asList("-job_class_name=" + PrintArgumentsJob.class.getName(),
				"-encrypted_job_parameters=true", "--context=" + context, "x", "--encryptedParametersNames=db_password,token",
				"--encryptionLibrariesPath=target/encryption-libs", "--engineKeyPairDirectoryPath=" + store));
		arguments.addAll(Arrays.asList(storeArguments));

		JobLauncher.main(arguments.toArray(new String[0]));
		// Valid only because the job runs inside JobLauncher.main before it returns; the array is
		// static and is replaced on every run.
		return Arrays.asList(PrintArgumentsJob.arguments);
	}

	private static void writeContext(String context, PublicKey publicKey) throws Exception {
		// "unlisted" is encrypted but not named in --encryptedParametersNames. assertDecrypted's
		// exact list checks that it is not passed. The first value checks that ':', '=' and a
		// non-ASCII character survive.
		Files.write(DIR.resolve(context + ".properties"), Arrays.asList("db_password=" + encrypt(publicKey, "pa:ss=wörd"),
				"token=" + encrypt(publicKey, "t0ken"), "unlisted=" + encrypt(publicKey, "unlisted")));
	}

	private static String encrypt(PublicKey publicKey, String value) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// Gives "V1:" followed by Base64 of the PKCS#1 v1.5 ciphertext, the wrapped form the
		// decrypting side expects.
		return "V1:" + Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
	}

	/** The job's own arguments keep their order; the decrypted ones follow in any order. */
	private static void assertDecrypted(String context, List<String> got) {
		assertEquals(Arrays.asList("--context=" + context, "x"), got.subList(0, 2));
		// Sorting removes the order of the decrypted arguments: "--context_param=db_password"
		// sorts before "--context_param=token".
		assertEquals(Arrays.asList("--context_param=db_password=pa:ss=wörd", "--context_param=token=t0ken"),
				got.subList(2, got.size()).stream().sorted().collect(Collectors.toList()));
	}
}
