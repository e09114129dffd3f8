// OTR library replacement (hands the protocol to otr4j): an account's private key.
package ca.galdanex.crysp.otr;

import ca.galdanex.crysp.otr.crypt.KeyPair;

public class PrivKey {
    private final KeyPair keyPair;

    public PrivKey(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
