/*
 * Hook run on each imported template and folder id, returning warnings.
 */
package com.torrotro.xlrelease.export;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;

public interface TemplateImportProcessor {
     List<String> process(Release template, String folderId);
}
