/*
 * A creation source that carries only the template id; listeners tell it apart from other sources
 * by its class.
 */
package com.torrotro.xlrelease.domain.events;

/**
 * A release or template made from the template with templateId.
 */
public class CreatedFromTemplate implements ReleaseCreationSource {
    public final String templateId;

    public CreatedFromTemplate(String templateId) {
        this.templateId = templateId;
    }
}
