/*
 * Keeps a list of message template strings in the SQLite table templates, which is created when
 * the class is first used. storeTemplate either refreshes the date of an existing identical string
 * or inserts it, and getTemplatesFromDB returns the strings newest date first, so the date works
 * as a last-used stamp. addDefaultTemplatesEx seeds the table once from a string array resource,
 * guarded by a settings flag, and the remove methods delete one matching string or every row. Each
 * method opens and closes its own database handle and logs failures instead of throwing; the one
 * exception is storeTemplate's check for an empty argument.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TemplateManager {

    static {

        // Runs once when the class is first used, so the methods below can assume the table
        // exists; a failure here is swallowed without logging, and later queries would then fail
        // and be logged.
        SQLiteDatabase myDB = null;

        try {
            myDB = DBManager.openWritableDB();
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS templates ("); // TABLE templates
            sql.append("template VARCHAR, ");
            sql.append("date INTEGER");
            sql.append(");");
            DBManager.execSQL(myDB, sql.toString());
        } catch (Exception e) {} finally {
            DBManager.safeClose(myDB);
        }
    }

    public static void storeTemplate(String template) {

        if (StringUtils.isEmpty(template)) {
            throw new IllegalArgumentException("template");
        }

        ContentValues values = new ContentValues();
        values.put("date", Long.valueOf(System.currentTimeMillis()));

        SQLiteDatabase myDB = null;
        try {

            myDB = DBManager.openWritableDB();

            // Updating first means a repeated template only gets a new date: storing "Hi" twice
            // leaves one row whose date is the time of the second call.
            int cnt = DBManager.update(myDB, "templates", values, "template=?", new String[] { template });

            // Zero rows updated means the string is new; the template column is added to the
            // values only now, so the update above could change nothing but the date.
            if (cnt == 0) {
                values.put("template", template);
                DBManager.insert(myDB, "templates", null, values);
            }
        } catch (Exception e) {
            Logger.w("storing values error :", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Returns the stored templates, most recently used first.
     */
    public static ArrayList<String> getTemplatesFromDB() {

        ArrayList<String> teamplates = new ArrayList<String>();
        SQLiteDatabase myDB = null;
        Cursor c = null;

        try {
            myDB = DBManager.openReadableDB();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM templates ORDER BY date DESC");
            c = DBManager.rawQuery(myDB, sql.toString(), null);
            int templateIdx = c.getColumnIndex("template");
            if (c != null) {
                // Rows arrive newest date first; rows without a date, such as the seeded defaults,
                // sort last because SQLite orders NULL below every other value.
                while (c.moveToNext()) {
                    String template;
                    template = c.getString(templateIdx);
                    teamplates.add(template);
                }
            }
        } catch (Exception e) {
            Logger.w("get template Err-802", e);
        } finally {
            if (null != c) {
                c.close();
            }

            DBManager.safeClose(myDB);
        }

        return teamplates;

    }

    /**
     * Deletes every row whose text equals the argument exactly; a string that is not stored
     * deletes nothing.
     */
    public static void removeTemplate(String text) {

        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            String[] s = new String[] { text };
            DBManager.delete(myDB, "templates", "template=?", s);
        } catch (Exception e) {

            Logger.d("remove Template Err-803", e);
        } finally {

            DBManager.safeClose(myDB);
        }

    }

    public static void removeAllTemplates() {

        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            // With no where clause and no arguments, the delete is not limited to any particular
            // template.
            DBManager.delete(myDB, "templates", null, null);
        } catch (Exception e) {

            Logger.d("remove Template Err-803", e);
        } finally {

            DBManager.safeClose(myDB);
        }

    }

    public static void addDefaultTemplatesEx() {
        // After the flag is set, later calls do nothing, so defaults the user has since removed
        // are not added again.
        if (!SettingsManager.getBooleanProperty("ADDDEFAULTTEMPLATES", false)) {
            Logger.i("Fast add default templates to DB");
            // Read before the transaction starts, so a default that is already stored is skipped
            // rather than duplicated.
            ArrayList<String> existingTemplates = getTemplatesFromDB();
            SQLiteDatabase db = null;
            try {
                db = DBManager.openWritableDB();
                db.beginTransaction();
                final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "templates");
                final int templateId = ih.getColumnIndex("template");
                for (String template : getDefaultTemPlates()) {
                    if (existingTemplates.indexOf(template) == -1) {
                        ih.prepareForInsert();
                        // Only the template column is bound, so seeded rows carry no date.
                        ih.bind(templateId, template);
                        long id = ih.execute();
                        if (id == -1) {
                            Logger.w("Error occurred while adding template id: " + templateId + "; template: " + template);
                        }
                    }
                }
                // The flag is set even when single inserts returned -1, so defaults that failed to
                // insert are not retried on a later call.
                SettingsManager.setBooleanProperty("ADDDEFAULTTEMPLATES", true);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e("Can't add templates to DB", e);
            } finally {
                // If setTransactionSuccessful was not reached, as after an exception, ending the
                // transaction discards all inserts made in this call.
                DBManager.safeEndTransaction(db);
                DBManager.safeClose(db);
            }
        }
    }

    private static List<String> getDefaultTemPlates() {
        return Arrays.asList(IMplusApp.getInstance().getResources().getStringArray(R.array.Default_Templates));
    }
}
