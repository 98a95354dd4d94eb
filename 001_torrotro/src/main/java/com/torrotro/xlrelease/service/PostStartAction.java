/*
 * Each implementation passes itself to its own visit overload of the visitor.
 */
package com.torrotro.xlrelease.service;

/** An action to run after a task has started and the change is stored. */
public interface PostStartAction {

    void accept(PostStartActionVisitor visitor);
}
