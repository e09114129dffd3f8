// OTR library replacement (hands the protocol to otr4j): a DSA key pair.
package ca.galdanex.crysp.otr.crypt;

import ca.galdanex.crysp.otr.crypt.jca.JCADSAPrivateKey;
import ca.galdanex.crysp.otr.crypt.jca.JCADSAPublicKey;

public class KeyPair {
    private final JCADSAPrivateKey privateKey;
    private final JCADSAPublicKey publicKey;

    public KeyPair(JCADSAPrivateKey privateKey, JCADSAPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public JCADSAPrivateKey getPrivateKey() {
        return privateKey;
    }

    public JCADSAPublicKey getPublicKey() {
        return publicKey;
    }
}
