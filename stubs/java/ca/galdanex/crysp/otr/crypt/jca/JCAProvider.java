// OTR library replacement (hands the protocol to otr4j): DSA keys from the Java crypto API.
package ca.galdanex.crysp.otr.crypt.jca;

import ca.galdanex.crysp.otr.OTRException;
import ca.galdanex.crysp.otr.crypt.KeyPair;
import ca.galdanex.crysp.otr.crypt.Provider;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public class JCAProvider implements Provider {
    @Override
    public KeyPair generateDSAKeyPair() throws OTRException {
        try {
            // OTR's DSA keys are 1024 bits
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
            generator.initialize(1024);
            java.security.KeyPair pair = generator.generateKeyPair();
            return new KeyPair(new JCADSAPrivateKey((DSAPrivateKey) pair.getPrivate()),
                    new JCADSAPublicKey((DSAPublicKey) pair.getPublic()));
        } catch (GeneralSecurityException e) {
            throw new OTRException(e);
        }
    }
}
