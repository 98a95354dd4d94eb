/*
 * Represents a file attached to a release. Only contentType and exportFilename are declared
 * properties. The file handle and the owning release are plain fields that whoever loads the
 * attachment must fill in. buildExportFileName combines the id's name with the file name to form
 * the path used in exported templates.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlrelease.repository.Ids;

/**
 * A file attached to a release; tasks refer to the attachments of their release. The content is
 * kept outside the release, so the file is set by whoever loads it.
 */
@Metadata
public class Attachment extends BaseConfigurationItem {

    @Property(required = false)
    private String contentType;

    @Property(required = false, hidden = true, description = "Name of the file in an exported template")
    private String exportFilename;

    private OverthereFile file;

    /**
     * A back reference to the owning release. Like file, it is not a declared property.
     */
    private Release release;

    public Attachment() {
    }

    /**
     * Leaves the release unset and the id as the base class gives it. Both need setting before
     * buildExportFileName or getRelease are useful.
     */
    public Attachment(OverthereFile file, String contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    /** "attachments/{attachment name}-{file name}", the form in which exported templates hold it. */
    public String buildExportFileName() {
        // If Ids.getName gives "Attachment1" and the file is "a.txt", the result is
        // "attachments/Attachment1-a.txt". With no file, it is "attachments/Attachment1-".
        return "attachments/" + Ids.getName(getId()) + "-" + (file == null ? "" : file.getName());
    }

    public OverthereFile getFile() {
        return file;
    }

    public void setFile(OverthereFile file) {
        this.file = file;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getExportFilename() {
        return exportFilename;
    }

    public void setExportFilename(String exportFilename) {
        this.exportFilename = exportFilename;
    }

    public Release getRelease() {
        return release;
    }

    public void setRelease(Release release) {
        this.release = release;
    }
}
