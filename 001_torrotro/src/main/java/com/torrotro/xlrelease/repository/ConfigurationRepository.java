/*
 * Keeps configuration items as JSON rows serialised through CiStorage, with type and title columns
 * for lookups and a token column for optimistic locking. Each create or update writes a new random
 * token and puts it on the item. An update that carries a token matches the row only while the row
 * still holds that token. Reads put the stored token on the returned item, so the expected order
 * is read, change, then update.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.xlrelease.domain.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Shared configurations and settings items (for example "Configuration/settings/ArchivingSettings"),
 * one row each. An item that carries the token it was read with is written only if nobody wrote it
 * since.
 */
@Repository
public class ConfigurationRepository {
    private final JdbcTemplate jdbcTemplate;
    private final CiStorage ciStorage;

    @Autowired
    public ConfigurationRepository(JdbcTemplate jdbcTemplate, CiStorage ciStorage) {
        this.jdbcTemplate = jdbcTemplate;
        this.ciStorage = ciStorage;
    }

    public boolean exists(String id) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_CONFIGURATIONS WHERE ID = ?", Integer.class, id) > 0;
    }

    public <T extends ConfigurationItem> T read(String id) {
        T ci = find(id);
        if (ci == null) {
            throw new NotFoundException("Configuration item [%s] not found", id);
        }
        return ci;
    }

    /** The stored item of the id, or null when there is none. */
    public <T extends ConfigurationItem> T find(String id) {
        // The row mapper parses the JSON and attaches the stored token. When there is no row the
        // method returns null rather than throwing.
        List<T> found = jdbcTemplate.query("SELECT CONTENT, TOKEN FROM XLR_CONFIGURATIONS WHERE ID = ?", (rs, i) -> withToken(ciStorage.fromJson(rs.getString(1)), rs.getString(2)), id);
        return found.isEmpty() ? null : found.get(0);
    }

    public void create(ConfigurationItem ci) {
        // A duplicate id is reported as ItemAlreadyExistsException before anything is written.
        if (exists(ci.getId())) {
            throw new ItemAlreadyExistsException("Configuration item [%s] already exists", ci.getId());
        }
        String token = UUID.randomUUID().toString();
        jdbcTemplate.update("INSERT INTO XLR_CONFIGURATIONS (ID, TYPE, TITLE, TOKEN, CONTENT) VALUES (?, ?, ?, ?, ?)",
                ci.getId(), ci.getType().toString(), title(ci), token, ciStorage.toJson(ci));
        withToken(ci, token);
    }

    public void update(ConfigurationItem ci) {
        // Only a BaseConfigurationItem carries a token; other items, and items never read, pass
        // null.
        String expected = ci instanceof BaseConfigurationItem ? ((BaseConfigurationItem) ci).get$token() : null;
        String token = UUID.randomUUID().toString();
        // With expected null, "? IS NULL" holds and the row is overwritten unconditionally.
        // Otherwise the row matches only if its token is still the one that was read: an item read
        // with t1, after someone else saves t2, updates 0 rows.
        int updated = jdbcTemplate.update("UPDATE XLR_CONFIGURATIONS SET TYPE = ?, TITLE = ?, TOKEN = ?, CONTENT = ? WHERE ID = ? AND (? IS NULL OR TOKEN = ?)",
                ci.getType().toString(), title(ci), token, ciStorage.toJson(ci), ci.getId(), expected, expected);
        // Zero rows means either a stale token or no row at all; the extra exists query tells the
        // two apart.
        if (updated == 0) {
            if (exists(ci.getId())) {
                throw new ItemConflictException("Configuration item [%s] was changed by someone else", ci.getId());
            }
            throw new NotFoundException("Configuration item [%s] not found", ci.getId());
        }
        withToken(ci, token);
    }

    public void createOrUpdate(ConfigurationItem ci) {
        // Chooses by whether the row is stored, so update still applies the token check when the
        // item carries a token.
        if (exists(ci.getId())) {
            update(ci);
        } else {
            create(ci);
        }
    }

    public void delete(String id) {
        if (jdbcTemplate.update("DELETE FROM XLR_CONFIGURATIONS WHERE ID = ?", id) == 0) {
            throw new NotFoundException("Configuration item [%s] not found", id);
        }
    }

    /**
     * The items of the type or of its subtypes, in id order.
     */
    public <T extends ConfigurationItem> List<T> findAllByType(Type type) {
        return findAllByTypeAndTitle(type, null);
    }

    /**
     * As findAllByType, narrowed to the given title when it is not null.
     */
    public <T extends ConfigurationItem> List<T> findAllByTypeAndTitle(Type type, String title) {
        List<T> found = new ArrayList<>();
        // Type is filtered in Java, not in SQL, because a subtype match needs the type system;
        // only the title filter and the ordering are in the query.
        jdbcTemplate.query("SELECT TYPE, CONTENT, TOKEN FROM XLR_CONFIGURATIONS WHERE (? IS NULL OR TITLE = ?) ORDER BY ID", rs -> {
            if (isOfType(Type.valueOf(rs.getString(1)), type)) {
                found.add(withToken(ciStorage.fromJson(rs.getString(2)), rs.getString(3)));
            }
        }, title, title);
        return found;
    }

    public Optional<Configuration> findFirstByType(Type type) {
        return this.<Configuration>findAllByType(type).stream().findFirst();
    }

    private static boolean isOfType(Type stored, Type type) {
        // A stored type that is no longer defined matches only when it is equal; exists() is
        // checked before isSubTypeOf is asked.
        return stored.equals(type) || (stored.exists() && stored.isSubTypeOf(type));
    }

    private static String title(ConfigurationItem ci) {
        // Null when the item has no title property or its value is null; any other value is stored
        // as its toString().
        return ci instanceof BaseConfigurationItem && ((BaseConfigurationItem) ci).hasProperty("title") ? Objects.toString(((BaseConfigurationItem) ci).getProperty("title"), null) : null;
    }

    /**
     * Returns the same item so it can be used inline in row mappers. Items that are not a
     * BaseConfigurationItem pass through unchanged.
     */
    static <T extends ConfigurationItem> T withToken(T ci, String token) {
        if (ci instanceof BaseConfigurationItem) {
            ((BaseConfigurationItem) ci).set$token(token);
        }
        return ci;
    }
}
