/*
 * Builds JAX-RS responses that make the browser download content as a file instead of displaying
 * it.
 */
package com.torrotro.xlrelease.api.utils;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

public final class ResponseHelper {

    private ResponseHelper() {
    }

    /** A download: the content streamed with its type, offered to be saved under the file name. */
    public static Response streamFile(String fileName, StreamingOutput output, String contentType) {
        // Double quotes are removed from the file name so that it cannot end the quoted filename
        // value early. For example, a"b.txt becomes filename="ab.txt".
        return Response.ok(output, contentType)
                .header("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"")
                .build();
    }
}
