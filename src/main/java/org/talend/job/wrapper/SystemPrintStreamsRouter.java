/*
 * Replaces System.out and System.err with autoflushing print streams that feed Log4j, picking
 * version 2 when both versions are on the classpath. Restoring puts back the streams captured by
 * the SystemPrintStream enum.
 */
package org.talend.job.wrapper;

import java.io.PrintStream;

public final class SystemPrintStreamsRouter {

	private SystemPrintStreamsRouter() {
	}

	public static void routeSystemStreamsToLoggers() {
		if (isClassExist("org.apache.logging.log4j.LogManager")) {
			// The enum constant is evaluated before System.setOut runs, so on the enum's first use
			// it captures the console stream rather than this replacement.
			System.setOut(new PrintStream(new LoggingOutputStream(new SystemPrintStreamLog4jV2Logger(SystemPrintStream.OUT)), true));
			System.setErr(new PrintStream(new LoggingOutputStream(new SystemPrintStreamLog4jV2Logger(SystemPrintStream.ERR)), true));
			System.out.println("system error/output streams are routed to Log4j V2");

		} else if (isClassExist("org.apache.log4j.Logger")) {
			System.setOut(new PrintStream(new LoggingOutputStream(new SystemPrintStreamLog4jV1Logger(SystemPrintStream.OUT)), true));
			System.setErr(new PrintStream(new LoggingOutputStream(new SystemPrintStreamLog4jV1Logger(SystemPrintStream.ERR)), true));
			System.out.println("system error/output streams are routed to Log4j V1");

		} else {
			// With neither Log4j present the streams stay as they are, and a later restore just
			// reinstalls the captured ones.
			System.err.println("cannot find Log4j (neither V1 nor v2) for routing system error/output streams");
		}
	}

	public static void restoreDefaultSystemStreams() {
		System.setOut(SystemPrintStream.OUT.getOriginalStream());
		System.setErr(SystemPrintStream.ERR.getOriginalStream());
	}

	private static boolean isClassExist(String className) {
		try {
			// Passing false checks presence without running static initialisers. Errors other than
			// ClassNotFoundException are printed and also count as absent.
			Class.forName(className, false, SystemPrintStreamsRouter.class.getClassLoader());
			return true;

		} catch (ClassNotFoundException e) {
			// class is absent
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
}
