/*
 * Flag levels with a null-tolerant pick of the worse one, for example mostSevere(null, OK) gives
 * OK and mostSevere(AT_RISK, OK) gives AT_RISK.
 */
package com.torrotro.xlrelease.domain.status;

/** Declared from the least to the most severe. */
public enum FlagStatus {
    OK, ATTENTION_NEEDED, AT_RISK;

    public static FlagStatus mostSevere(FlagStatus a, FlagStatus b) {
        if (a == null) {
            return b;
        }
        return b == null || a.compareTo(b) >= 0 ? a : b;
    }
}
