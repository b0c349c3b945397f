// Stand-in for Google Play services (ads consent): an ad technology provider and its privacy policy.
package com.google.ads.consent;

public final class AdProvider {

    private final String _name;
    private final String _privacyPolicyUrlString;

    public AdProvider(String name, String privacyPolicyUrlString) {
        _name = name;
        _privacyPolicyUrlString = privacyPolicyUrlString;
    }

    public String getName() {
        return _name;
    }

    public String getPrivacyPolicyUrlString() {
        return _privacyPolicyUrlString;
    }
}
