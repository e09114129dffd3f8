// OTR library replacement (hands the protocol to otr4j): makes the accounts' DSA keys.
package ca.galdanex.crysp.otr.crypt;

import ca.galdanex.crysp.otr.OTRException;

public interface Provider {
    KeyPair generateDSAKeyPair() throws OTRException;
}
