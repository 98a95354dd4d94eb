/*
 * One overload per action type; a new action type needs a new visit method here.
 */
package com.torrotro.xlrelease.service;

/** Runs the actions that a release's state change leaves to be done once the change is stored. */
public interface PostStartActionVisitor {

    void visit(ExecuteTaskAction action);

    void visit(ExecutePreconditionAction action);
}
