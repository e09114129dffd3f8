// OTR library replacement (hands the protocol to otr4j): the library's checked exception.
package ca.galdanex.crysp.otr;

public class OTRException extends Exception {
    public OTRException(Exception cause) {
        super(cause);
    }
}
