/*
 * Holds the signers of one SignedData. getSigners returns a new ArrayList on each call, so changes
 * made by callers do not reach the store.
 */
package kz.prilano.hardware.cms;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Подписчики CMS
 */
public class SignerInformationStore {
    private Collection<SignerInformation> signers;

    public SignerInformationStore(Collection<SignerInformation> signers) {
        this.signers = signers;
    }

    public Collection<SignerInformation> getSigners() {
        return new ArrayList<SignerInformation>(signers);
    }
}
