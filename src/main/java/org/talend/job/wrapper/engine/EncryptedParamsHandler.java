/*
 * Reads decryption settings from the job's arguments, finds the job's context properties file
 * under the working directory, and decrypts the listed context values. The decryption uses a
 * crypto class loaded in an isolated class loader from configured jar folders. init must run
 * first, because it fills the fields and the ready flag that getSensitiveParametersDecrypted
 * reads. Diagnostics go to the console, and debug lines appear only when logDebug is set.
 */
package org.talend.job.wrapper.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public final class EncryptedParamsHandler {

	private static final String ERROR_LOG_MESSAGE_PREFIX = "job context file parameters decryptor: ";

	private static final String ARGUMENT_JOB_EXECUTION_CONTEXT_NAME = "--context=";
	private static final String ARGUMENT_ENCRYPTED_PARAMETERS_NAMES = "--encryptedParametersNames=";

	private static final String ARGUMENT_ENCRYPTION_LIBRARIES_PATH = "--encryptionLibrariesPath=";
	private static final String ARGUMENT_ENGINE_KEYPAIR_DIRECTORY_PATH = "--engineKeyPairDirectoryPath=";
	private static final String ARGUMENT_ENGINE_KEYPAIR_KEYSTORE = "--engineKeyPairKeyStore=";
	private static final String ARGUMENT_ENGINE_KEYPAIR_KEYSTORE_TYPE = "--engineKeyPairKeyStoreType=";
	private static final String ARGUMENT_ENGINE_KEYPAIR_KEYSTORE_PASSWORD = "--engineKeyPairKeyStorePassword=";

	private Path jobExecutionContextFilePath;
	private Collection<String> encryptedParametersNames;
	private File encryptionLibrariesDirectory;

	private Path engineKeyPairDirectory;
	private boolean engineKeyPairKeyStore;
	private String engineKeyPairKeyStoreType;
	private String engineKeyPairKeyStorePassword;

	/**
	 * Starts true, and each validated option ANDs its result in, so one invalid value keeps
	 * decryption off for the rest of the run.
	 */
	private boolean ready = true;

	private final boolean logDebug;

	public EncryptedParamsHandler(boolean logDebug) {
		this.logDebug = logDebug;
	}

	/**
	 * Returns the arguments minus the decryption options, but '--context=' is both read and kept
	 * because the job needs it too. Prefixes end in '=', so '--engineKeyPairKeyStoreType=JKS'
	 * never matches the shorter '--engineKeyPairKeyStore=' check. A repeated option is read again
	 * and ANDed into ready again.
	 */
	public List<String> init(List<String> args) {
		List<String> result = new ArrayList<>(args.size());
		for (String arg : args) {
			// decryption-specific arguments are consumed and not passed to the job
			if (arg.startsWith(ARGUMENT_ENCRYPTED_PARAMETERS_NAMES)) {
				ready &= initEncryptedParametersNames(getArgumentValue(arg, ARGUMENT_ENCRYPTED_PARAMETERS_NAMES));
				continue;

			} else if (arg.startsWith(ARGUMENT_ENCRYPTION_LIBRARIES_PATH)) {
				ready &= initEncryptionLibrariesDirectory(getArgumentValue(arg, ARGUMENT_ENCRYPTION_LIBRARIES_PATH));
				continue;

			} else if (arg.startsWith(ARGUMENT_ENGINE_KEYPAIR_DIRECTORY_PATH)) {
				ready &= initKeyPairDirectory(getArgumentValue(arg, ARGUMENT_ENGINE_KEYPAIR_DIRECTORY_PATH));
				continue;

			} else if (arg.startsWith(ARGUMENT_ENGINE_KEYPAIR_KEYSTORE)) {
				ready &= initKeyPairKeyStoreFlag(getArgumentValue(arg, ARGUMENT_ENGINE_KEYPAIR_KEYSTORE));
				continue;

			} else if (arg.startsWith(ARGUMENT_ENGINE_KEYPAIR_KEYSTORE_TYPE)) {
				// Type and password are stored as given, with no validation, and never affect
				// ready.
				engineKeyPairKeyStoreType = getArgumentValue(arg, ARGUMENT_ENGINE_KEYPAIR_KEYSTORE_TYPE);
				continue;

			} else if (arg.startsWith(ARGUMENT_ENGINE_KEYPAIR_KEYSTORE_PASSWORD)) {
				engineKeyPairKeyStorePassword = getArgumentValue(arg, ARGUMENT_ENGINE_KEYPAIR_KEYSTORE_PASSWORD);
				continue;

			} else if (arg.startsWith(ARGUMENT_JOB_EXECUTION_CONTEXT_NAME)) {
				ready &= initJobExecutionContextFilePath(getArgumentValue(arg, ARGUMENT_JOB_EXECUTION_CONTEXT_NAME));
			}

			result.add(arg);
		}

		return result;
	}

	/**
	 * Returns an empty map when not ready, when the file has no entries, or when none of the
	 * listed names occur in it; listed names missing from the file are skipped. Properties.load
	 * reads the stream as ISO 8859-1 with its escape rules, and read or decryption exceptions
	 * reach the caller.
	 */
	public Map<String, String> getSensitiveParametersDecrypted()
			throws IOException, ReflectiveOperationException, SecurityException {
		if (ready) {
			Properties jobContextFileProperties = new Properties();
			try (InputStream is = Files.newInputStream(jobExecutionContextFilePath)) {
				jobContextFileProperties.load(is);
				debugLog("jobContextFileProperties", jobContextFileProperties);

				if (!jobContextFileProperties.isEmpty()) {
					Map<String, String> jobContextEncryptedParameters = new HashMap<>();
					encryptedParametersNames.stream().forEach(e -> {
						if (jobContextFileProperties.containsKey(e)) {
							jobContextEncryptedParameters.put(e, jobContextFileProperties.getProperty(e));
						}
					});

					debugLog("jobContextEncryptedParameters", jobContextEncryptedParameters);
					if (!jobContextEncryptedParameters.isEmpty()) {
						return makeDecryption(jobContextEncryptedParameters);
					}
				}
			}
		}

		return Collections.emptyMap();
	}

	/**
	 * Decrypts values in place and returns the same map. If no jars are collected it logs an error
	 * and returns the values still encrypted.
	 */
	private Map<String, String> makeDecryption(Map<String, String> encryptedParams)
			throws IOException, ReflectiveOperationException, SecurityException {
		Collection<URL> encryptionLibrariesURLs = collectEncryptionLibrariesLocations();

		if (encryptionLibrariesURLs.isEmpty()) {
			errorLog("no any engine encryption libraries location is collected");

		} else {
			// A null parent means the JDK classes come from the bootstrap loader and nothing comes
			// from the launcher's classpath. The loader closes its jar files once the values are decrypted.
			try (URLClassLoader child = new URLClassLoader(encryptionLibrariesURLs.toArray(new URL[0]), null)) {
				// EngineCrypto is loaded and initialised through the child loader, so its crypto
				// and keypair dependencies resolve from the collected jars. Its constructor must
				// keep the (Path, boolean, String, String) signature used here.
				Class<?> engineCryptoClass = Class.forName("org.talend.job.wrapper.engine.EngineCrypto", true, child);
				Constructor<?> constructor = engineCryptoClass.getConstructor(Path.class, boolean.class, String.class, String.class);
				Object engineCrypto = constructor.newInstance(engineKeyPairDirectory, engineKeyPairKeyStore, engineKeyPairKeyStoreType,
						engineKeyPairKeyStorePassword);

				Method method = engineCryptoClass.getMethod("decrypt", String.class);
				for (Map.Entry<String, String> param : encryptedParams.entrySet()) {
					String paramValue = param.getValue();
					debugLog("---------", "---------");
					debugLog("encrypted", paramValue);

					// String.valueOf turns a null result into the text 'null'. A failure inside
					// decrypt arrives as InvocationTargetException and leaves the loop with the
					// exception.
					paramValue = String.valueOf(method.invoke(engineCrypto, paramValue));
					// Only the parameter name is logged here, so debug output shows which name was
					// decrypted but not its clear value.
					debugLog("decrypted", param.getKey());

					param.setValue(paramValue);
				}
			}
		}

		return encryptedParams;
	}

	/**
	 * Gathers .jar files directly inside the libraries directory, then those directly inside its
	 * parent, without descending into subfolders. getAbsoluteFile gives a relative path such as
	 * 'libs' a parent, the working directory.
	 */
	private Collection<URL> collectEncryptionLibrariesLocations() throws MalformedURLException {
		Collection<URL> encryptionLibraries = new ArrayList<>();

		// from encryption libraries directory
		for (File file : encryptionLibrariesDirectory
				.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"))) {
			encryptionLibraries.add(file.toURI().toURL());
		}

		// from parent of encryption libraries directory
		for (File file : encryptionLibrariesDirectory.getAbsoluteFile().getParentFile()
				.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"))) {
			encryptionLibraries.add(file.toURI().toURL());
		}

		debugLog("encryptionLibraries", encryptionLibraries);
		return encryptionLibraries;
	}

	private boolean initKeyPairDirectory(String engineKeyPairDirectoryPath) {
		if (nullOrEmpty(engineKeyPairDirectoryPath)) {
			errorLog("engine keypair directory is not specified");
			return false;
		}

		this.engineKeyPairDirectory = Paths.get(engineKeyPairDirectoryPath);
		if (!engineKeyPairDirectory.toFile().isDirectory()) {
			errorLog("engine keypair location does not exist or is not directory - " + engineKeyPairDirectoryPath);
			return false;
		}

		debugLog("engineKeyPairDirectoryPath", engineKeyPairDirectory);
		return true;
	}

	private boolean initKeyPairKeyStoreFlag(String keyPairKeyStoreFlag) {
		if (nullOrEmpty(keyPairKeyStoreFlag)) {
			errorLog("engine keypair keystore flag is not specified");
			return false;
		}

		debugLog("keyPairKeyStoreFlag", keyPairKeyStoreFlag);
		// Any non-blank value is accepted, so 'yes' selects the file store exactly as 'false'
		// does.
		this.engineKeyPairKeyStore = Boolean.valueOf(keyPairKeyStoreFlag);
		return true;
	}

	private boolean initEncryptionLibrariesDirectory(String encryptionLibrariesPath) {
		if (nullOrEmpty(encryptionLibrariesPath)) {
			errorLog("engine encryption libraries directory is not specified");
			return false;
		}

		this.encryptionLibrariesDirectory = new File(encryptionLibrariesPath);
		if (!encryptionLibrariesDirectory.isDirectory()) {
			errorLog("engine encryption libraries location does not exist or is not directory - " + encryptionLibrariesPath);
			return false;
		}

		debugLog("encryptionLibrariesDirectory", encryptionLibrariesDirectory);
		return true;
	}

	private boolean initEncryptedParametersNames(String encryptedParametersNamesString) {
		if (nullOrEmpty(encryptedParametersNamesString)) {
			errorLog("encrypted parameters names are not specified");
			return false;
		}

		// Names are split on commas without trimming: 'a, b' yields 'a' and ' b', and ' b' will
		// not match a property key 'b'.
		this.encryptedParametersNames = Arrays.asList(encryptedParametersNamesString.split(","));
		debugLog("encryptedParametersNames", encryptedParametersNames);
		return true;
	}

	/**
	 * init job context file path; returns false if the context file is not found under the working directory
	 */
	private boolean initJobExecutionContextFilePath(String jobExecutionContextName) {
		if (nullOrEmpty(jobExecutionContextName)) {
			errorLog("job context name is not specified");
			return false;
		}
		debugLog("jobExecutionContextName", jobExecutionContextName);

		// Resolving the empty path gives the process working directory, which is the root of the
		// search.
		String jobExecutionDirectoryPath = FileSystems.getDefault().getPath("").toAbsolutePath().toString();
		debugLog("jobExecutionDirectoryPath", jobExecutionDirectoryPath);

		// The context name becomes a file name, so 'Default' is searched for as
		// 'Default.properties'.
		jobExecutionContextFilePath = getJobExecutionContextPropertyFilePath(jobExecutionDirectoryPath,
				jobExecutionContextName + ".properties");
		debugLog("jobExecutionContextFilePath", jobExecutionContextFilePath);

		return null != jobExecutionContextFilePath;
	}

	private Path getJobExecutionContextPropertyFilePath(String jobExecutionDirectoryPath, String contextPropertyFileName) {
		// Files.walk descends the whole tree without following symbolic links, and findFirst keeps
		// the first exact name match in walk order. UncheckedIOException is caught because errors
		// during traversal arrive that way. Each failure logs and returns null, which makes init
		// turn ready false.
		try (Stream<Path> walkStream = Files.walk(Paths.get(jobExecutionDirectoryPath))) {
			return walkStream.filter(p -> p.toFile().isFile())
					.filter(p -> p.getFileName().toString()
							.equals(contextPropertyFileName))
					.findFirst().orElse(null);

		} catch (IOException | UncheckedIOException e) {
			errorLog("failed to find job execution context property file under " + jobExecutionDirectoryPath + " - "
					+ e.getMessage());
			return null;
		}
	}

	private static String getArgumentValue(String argument, String argumentName) {
		return argument.substring(argumentName.length());
	}

	private static boolean nullOrEmpty(String string) {
		// Whitespace-only values count as empty, so '--context=  ' is rejected.
		return (string == null) || string.trim().isEmpty();
	}

	private void debugLog(String message, Object value) {
		if (logDebug) {
			// Written to System.out as '### label: value', and only when logDebug was set at
			// construction.
			System.out.println("### " + message + ": " + value);
		}
	}

	private void errorLog(String error) {
		// Errors print whether or not logDebug is set, always with the shared prefix.
		System.err.println(ERROR_LOG_MESSAGE_PREFIX + error);
	}

}
