package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.ReleaseExtension;
import com.torrotro.xlrelease.views.ReleaseExtensionView;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Views of release extensions: each made by the ReleaseExtensionViewConverter bean of the
 * extension's class, or the plain view when no converter handles it.
 */
@Component
public class ReleaseExtensionsViewConverter {
    private List<ReleaseExtensionViewConverter> converters = new ArrayList<>();

    @Autowired(required = false)
    public void setConverters(List<ReleaseExtensionViewConverter> converters) {
        this.converters = converters;
    }

    @SuppressWarnings("unchecked")
    public ReleaseExtensionView toView(ReleaseExtension extension) {
        return converters.stream().filter(converter -> converter.getReleaseExtensionClass().isInstance(extension)).findFirst()
                .map(converter -> converter.toView(extension)).orElseGet(() -> new ReleaseExtensionView(extension));
    }
}
