/*
 * Strips launcher-only options from the command line, optionally replaces encrypted context values
 * with decrypted ones, and optionally routes the console streams to Log4j. It then runs the job
 * class's static main by reflection with the remaining arguments. Decryption runs before routing,
 * so its console messages reach the real console, and a finally block undoes the routing whether
 * the job returns or throws.
 */
package org.talend.job.wrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.talend.job.wrapper.engine.EncryptedParamsHandler;

/**
 * Job launcher:
 * - decrypt sensitive data in context file
 * - route System.out/err to Log4j logger
 * - invoke main job class via reflection
 */
public final class JobLauncher {

	/**
	 * Every prefix ends in '=', so each match is exact:
	 * '-encrypted_job_parameters_processing_log_debug=true' does not start with
	 * '-encrypted_job_parameters=' because an underscore follows 'parameters', and branch order
	 * cannot send it to the wrong option.
	 */
	private static final String ARG_JOB_ORIGINAL_CLASS_NAME = "-job_class_name=";

	private static final String ARG_LOG_JOB_SYSTEM_STREAMS = "-log_job_system_streams=";
	private static final String ARG_ENCRYPTED_JOB_PARAMETERS = "-encrypted_job_parameters=";
	private static final String ARG_ENCRYPTED_JOB_PARAMETERS_PROCESSING_LOG_DEBUG = "-encrypted_job_parameters_processing_log_debug=";

	private JobLauncher() {
	}

	public static void main(String[] args) throws Exception {
		if (null == args) {
			throw new IllegalArgumentException("no job class specified");
		}
		String jobClassName = null;

		boolean logJobSystemStreams = false;
		boolean encryptedJobParameters = false;
		boolean encryptedJobParametersProcessingLogDebug = false;

		List<String> arguments = new ArrayList<>();

		// iterate over arguments to find mandatory job class and other custom arguments
		for (String arg : args) {
			if (arg.startsWith(ARG_JOB_ORIGINAL_CLASS_NAME)) {
				jobClassName = arg.substring(ARG_JOB_ORIGINAL_CLASS_NAME.length());

			} else if (arg.startsWith(ARG_ENCRYPTED_JOB_PARAMETERS)) {
				// Boolean.valueOf gives true only for 'true' in any letter case, so '1' or 'yes'
				// leave the option off.
				encryptedJobParameters = Boolean.valueOf(arg.substring(ARG_ENCRYPTED_JOB_PARAMETERS.length()));

			} else if (arg.startsWith(ARG_ENCRYPTED_JOB_PARAMETERS_PROCESSING_LOG_DEBUG)) {
				encryptedJobParametersProcessingLogDebug = Boolean.valueOf(
						arg.substring(ARG_ENCRYPTED_JOB_PARAMETERS_PROCESSING_LOG_DEBUG.length()));

			} else if (arg.startsWith(ARG_LOG_JOB_SYSTEM_STREAMS)) {
				logJobSystemStreams = Boolean.valueOf(arg.substring(ARG_LOG_JOB_SYSTEM_STREAMS.length()));

			} else {
				// Unrecognised arguments go to the job unchanged and in their given order.
				arguments.add(arg);
			}
		}

		if (null == jobClassName) {
			throw new IllegalArgumentException("no job class specified");
		}

		if (encryptedJobParameters) {
			arguments = decryptSensitiveContextParameters(arguments, encryptedJobParametersProcessingLogDebug);
		}

		if (logJobSystemStreams) {
			// route System.out/err to Log4j logger
			SystemPrintStreamsRouter.routeSystemStreamsToLoggers();
		}

		try {
			Class<?> clazz = Class.forName(jobClassName);
			Method method = clazz.getMethod("main", String[].class);
			// The cast passes the array as the single String[] parameter instead of spreading it
			// as varargs. The null receiver works because main is static, and an exception thrown
			// by the job arrives wrapped in InvocationTargetException.
			method.invoke(null, (Object) arguments.toArray(new String[0]));

		} finally {
			if (logJobSystemStreams) {
				// stop to route System.out/err to Log4j logger
				SystemPrintStreamsRouter.restoreDefaultSystemStreams();
			}
		}
	}

	/**
	 * Decrypted pairs are appended after the filtered arguments as '--context_param=name=value',
	 * so k decrypted to v gives '--context_param=k=v'. On any failure only the message is printed
	 * and the unfiltered list is returned, so the job still starts, with the decryption options
	 * still in its arguments.
	 */
	private static List<String> decryptSensitiveContextParameters(List<String> arguments,
			boolean encryptedJobParametersProcessingLogDebug) {
		try {
			EncryptedParamsHandler encryptedParamsHandler = new EncryptedParamsHandler(
					encryptedJobParametersProcessingLogDebug);
			List<String> filteredArguments = encryptedParamsHandler.init(arguments);
			Map<String, String> decryptedParams = encryptedParamsHandler.getSensitiveParametersDecrypted();
			decryptedParams.entrySet().stream()
					.forEach(e -> filteredArguments.add(String.format("--context_param=%s=%s", e.getKey(), e.getValue())));
			return filteredArguments;

		} catch (Exception e) {
			System.out.println("cannot decrypt task parameters sensitive values: " + e.getMessage());

			return arguments;
		}
	}

}
