// Stand-in for the Play licensing service: the listener it answers to.
package com.google.android.vending.licensing;

import android.os.RemoteException;

public interface ILicenseResultListener {
    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

    abstract class Stub implements ILicenseResultListener {}
}
