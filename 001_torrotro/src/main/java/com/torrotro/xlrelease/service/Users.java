/*
 * Lists user names from UserService lower-cased, so membership checks ignore case.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.security.UserService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The internal users, those stored in the repository with a password; names are given lower-cased,
 * as profiles' canonical ids are.
 */
@Service
public class Users {
    private UserService userService;

    @Autowired
    public Users(UserService userService) {
        this.userService = userService;
    }

    public List<String> getRepositoryUsernames() {
        return userService.listUsernames().stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    public boolean userExistsInRepository(String username) {
        // Both sides are lower-cased, so "Admin" matches a stored "admin". Each call lists all
        // users anew, and a null username throws NullPointerException from toLowerCase.
        return getRepositoryUsernames().contains(username.toLowerCase());
    }
}
