// Replacement for the remote-execution library's output handler (the library is not available):
// receives what a running script writes, a character or a chunk at a time.
package com.torrotro.overthere;

public interface OverthereExecutionOutputHandler {

    void handleChar(char c);

    void handleLine(String line);
}
