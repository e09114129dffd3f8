// OTR library replacement (hands the protocol to otr4j): the text a received message carries.
package ca.galdanex.crysp.otr.iface;

public class StringTLV {
    public String msg;

    public StringTLV(String msg) {
        this.msg = msg;
    }
}
