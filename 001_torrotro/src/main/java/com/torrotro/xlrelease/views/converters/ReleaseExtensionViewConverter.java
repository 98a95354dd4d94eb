/*
 * Contract for turning one release extension type into its view, exposing which extension class it
 * handles.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.ReleaseExtension;
import com.torrotro.xlrelease.views.ReleaseExtensionView;

/**
 * @param <T> extension
 * @param <U> generated view
 */
public interface ReleaseExtensionViewConverter<T extends ReleaseExtension, U extends ReleaseExtensionView> {
    U toView(T releaseExtension);

    Class<? extends T> getReleaseExtensionClass();
}
