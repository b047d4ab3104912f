/* Stand-in for AdColony's AdColonyAppOptions (AdColony is not served): the privacy options handed to AdColony. */
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Options set here are kept in maps that no method of this stub reads back.
 */
public class AdColonyAppOptions {
    public static final String GDPR = "GDPR";

    private final Map<String, Boolean> m_privacyFrameworkRequired = new HashMap<>();
    private final Map<String, String> m_privacyConsentStrings = new HashMap<>();

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        m_privacyFrameworkRequired.put(framework, required);
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consentString) {
        m_privacyConsentStrings.put(framework, consentString);
        return this;
    }
}
