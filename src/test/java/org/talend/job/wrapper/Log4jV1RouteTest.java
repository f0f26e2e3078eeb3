package org.talend.job.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

/**
 * Runs in a Surefire execution of its own, whose classpath leaves Log4j 2 out.
 */
class Log4jV1RouteTest {

	/**
	 * The job prints "x\r" and a line end, and the CR is dropped, so the event reads "x".
	 */
	private static final String[] ARGUMENTS = { "-job_class_name=" + PrintArgumentsJob.class.getName(),
			"-log_job_system_streams=true", "x\r" };

	@Test
	void routesStreamsToLog4jV1WithAndWithoutConfiguration() throws Exception {
		// without configuration, Log4j 1 warns on System.err from inside the log call: that goes to
		// the console stream, which the launcher takes when it first routes
		PrintStream err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setErr(new PrintStream(console, true));
		try {
			JobLauncher.main(ARGUMENTS);
		} finally {
			System.setErr(err);
		}
		assertTrue(console.toString().contains("log4j:WARN No appenders could be found"),
				console.toString());

		StringWriter events = new StringWriter();
		// With an appender, the second run logs to events. Each event becomes logger, level and
		// message, ended by '|'.
		Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%c %p %m|"), events));
		JobLauncher.main(ARGUMENTS);

		// Only the second run appears, since the appender was added after the first.
		assertEquals("SystemOut INFO system error/output streams are routed to Log4j V1|SystemOut INFO x|",
				events.toString());
	}
}
