package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.views.ConfigurationView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Shared configurations as their views and back. */
@Component
public class ConfigurationItemViewConverter extends BaseConfigurationItemViewConverter {

    @Autowired
    public ConfigurationItemViewConverter(ConfigurationRepository configurationRepository) {
        super(configurationRepository);
    }

    public ConfigurationView toView(Configuration configuration) {
        ConfigurationView view = new ConfigurationView();
        fillView(view, configuration);
        return view;
    }

    /** Only the id, type and title: what anyone may see of a configuration. */
    public ConfigurationView toAnonymizedView(Configuration configuration) {
        ConfigurationView view = new ConfigurationView();
        view.setId(configuration.getId());
        view.setType(configuration.getType().toString());
        view.setTitle(configuration.getTitle());
        return view;
    }

    public Configuration fromView(ConfigurationView view) {
        Configuration configuration = newInstance(view);
        fillItem(configuration, view);
        return configuration;
    }
}
