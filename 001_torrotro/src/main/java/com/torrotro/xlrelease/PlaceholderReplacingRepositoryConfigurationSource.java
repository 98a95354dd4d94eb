/*
 * Supplies the repository configuration with its placeholders filled in. Each getInputStream call
 * builds a fresh FilePlaceholderParser over the properties file, parses the resource named by
 * getName(), and returns a stream of the result.
 */
package com.torrotro.xlrelease;

import com.google.common.base.Throwables;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlrelease.infrastructure.FilePlaceholderParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PlaceholderReplacingRepositoryConfigurationSource extends RepositoryConfigurationSource {

    public static final String JACKRABBIT_CONFIGURATION = "jackrabbit-repository.xml";

    private File propertiesFile;

    public PlaceholderReplacingRepositoryConfigurationSource(File propertiesFile) {
        super(JACKRABBIT_CONFIGURATION);
        this.propertiesFile = propertiesFile;
    }

    @Override
    public InputStream getInputStream() {
        try {
            FilePlaceholderParser filePlaceholderParser = new FilePlaceholderParser(propertiesFile);
            return filePlaceholderParser.parse(getName()).getInputStream();
        } catch (IOException e) {
            // Rethrows the checked IOException as unchecked, since this override declares no
            // checked exceptions.
            throw Throwables.propagate(e);
        }
    }
}
