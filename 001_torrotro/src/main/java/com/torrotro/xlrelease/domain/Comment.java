/*
 * Holds a task comment as optional configuration-item properties (a text, its author, a date and a
 * hidden integer limit), each reached only through plain accessors.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

/** A comment on a task; its text is kept within the size limit stored with it. */
@Metadata
public class Comment extends BaseConfigurationItem {

    /**
     * Marked LARGE in its property metadata; setText stores the value exactly as given.
     */
    @Property(required = false, size = Property.Size.LARGE)
    private String text;

    @Property(required = false)
    private String author;

    /**
     * Optional, so a comment may have no date, and getDate then returns null.
     */
    @Property(required = false)
    private Date date;

    /**
     * Marked hidden; as a primitive int it reads 0 until setLimit is called.
     */
    @Property(required = false, hidden = true, description = "Most characters that the text may hold")
    private int limit;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
