/*
 * Empty marker type, passed to OTRCallbacks.newFingerprint to identify the caller.
 */
package ca.galdanex.crysp.otr.iface;

public interface OTRInterface {
}
