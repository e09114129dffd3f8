// OTR library replacement (hands the protocol to otr4j): a DSA private key.
package ca.galdanex.crysp.otr.crypt.jca;

import java.security.interfaces.DSAPrivateKey;

public class JCADSAPrivateKey {
    private final DSAPrivateKey key;

    public JCADSAPrivateKey(DSAPrivateKey key) {
        this.key = key;
    }

    public DSAPrivateKey getDSAPrivateKey() {
        return key;
    }
}
