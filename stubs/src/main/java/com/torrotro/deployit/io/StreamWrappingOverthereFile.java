// Replacement for the platform's stream-backed file (the platform library is not available): a file
// whose content is a stream handed in by the caller, read once.
package com.torrotro.deployit.io;

import com.torrotro.overthere.OverthereFile;

import java.io.InputStream;

public class StreamWrappingOverthereFile implements OverthereFile {

    private final String name;
    private final InputStream stream;

    public StreamWrappingOverthereFile(String name, InputStream stream) {
        this.name = name;
        this.stream = stream;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return name;
    }

    @Override
    public InputStream getInputStream() {
        return stream;
    }
}
