/*
 * Localizer that looks up text for a given locale in the DocuSign resources bundle named by
 * TEXT_BUNDLE.
 */
package com.talsatra.connectedsystems.templates.docusign;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

public class DocuSignLocalizer extends Localizer {

    private static final String TEXT_BUNDLE = "com.talsatra.connectedsystems.templates.docusign.resources";

    public DocuSignLocalizer(Locale targetLocale) {
        super(targetLocale, TEXT_BUNDLE);
    }
}
