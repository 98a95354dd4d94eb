// Replacement for the platform's item list reader (the platform library is not available): walks a
// serialized list of configuration items or references.
package com.torrotro.xltype.serialization;

public interface CiListReader {

    boolean hasMoreChildren();

    void moveIntoChild();

    void moveOutOfChild();

    CiReader getCurrentCiReader();
}
