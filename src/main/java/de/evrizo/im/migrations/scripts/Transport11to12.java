/*
 * Adds an INTEGER column isinpush to TRANSPORT_SETTINGS, which reads NULL for rows already
 * present.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport11to12 implements IMigrationScript {

    @Override
    public int getDBVersion() {
        return 12;
    }

    @Override
    public void run() throws Exception {
        SQLiteDatabase database = null;
        try {
            database = DBManager.openWritableDB();

            DBManager.execSQL(database, "ALTER TABLE TRANSPORT_SETTINGS"
                    + " ADD COLUMN isinpush INTEGER");
        } catch (Exception exception) {
            // A failed ALTER, such as on a database that already has isinpush, is logged with this
            // message and not rethrown to the caller of run().
            Logger.w("Transport update 11 to 12 error", exception);
        } finally {
            DBManager.safeClose(database);
        }
    }
}
