/*
 * Log4j 2 counterpart of the V1 sink: the logger comes from LogManager, ERR text is logged at
 * error level and OUT text at info level, and the stream captured by the enum is handed back
 * unchanged.
 */
package org.talend.job.wrapper;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemPrintStreamLog4jV2Logger implements SystemPrintStreamLogger {

	private final boolean error;

	private final Logger logger;

	private final PrintStream originalSystemStream;

	public SystemPrintStreamLog4jV2Logger(SystemPrintStream sysPrtStream) {
		this.error = SystemPrintStream.ERR == sysPrtStream;
		this.logger = LogManager.getLogger(sysPrtStream.getLoggerName());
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
