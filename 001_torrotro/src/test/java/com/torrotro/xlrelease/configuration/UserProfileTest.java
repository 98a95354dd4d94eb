package com.torrotro.xlrelease.configuration;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UserProfileTest {

    @Test
    public void profileKeepsTheGivenNameAndIsLookedUpByTheLowerCasedOne() {
        UserProfile profile = new UserProfile("Alice", "alice@example.com", "Alice A", true);
        assertEquals("Configuration/Users/Alice", profile.getId());
        assertEquals("Alice", profile.getName());
        assertEquals("alice", profile.getCanonicalId());
    }
}
