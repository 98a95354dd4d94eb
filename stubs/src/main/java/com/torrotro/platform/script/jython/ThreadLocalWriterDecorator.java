// Replacement for the platform's per-thread script output writer (the platform library is not
// available): one Writer whose output goes to the writer registered by the writing thread.
package com.torrotro.platform.script.jython;

import java.io.IOException;
import java.io.Writer;

public class ThreadLocalWriterDecorator extends Writer {
    private final ThreadLocal<Writer> writer = new ThreadLocal<>();

    public void registerWriter(Writer writer) {
        this.writer.set(writer);
    }

    public Writer getWriter() {
        return writer.get();
    }

    public void removeWriter() {
        writer.remove();
    }

    /** Output of a thread that registered no writer is dropped. */
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        Writer current = writer.get();
        if (current != null) {
            current.write(cbuf, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        Writer current = writer.get();
        if (current != null) {
            current.flush();
        }
    }

    @Override
    public void close() throws IOException {
        Writer current = writer.get();
        if (current != null) {
            current.close();
        }
    }

    /** What the calling thread's writer holds. */
    @Override
    public String toString() {
        Writer current = writer.get();
        return current == null ? "" : current.toString();
    }
}
