/*
 * Pairs each console stream with the Log4j logger name used for it and the stream that was
 * installed when this enum was first initialised.
 */
package org.talend.job.wrapper;

import java.io.PrintStream;

public enum SystemPrintStream {
	OUT("SystemOut", System.out), ERR("SystemErr", System.err);

	private final String loggerName;
	private final PrintStream originalStream;

	private SystemPrintStream(String loggerName, PrintStream originalStream) {
		this.loggerName = loggerName;
		this.originalStream = originalStream;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public PrintStream getOriginalStream() {
		return originalStream;
	}

}
