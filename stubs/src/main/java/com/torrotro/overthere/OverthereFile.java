// Replacement for the remote-execution library's file abstraction (the library is not available):
// a named file whose content is read as a stream.
package com.torrotro.overthere;

import java.io.InputStream;

public interface OverthereFile {

    String getName();

    String getPath();

    InputStream getInputStream();
}
