/*
 * Abstract holder whose subclasses supply only the raw value bytes through getValue.
 */
package ca.galdanex.crysp.otr.iface;

public abstract class OTRTLV {
    public abstract byte[] getValue();
}
