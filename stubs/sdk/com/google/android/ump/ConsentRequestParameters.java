/* Stand-in for UMP's ConsentRequestParameters (see ConsentServer). */
package com.google.android.ump;

/**
 * No getter reads the flag, and this stub's consent update ignores the parameters.
 */
public class ConsentRequestParameters {
    private final boolean m_tagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
        m_tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public static class Builder {
        private boolean m_tagForUnderAgeOfConsent = false;

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            m_tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(m_tagForUnderAgeOfConsent);
        }
    }
}
