/*
 * Stores user profiles in one SQL table through JdbcTemplate. The full profile is kept as JSON in
 * CONTENT by CiStorage, and the canonical id, e-mail, full name and login flag are copied into
 * their own columns for lookups and filters. Reads decode only CONTENT. The UPDATE and the INSERT
 * take their arguments from values, which gives them the same order.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.configuration.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * User profiles, looked up by canonical id (the lower-cased user name).
 */
@Repository
public class UserProfileRepository {
    /**
     * The trailing space is needed because WHERE and ORDER BY clauses are appended straight after
     * it.
     */
    private static final String SELECT = "SELECT CONTENT FROM XLR_USER_PROFILES ";
    private static final String UPDATE = "UPDATE XLR_USER_PROFILES SET CANONICAL_ID = ?, EMAIL = ?, FULL_NAME = ?, LOGIN_ALLOWED = ?, CONTENT = ? WHERE ID = ?";

    private final JdbcTemplate jdbcTemplate;
    private final CiStorage ciStorage;

    @Autowired
    public UserProfileRepository(JdbcTemplate jdbcTemplate, CiStorage ciStorage) {
        this.jdbcTemplate = jdbcTemplate;
        this.ciStorage = ciStorage;
    }

    public List<UserProfile> findAll() {
        return jdbcTemplate.query(SELECT + "ORDER BY CANONICAL_ID", (rs, i) -> ciStorage.fromJson(rs.getString(1)));
    }

    public List<UserProfile> findById(String canonicalId) {
        // Returns a list that is empty when no profile matches, rather than throwing.
        return jdbcTemplate.query(SELECT + "WHERE CANONICAL_ID = ?", (rs, i) -> ciStorage.fromJson(rs.getString(1)), canonicalId);
    }

    public void delete(String canonicalId) {
        jdbcTemplate.update("DELETE FROM XLR_USER_PROFILES WHERE CANONICAL_ID = ?", canonicalId);
    }

    public int countUserWithLoginAllowed() {
        // LOGIN_ALLOWED stands alone as the condition, so the column must hold a boolean in the
        // database.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_USER_PROFILES WHERE LOGIN_ALLOWED", Integer.class);
    }

    /**
     * Profiles whose e-mail and full name contain the given texts (any case) and whose login flag
     * is the given one; a null criterion does not filter. Without a page size, all of them.
     */
    public List<UserProfile> customSearch(String email, String fullName, Boolean loginAllowed, Long page, Long resultsPerPage) {
        // Each filter uses a pair of placeholders. The first is tested for null to switch the
        // filter off, and the second holds the value to compare.
        StringBuilder sql = new StringBuilder(SELECT + "WHERE (? IS NULL OR LOWER(EMAIL) LIKE ?) AND (? IS NULL OR LOWER(FULL_NAME) LIKE ?) AND (? IS NULL OR LOGIN_ALLOWED = ?) ORDER BY CANONICAL_ID");
        List<Object> args = new ArrayList<>();
        // Each value is added twice, to fill both placeholders of its filter, in the same order as
        // the SQL.
        for (Object value : new Object[]{contains(email), contains(fullName), loginAllowed}) {
            args.add(value);
            args.add(value);
        }
        if (resultsPerPage != null) {
            sql.append(" LIMIT ? OFFSET ?");
            args.add(resultsPerPage);
            // Pages count from zero, so page 2 with 20 per page gives OFFSET 40. A null page means
            // the first page.
            args.add((page == null ? 0 : page) * resultsPerPage);
        }
        return jdbcTemplate.query(sql.toString(), (rs, i) -> ciStorage.fromJson(rs.getString(1)), args.toArray());
    }

    public void createOrUpdate(UserProfile profile) {
        // The UPDATE matches rows by ID. An update count of zero means no row has that ID, and the
        // same six values are then inserted.
        if (jdbcTemplate.update(UPDATE, values(profile)) == 0) {
            jdbcTemplate.update("INSERT INTO XLR_USER_PROFILES (CANONICAL_ID, EMAIL, FULL_NAME, LOGIN_ALLOWED, CONTENT, ID) VALUES (?, ?, ?, ?, ?, ?)", values(profile));
        }
    }

    public void update(List<UserProfile> profiles) {
        for (UserProfile profile : profiles) {
            if (jdbcTemplate.update(UPDATE, values(profile)) == 0) {
                // Profiles earlier in the list have already been written when this throws.
                throw new NotFoundException("User profile [%s] not found", profile.getId());
            }
        }
    }

    private Object[] values(UserProfile profile) {
        return new Object[]{profile.getCanonicalId(), profile.getEmail(), profile.getFullName(), profile.isLoginAllowed(), ciStorage.toJson(profile), profile.getId()};
    }

    private static String contains(String text) {
        // Wraps the lower-cased text for LIKE, so "Ann" becomes "%ann%". Null stays null, which
        // switches the filter off.
        return text == null ? null : "%" + text.toLowerCase() + "%";
    }
}
