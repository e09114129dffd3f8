package de.evrizo.im.util.managers;

/**
 * The OTR fingerprint of a contact and whether the user has authenticated it.
 */
public class OTRFingerprint {
    public byte[] bytes;
    public boolean isAuthorized;

    public OTRFingerprint(byte[] bytes) {
        this(bytes, false);
    }

    public OTRFingerprint(byte[] bytes, boolean isAuthorized) {
        this.bytes = bytes;
        this.isAuthorized = isAuthorized;
    }
}
