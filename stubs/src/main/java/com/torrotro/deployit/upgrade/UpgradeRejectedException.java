// Replacement for the platform's rejected-upgrade exception (the platform library is not
// available): the pending upgrades were not accepted, so the server must not run on this data.
package com.torrotro.deployit.upgrade;

public class UpgradeRejectedException extends Exception {

    public UpgradeRejectedException(String message) {
        super(message);
    }
}
