/*
 * Builds ids for new items by appending the type name and the next value of XLR_CI_ID_SEQ to the
 * parent id; the Type overload just passes the type's name.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * New item ids: the parent's id, then the type's name and a number that the repository database's
 * sequence never hands out twice, for example "Applications/Release1001/Phase1002".
 */
@Service
public class CiIdService {
    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public CiIdService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public String getUniqueId(Type type, String parentId) {
        return getUniqueId(type.getName(), parentId);
    }

    public String getUniqueId(String typeName, String parentId) {
        // Every call draws a fresh sequence value, so numbers grow across all types and parents
        // and leave gaps when an id goes unused.
        return parentId + "/" + typeName + jdbcTemplate.queryForObject("SELECT NEXT VALUE FOR XLR_CI_ID_SEQ", Long.class);
    }
}
