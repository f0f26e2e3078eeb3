package org.talend.job.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Hands each line written to it, without its line end, to the logger. Bytes written while the
 * logger is logging, such as Log4j's own warnings on System.err, go to the logger's original stream
 * instead of back into the logger, which would call itself without end.
 */
public class LoggingOutputStream extends OutputStream {

	private final SystemPrintStreamLogger logger;

	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	private boolean logging;

	public LoggingOutputStream(SystemPrintStreamLogger logger) {
		this.logger = logger;
	}

	@Override
	public void write(int b) {
		if (logging) {
			logger.getOriginalSystemPrintStream().write(b);

		} else if ('\n' == b) {
			String message = line.toString();
			line.reset();
			logging = true;
			try {
				// A CR before the LF is dropped too, so "x\r\n" logs as "x".
				logger.log(message.endsWith("\r") ? message.substring(0, message.length() - 1) : message);
			} finally {
				// Cleared in finally, so a log call that throws does not leave every later byte
				// going to the original stream.
				logging = false;
			}

		} else {
			line.write(b);
		}
	}
}
