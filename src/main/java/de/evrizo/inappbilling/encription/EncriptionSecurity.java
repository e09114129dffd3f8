/*
 * Provides a per-installation identifier: a random UUID is generated once, saved as the
 * INSTALLATION string setting through SettingsManager, and read back into a static cache so later
 * calls skip the settings lookup.
 */
package de.evrizo.inappbilling.encription;

import android.content.Context;

import de.evrizo.im.util.managers.SettingsManager;

import java.util.UUID;

public class EncriptionSecurity {
    private static String sID = null;
    private final static String INSTALLATION = "INSTALLATION";

    /**
     * Synchronized so that concurrent first calls cannot each write a different UUID; any failure
     * from the settings layer is rethrown as an unchecked RuntimeException.
     */
    public synchronized static String id(Context context) {
        if (sID == null) {
            try {
                if (!SettingsManager.isExistProperty(INSTALLATION))
                    writeInstallationFile();
                sID = readInstallationFile();

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile() {
        return SettingsManager.getStringProperty(INSTALLATION, "");
    }

    private static void writeInstallationFile() {
        String id = UUID.randomUUID().toString();
        SettingsManager.setStringProperty(INSTALLATION, id);
    }
}
