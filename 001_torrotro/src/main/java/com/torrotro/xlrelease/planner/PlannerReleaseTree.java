/*
 * Holder of the root item that Planner.makePlan starts from; apply is the only way to build one,
 * and it wraps the root as given.
 */
package com.torrotro.xlrelease.planner;

/** The planned items of a release, from the release at its root. */
public class PlannerReleaseTree {
    private final PlannerReleaseItem root;

    private PlannerReleaseTree(PlannerReleaseItem root) {
        this.root = root;
    }

    public static PlannerReleaseTree apply(PlannerReleaseItem root) {
        return new PlannerReleaseTree(root);
    }

    public PlannerReleaseItem root() {
        return root;
    }
}
