package com.torrotro.xlrelease.upgrade;

import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An upgrade step that rewrites imported JSON for the version it reports.
 */
public interface ImportUpgrade {
    /**
     * Changes the import in place and returns a list of strings.
     */
    List<String> performUpgrade(JSONObject import_) throws JSONException;
    Version getUpgradeVersion();
}
