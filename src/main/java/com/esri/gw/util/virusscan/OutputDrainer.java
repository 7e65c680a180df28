/*
 * Reads a scanner process's standard output and then its standard error into a shared
 * StringBuilder, then waits for the process and returns its exit code. It runs as a Callable so
 * that the caller can bound the whole wait with a timeout.
 */
package com.esri.gw.util.virusscan;

import java.io.BufferedReader;
import java.util.concurrent.Callable;

class OutputDrainer implements Callable<Integer> {
	final BufferedReader		stdInReader;
	final StringBuilder			sb;
	final BufferedReader		stdErrReader;
	final Process				process;

	final SophosScanner owner;

	OutputDrainer(SophosScanner p, BufferedReader stdin,
			StringBuilder strbuilder, BufferedReader stdErr, Process proc) {
		
			this.owner = p;
			this.stdInReader = stdin;
			this.sb = strbuilder;
			this.stdErrReader = stdErr;
			this.process = proc;
	}

	@Override
	public Integer call() throws Exception {
		String line;
		// Drain standard output, then standard error, into the buffer
		
		while ((line = stdInReader.readLine()) != null) {
			sb.append(line);
		}

		while ((line = stdErrReader.readLine()) != null) {
			sb.append(line);
		}
		// Both streams have reached end of file by now, and waiting here means exitValue on the
		// next line does not throw IllegalThreadStateException.
		process.waitFor();
		return process.exitValue();
	}

}
