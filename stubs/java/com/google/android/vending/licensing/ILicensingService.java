// Stand-in for the Play licensing service: it always refuses (answers NOT_LICENSED).
package com.google.android.vending.licensing;

import android.os.IBinder;
import android.os.RemoteException;

public interface ILicensingService {
    void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

    class Stub {
        public static ILicensingService asInterface(IBinder service) {
            return (nonce, packageName, listener) -> listener.verifyLicense(1, null, null);
        }
    }
}
