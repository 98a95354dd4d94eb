/*
 * Builds a domain Comment step by step through chained setters. Each builder holds exactly one
 * Comment, and build hands back that same instance, so calls made after build still change the
 * object that was returned.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Comment;

import java.util.Date;

/**
 * A new builder starts from a Comment made with its no-argument constructor. Fields that are never
 * set keep their defaults.
 */
public class CommentBuilder {

    private final Comment comment = new Comment();

    private CommentBuilder() {
    }

    public static CommentBuilder newComment() {
        return new CommentBuilder();
    }

    public CommentBuilder withId(String id) {
        comment.setId(id);
        return this;
    }

    public CommentBuilder withLimit(int limit) {
        comment.setLimit(limit);
        return this;
    }

    public CommentBuilder withAuthor(String author) {
        comment.setAuthor(author);
        return this;
    }

    public CommentBuilder withDate(Date date) {
        comment.setDate(date);
        return this;
    }

    public Comment build() {
        return comment;
    }
}
