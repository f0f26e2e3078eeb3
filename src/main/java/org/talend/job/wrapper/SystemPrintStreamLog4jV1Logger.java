/*
 * Log4j 1 sink for one console stream: text from the ERR constant is logged at error level and
 * text from OUT at info level, under that constant's logger name, while the captured console
 * stream stays available.
 */
package org.talend.job.wrapper;

import java.io.PrintStream;

import org.apache.log4j.Logger;

public class SystemPrintStreamLog4jV1Logger implements SystemPrintStreamLogger {

	private final boolean error;

	private final Logger logger;

	private final PrintStream originalSystemStream;

	public SystemPrintStreamLog4jV1Logger(SystemPrintStream sysPrtStream) {
		this.error = SystemPrintStream.ERR == sysPrtStream;
		this.logger = Logger.getLogger(sysPrtStream.getLoggerName());
		this.originalSystemStream = sysPrtStream.getOriginalStream();
	}

	@Override
	public void log(String message) {
		if (error) {
			logger.error(message);
		} else {
			logger.info(message);
		}

	}

	@Override
	public PrintStream getOriginalSystemPrintStream() {
		return originalSystemStream;
	}
}
