// Replacement for the remote-execution library's logging output handler (the library is not
// available): writes each line of the output to the given logger.
package com.torrotro.overthere.util;

import com.torrotro.overthere.OverthereExecutionOutputHandler;

import org.slf4j.Logger;

public class LoggingOverthereExecutionOutputHandler implements OverthereExecutionOutputHandler {
    private final Logger logger;
    private final StringBuilder line = new StringBuilder();

    private LoggingOverthereExecutionOutputHandler(Logger logger) {
        this.logger = logger;
    }

    public static LoggingOverthereExecutionOutputHandler loggingOutputHandler(Logger logger) {
        return new LoggingOverthereExecutionOutputHandler(logger);
    }

    /** Characters are gathered until a line ends. */
    @Override
    public synchronized void handleChar(char c) {
        // The library's handler ignores characters and logs only handleLine; this one also logs
        // them as lines, so feeding both logs lines twice.
        if (c == '\n') {
            handleLine(line.toString());
            line.setLength(0);
        } else if (c != '\r') {
            line.append(c);
        }
    }

    @Override
    public void handleLine(String line) {
        logger.info(line);
    }
}
