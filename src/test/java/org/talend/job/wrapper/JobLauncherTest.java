/*
 * Runs JobLauncher.main in-process with PrintArgumentsJob and checks three things: the launcher's
 * own options are filtered out of the job's arguments, a run without a job class fails, and with
 * stream logging on the job's output reaches Log4j 2. The last test also checks that System.out
 * and System.err are restored even when the job throws.
 */
package org.talend.job.wrapper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

class JobLauncherTest {

	private static final String JOB = "-job_class_name=" + PrintArgumentsJob.class.getName();

	@Test
	void passesEveryUnknownArgumentInOrderAndTheLastJobClassCounts() throws Exception {
		// Every "-" launcher option is removed wherever it stands. The first job class would fail
		// to load, so the run passing shows that the later one is used.
		JobLauncher.main(new String[] { "-job_class_name=no.such.Job", "a", "-log_job_system_streams=false",
				"--context=Prod", "-encrypted_job_parameters_processing_log_debug=true", JOB, "-b" });

		assertArrayEquals(new String[] { "a", "--context=Prod", "-b" }, PrintArgumentsJob.arguments);
	}

	@Test
	void refusesToStartWithoutJobClass() {
		Exception e = assertThrows(IllegalArgumentException.class, () -> JobLauncher.main(new String[] { "a" }));
		assertEquals("no job class specified", e.getMessage());
	}

	@Test
	void routesStreamsToLog4jV2AndRestoresThemWhenTheJobThrows() {
		List<String> events = new ArrayList<>();
		// Records each event as "logger level message"; it has no filter or layout.
		AbstractAppender appender = new AbstractAppender("events", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				events.add(event.getLoggerName() + " " + event.getLevel() + " " + event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		LoggerContext context = LoggerContext.getContext(false);
		LoggerConfig root = context.getConfiguration().getRootLogger();
		// The level is set and loggers are updated so that INFO events reach the appender.
		root.addAppender(appender, Level.INFO, null);
		root.setLevel(Level.INFO);
		context.updateLoggers();
		PrintStream out = System.out;
		PrintStream err = System.err;

		Exception e = assertThrows(InvocationTargetException.class,
				() -> JobLauncher.main(new String[] { JOB, "-log_job_system_streams=true", "x", "fail" }));

		// Removed before the assertions, so that a failing assertion does not leave the appender
		// on the root logger for later tests.
		root.removeAppender("events");
		assertEquals("job failed", e.getCause().getMessage());
		assertSame(out, System.out);
		assertSame(err, System.err);
		// The exact list shows a routing notice first, one INFO event per printed line with its
		// line end stripped, the err line at ERROR under SystemErr, and no event for the thrown
		// exception.
		assertEquals(List.of("SystemOut INFO system error/output streams are routed to Log4j V2", "SystemOut INFO x",
				"SystemOut INFO fail", "SystemErr ERROR job failed"), events);
	}
}
