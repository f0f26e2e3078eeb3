/*
 * Contract for a sink that logs console text and exposes the console stream it stands in for.
 */
package org.talend.job.wrapper;

import java.io.PrintStream;

public interface SystemPrintStreamLogger {
	void log(String message);

	PrintStream getOriginalSystemPrintStream();
}
