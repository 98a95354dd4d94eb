/*
 * Turns uploaded files into attachments on the configuration item ciId. Input is either a streamed
 * multipart request or an in-memory byte array, and storage is left to AttachmentService.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.xlrelease.domain.Attachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static javax.activation.MimetypesFileTypeMap.getDefaultFileTypeMap;

@Service
public class UploadService {

    private static final Logger logger = LoggerFactory.getLogger(UploadService.class);

    private AttachmentService attachmentService;

    @Autowired
    public UploadService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    /**
     * Non-file form fields are skipped. Each file is attached in iterator order, and its stream is
     * closed by try-with-resources before the next item is read. Returns an empty list when the
     * request holds no files.
     */
    @Timed
    public List<Attachment> addAttachment(final String ciId, final FileItemIterator fileItems) throws IOException, FileUploadException {

        List<Attachment> attachmentList = new ArrayList<>();

        FileItemStream item;
        while (fileItems.hasNext()) {
            item = fileItems.next();
            if (item.isFormField()) {
                continue;
            }
            final String filename = item.getName();
            final String contentType = item.getContentType();
            try (final InputStream in = item.openStream()) {
                logger.debug("Attaching {} to {}", filename, ciId);
                attachmentList.add(attachmentService.attach(ciId, filename, contentType, in));
            }
        }
        return attachmentList;
    }


    /**
     * The content type is guessed from the file name extension by the default MIME type map. That
     * map gives application/octet-stream for unknown extensions.
     */
    @Timed
    public Attachment addAttachment(String ciId, String fileName, byte[] fileByteArray) throws IOException {

        logger.debug("Attaching {} to {}", fileName, ciId);

        return attachmentService.attach(ciId,
                fileName,
                getDefaultFileTypeMap().getContentType(fileName),
                new ByteArrayInputStream(fileByteArray));

    }

}
