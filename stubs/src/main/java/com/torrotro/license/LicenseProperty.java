// Replacement for the licence library (not available): the properties a licence may hold.
package com.torrotro.license;

public enum LicenseProperty {
    LICENSED_TO, CONTACT, EXPIRES_AFTER, PRODUCT, REPOSITORY_ID, MAX_NUMBER_OF_USERS
}
