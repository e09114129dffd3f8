package de.evrizo;

public final class BuildConfig {

    // the product flavor of this build ("lite" for the Lite edition)
    public static final String FLAVOR = "full";

    public static final Boolean useBeep = true;

    // hides all rate and like buttons in the app when true
    public static final Boolean hideRateAndLike = false;

    // push renew timeouts
    public static final Integer PUSH_DEFAULT_TIMEOUT = 86400;
    public static final Integer PUSH_MAX_TIMEOUT = 604800;

}
