/*
 * Mutable bean of running totals for task counts and time spent, each split into overall,
 * automated and manual figures. Every field starts at 0L and changes only through its setter, so a
 * fresh instance reads as all zeros rather than null.
 */
package com.torrotro.xlrelease.reports;

public class ReleaseEfficiency {

    /**
     * Boxed Long fields let setters store null; no setter ties the split figures to the totals, so
     * automated plus manual equals the total only if callers keep it so.
     */
    private Long totalTasks = 0L;
    private Long totalAutomatedTasks = 0L;
    private Long totalManualTasks = 0L;
    private Long totalTimeSpent = 0L;
    private Long totalAutomatedTimeSpent = 0L;
    private Long totalManualTimeSpent = 0L;

    public Long getTotalTasks() {
        return totalTasks;
    }

    public void setTotalTasks(Long totalTasks) {
        this.totalTasks = totalTasks;
    }

    public Long getTotalAutomatedTasks() {
        return totalAutomatedTasks;
    }

    public void setTotalAutomatedTasks(Long totalAutomatedTasks) {
        this.totalAutomatedTasks = totalAutomatedTasks;
    }

    public Long getTotalManualTasks() {
        return totalManualTasks;
    }

    public void setTotalManualTasks(Long totalManualTasks) {
        this.totalManualTasks = totalManualTasks;
    }

    public Long getTotalTimeSpent() {
        return totalTimeSpent;
    }

    public void setTotalTimeSpent(Long totalTimeSpent) {
        this.totalTimeSpent = totalTimeSpent;
    }

    public Long getTotalAutomatedTimeSpent() {
        return totalAutomatedTimeSpent;
    }

    public void setTotalAutomatedTimeSpent(Long totalAutomatedTimeSpent) {
        this.totalAutomatedTimeSpent = totalAutomatedTimeSpent;
    }

    public Long getTotalManualTimeSpent() {
        return totalManualTimeSpent;
    }

    public void setTotalManualTimeSpent(Long totalManualTimeSpent) {
        this.totalManualTimeSpent = totalManualTimeSpent;
    }
}
