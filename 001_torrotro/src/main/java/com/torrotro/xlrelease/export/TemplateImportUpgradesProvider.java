/*
 * Spring component that collects every ImportUpgrade bean into one list for template import.
 */
package com.torrotro.xlrelease.export;

import com.torrotro.xlrelease.upgrade.ImportUpgrade;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The upgrades of imported template JSON: every ImportUpgrade bean (none when there are none).
 */
@Component
public class TemplateImportUpgradesProvider {
    /**
     * Empty by default: with required=false, Spring skips the setter when no ImportUpgrade bean
     * exists, and getUpgrades then returns this list.
     */
    private List<ImportUpgrade> upgrades = Collections.emptyList();

    @Autowired(required = false)
    public void setUpgrades(List<ImportUpgrade> upgrades) {
        this.upgrades = upgrades;
    }

    public List<ImportUpgrade> getUpgrades() {
        return upgrades;
    }
}
