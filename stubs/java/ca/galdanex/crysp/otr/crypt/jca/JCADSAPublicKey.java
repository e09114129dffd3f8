// OTR library replacement (hands the protocol to otr4j): a DSA public key.
package ca.galdanex.crysp.otr.crypt.jca;

import java.security.interfaces.DSAPublicKey;

public class JCADSAPublicKey {
    private final DSAPublicKey key;

    public JCADSAPublicKey(DSAPublicKey key) {
        this.key = key;
    }

    public DSAPublicKey getDSAPublicKey() {
        return key;
    }
}
