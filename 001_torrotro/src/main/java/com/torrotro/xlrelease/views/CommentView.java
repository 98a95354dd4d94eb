/*
 * Carries a comment between JSON and the server, with its id passed through the domain id
 * serializer on output and the deserializer on input.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;

import java.util.Date;

/**
 * A comment on a task: its Markdown text, that text rendered as HTML, its author and date. A
 * request body needs only the text.
 */
public class CommentView {
    /**
     * The same id conversion applies in both directions, so an id written out and later sent back
     * is read in the matching form.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String text;
    /**
     * Set from outside; nothing in this class derives it from text.
     */
    private String renderedText;
    private String author;
    /**
     * A java.util.Date, written in whatever date form the JSON mapper is set to use.
     */
    private Date date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getRenderedText() {
        return renderedText;
    }

    public void setRenderedText(String renderedText) {
        this.renderedText = renderedText;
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
}
