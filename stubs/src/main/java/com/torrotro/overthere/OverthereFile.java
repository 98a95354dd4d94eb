// Replacement for the remote-file library's file interface (the library is not available): a file
// whose name, path and content can be read.
package com.torrotro.overthere;

import java.io.InputStream;

public interface OverthereFile {

    String getName();

    String getPath();

    InputStream getInputStream();
}
