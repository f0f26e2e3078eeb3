package org.talend.job.wrapper;

import java.util.Arrays;

/**
 * The tests' job class, and the README's: prints each argument it gets on a line of System.out;
 * given "fail", it prints "job failed" on System.err and throws.
 */
public class PrintArgumentsJob {

	/**
	 * Overwritten by each run, so tests read what the last run got.
	 */
	static String[] arguments;

	public static void main(String[] args) {
		arguments = args;
		for (String arg : args) {
			System.out.println(arg);
		}
		if (Arrays.asList(args).contains("fail")) {
			System.err.println("job failed");
			throw new IllegalStateException("job failed");
		}
	}
}
