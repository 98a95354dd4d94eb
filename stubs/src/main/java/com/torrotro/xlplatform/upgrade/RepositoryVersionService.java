// Replacement for the platform's repository version service (the platform library is not
// available): the version that each component's data was last initialized or upgraded to, kept in
// the XLR_VERSIONS table of the repository database.
package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class RepositoryVersionService {
    private final JdbcTemplate jdbcTemplate;

    public RepositoryVersionService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Null when the component has no recorded version, that is when its data is new.
     */
    public Version readVersionOfComponent(String component) {
        List<String> versions = jdbcTemplate.queryForList("SELECT VERSION FROM XLR_VERSIONS WHERE COMPONENT = ?", String.class, component);
        return versions.isEmpty() ? null : Version.valueOf(component, versions.get(0));
    }

    public void storeVersionOfComponent(Version version) {
        if (jdbcTemplate.update("UPDATE XLR_VERSIONS SET VERSION = ? WHERE COMPONENT = ?", version.getVersion(), version.getComponent()) == 0) {
            jdbcTemplate.update("INSERT INTO XLR_VERSIONS (COMPONENT, VERSION) VALUES (?, ?)", version.getComponent(), version.getVersion());
        }
    }
}
