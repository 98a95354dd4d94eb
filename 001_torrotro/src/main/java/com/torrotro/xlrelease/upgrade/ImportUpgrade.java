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
     * Changes the release in place and returns a list of strings.
     */
    List<String> performUpgrade(JSONObject release) throws JSONException;
    Version getUpgradeVersion();
}
