// Replacement for the platform's transfer-object writer (the platform library is not available).
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.engine.api.security.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DtoWriter {

    public List<RolePrincipals> writeRoleAssignments(List<com.torrotro.deployit.security.Role> roles) {
        return roles.stream().map(role -> new RolePrincipals(new Role(role.getId(), role.getName()), new ArrayList<>(role.getPrincipals())))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
