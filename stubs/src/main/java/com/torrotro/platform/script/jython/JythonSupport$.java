// Replacement for the platform's Jython support object (the platform library is not available):
// holds the one writer decorator through which scripts' output reaches each thread's writer.
package com.torrotro.platform.script.jython;

public final class JythonSupport$ {
    public static final JythonSupport$ MODULE$ = new JythonSupport$();

    private final ThreadLocalWriterDecorator outWriterDecorator = new ThreadLocalWriterDecorator();

    private JythonSupport$() {
    }

    public ThreadLocalWriterDecorator outWriterDecorator() {
        return outWriterDecorator;
    }
}
