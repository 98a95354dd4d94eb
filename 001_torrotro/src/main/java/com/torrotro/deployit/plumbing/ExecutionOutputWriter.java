/*
 * Writer that passes every write through to a wrapped writer and also reports it to a set of
 * output handlers. Closing it closes the Closeable handlers first and then the wrapped writer.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.overthere.OverthereExecutionOutputHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionOutputWriter extends Writer {
    private static final Logger logger = LoggerFactory.getLogger(ExecutionOutputWriter.class);
    protected Writer out;
    protected OverthereExecutionOutputHandler[] outputHandlers;

    public ExecutionOutputWriter(Writer out, OverthereExecutionOutputHandler... outputHandlers) {
        // Passing out to super makes it the lock object used by Writer's own methods.
        super(out);

        this.out = out;
        this.outputHandlers = outputHandlers;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write(cbuf, off, len);

        // Single-character writes, which is what Writer.write(int) produces, go to handleChar. Any
        // longer chunk, even one holding several lines or a partial line, goes to handleLine as
        // one string, and a zero-length write sends an empty string.
        if (len == 1) {
            notifyChar(cbuf[off]);
        } else {
            notifyLine(String.valueOf(cbuf, off, len));
        }
    }


    private void notifyChar(char c) {
        for (OverthereExecutionOutputHandler outputHandler : outputHandlers) {
            outputHandler.handleChar(c);
        }
    }

    protected void notifyLine(String line) {
        for (OverthereExecutionOutputHandler outputHandler : outputHandlers) {
            outputHandler.handleLine(line);
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        closeHandlers();
        out.close();
    }

    protected void closeHandlers() throws IOException {
        logger.debug("Closing {} output handlers", outputHandlers.length);
        for (OverthereExecutionOutputHandler outputHandler : outputHandlers) {
            if (outputHandler instanceof Closeable) {
                ((Closeable) outputHandler).close();
            }
        }
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
