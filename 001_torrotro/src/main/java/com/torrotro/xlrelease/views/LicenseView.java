/*
 * Builds a display snapshot of a License by reading each property once, in the constructor. For a
 * dummy license nothing is read: version stays 0 and every other field stays null. A contact value
 * that does not parse as an email address is logged and leaves contact null, while the other
 * properties are still read. usersLeftCount is never set by the constructor and stays null unless
 * setUsersLeftCount is called. The setters let callers overwrite any field after construction.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;

import java.util.Date;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides human-readable license details.
 */
public class LicenseView {
    /**
     * Used only to report a contact value that cannot be parsed.
     */
    private static final Logger logger = LoggerFactory.getLogger(LicenseView.class);

    private int version;
    private String licensedTo;
    private String contact;
    private Date expiresAfter;
    private String product;
    private String repositoryId;
    private String maxNumberOfUsers;
    private Integer usersLeftCount;

    public LicenseView(License license) {
        // The dummy check guards every read below, so a dummy license yields an all-default view
        // rather than failing on absent properties.
        if (!license.isDummyLicense()) {
            version = license.getLicenseVersion();
            licensedTo = license.getStringValue(LicenseProperty.LICENSED_TO);
            // The parse failure is caught here, so a malformed contact does not abort the
            // constructor or block the expiry, product, repository and user-limit reads that
            // follow.
            try {
                InternetAddress contactEmail = new InternetAddress(license.getStringValue(LicenseProperty.CONTACT));
                // Keeps only the address part that InternetAddress extracted from the raw property
                // value.
                contact = contactEmail.getAddress();
            } catch (AddressException e) {
                logger.warn("License email address invalid {}", license.getStringValue(LicenseProperty.CONTACT), e);
            }
            // Converts the license's local-date expiry into a java.util.Date, so the getter
            // exposes a Date.
            expiresAfter = license.getLocalDateValue(LicenseProperty.EXPIRES_AFTER).toDate();
            product = license.getStringValue(LicenseProperty.PRODUCT);
            repositoryId = license.getStringValue(LicenseProperty.REPOSITORY_ID);
            // The user limit is kept as the raw string value, not parsed into a number.
            maxNumberOfUsers = license.getStringValue(LicenseProperty.MAX_NUMBER_OF_USERS);
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public void setLicensedTo(String licensedTo) {
        this.licensedTo = licensedTo;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public Date getExpiresAfter() {
        return expiresAfter;
    }

    public void setExpiresAfter(Date expiresAfter) {
        this.expiresAfter = expiresAfter;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getMaxNumberOfUsers() {
        return maxNumberOfUsers;
    }

    public void setMaxNumberOfUsers(String maxNumberOfUsers) {
        this.maxNumberOfUsers = maxNumberOfUsers;
    }

    /**
     * The only way usersLeftCount gets a value, since the constructor leaves it null.
     */
    public void setUsersLeftCount(Integer usersLeftCount) {
        this.usersLeftCount = usersLeftCount;
    }

    public Integer getUsersLeftCount() {
        return usersLeftCount;
    }

}
