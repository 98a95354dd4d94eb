/*
 * Loads a properties file once at construction, decrypting each value that PasswordEncrypter
 * reports as decryptable, then substitutes those values into classpath text files. Each parse call
 * reads one classpath file, replaces its ${name} placeholders from the same property set and
 * returns the text as an in-memory resource.
 */
package com.torrotro.xlrelease.infrastructure;

import com.google.common.io.CharStreams;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Parses a file from classpath with the placeholders replaced with properties from parameter file. Placeholders in
 * parameter file can be encrypted and will be decrypted.
 */
public class FilePlaceholderParser {

    private Properties properties;

/**
 * An unreadable properties file makes construction fail with IOException.
 */
public FilePlaceholderParser(File properties) throws IOException {
        loadDecrypted(properties);
        }

private void loadDecrypted(File properties) throws IOException {
    Properties rawProperties = new Properties();
    try (FileReader reader = new FileReader(properties)) {
        rawProperties.load(reader);
    }

    // copy each entry over, decrypting its value where possible
    this.properties = new Properties();
    for (Object key : rawProperties.keySet()) {
        // Properties.load only stores String keys, so the cast holds; values that are not
        // decryptable are kept as written.
        this.properties.put(key, convertValue(rawProperties.getProperty((String) key)));
    }
}

public Resource parse(String classpathLocation) throws IOException {
    String fileContent;
    // InputStreamReader and getBytes below both use the platform default charset.
    try (InputStreamReader reader = new InputStreamReader((new ClassPathResource(classpathLocation)).getInputStream())) {
        fileContent = CharStreams.toString(reader);
    }
    PropertyPlaceholderHelper propertyPlaceholderHelper = new PropertyPlaceholderHelper("${", "}");
    // Placeholders are resolved recursively, and with this two-argument constructor unknown ones
    // are left in place; with host=db1, "url=${host}/${port}" becomes "url=db1/${port}".
    String result = propertyPlaceholderHelper.replacePlaceholders(fileContent, properties);

    return new ByteArrayResource(result.getBytes());
}

private String convertValue(String originalValue) {
    String decryptedValue = originalValue;

    if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(originalValue)) {
        decryptedValue = PasswordEncrypter.getInstance().decrypt(originalValue);
    }
    return decryptedValue;
}
}
