/*
 * A request body that carries one comment string. The no-argument constructor and the setter let a
 * JSON mapper fill it in.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

/**
 * The text of a comment given with an action on a task.
 */
@PublicApiRef
public class Comment {

    private String comment;

    public Comment() {
    }

    public Comment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
