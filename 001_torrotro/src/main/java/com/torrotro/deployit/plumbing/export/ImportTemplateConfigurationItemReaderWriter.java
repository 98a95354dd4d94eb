/*
 * Spring component that reuses ConfigurationItemReaderWriter but swaps in an
 * UnresolvedReferencesConfigurationItemConverter backed by the injected
 * SharedConfigurationService. Reads through this class therefore skip references that cannot be
 * found instead of failing, and match custom configurations by type and title.
 */
package com.torrotro.deployit.plumbing.export;

import com.torrotro.deployit.engine.spi.services.RepositoryFactory;
import com.torrotro.deployit.plumbing.ConfigurationItemReaderWriter;
import com.torrotro.deployit.plumbing.XlrFormatFactory;
import com.torrotro.xlrelease.service.SharedConfigurationService;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A custom ConfigurationItemReaderWriter that reads configuration items with a converter
 * which tolerates unresolved references.
 */
@Component
public class ImportTemplateConfigurationItemReaderWriter extends ConfigurationItemReaderWriter {
    private SharedConfigurationService sharedConfigurationService;

    @Autowired
    public ImportTemplateConfigurationItemReaderWriter(RepositoryFactory repositoryFactory, XlrFormatFactory formats, SharedConfigurationService sharedConfigurationService) {
        super(repositoryFactory, formats);
        this.sharedConfigurationService = sharedConfigurationService;
    }

    @Override
    protected ConfigurationItemConverter createConverter() {
        // Each call returns a new converter instance, all sharing the same service.
        return new UnresolvedReferencesConfigurationItemConverter(sharedConfigurationService);
    }
}
