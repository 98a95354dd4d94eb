// Replacement for the platform's repository configuration source (the platform library is not
// available): the repository's configuration, read from a class path resource of the given name.
package com.torrotro.xlplatform.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.springframework.core.io.ClassPathResource;

public class RepositoryConfigurationSource {
    private final String name;

    public RepositoryConfigurationSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public InputStream getInputStream() {
        try {
            return new ClassPathResource(name).getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
