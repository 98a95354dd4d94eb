// Replacement for the remote-execution library's file abstraction (the library is not available):
// a named file whose content is read or written as a stream.
package com.torrotro.overthere;

import java.io.InputStream;
import java.io.OutputStream;

public interface OverthereFile {

    String getName();

    String getPath();

    InputStream getInputStream();

    OutputStream getOutputStream();
}
