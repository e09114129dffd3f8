// OTR library replacement (hands the protocol to otr4j): a local account, key of the private keys.
package ca.galdanex.crysp.otr;

import java.util.Objects;

public class Account {
    private final String accountName;
    private final String protocol;

    public Account(String accountName, String protocol) {
        this.accountName = accountName;
        this.protocol = protocol;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Account && Objects.equals(accountName, ((Account) o).accountName)
                && Objects.equals(protocol, ((Account) o).protocol);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountName, protocol);
    }
}
