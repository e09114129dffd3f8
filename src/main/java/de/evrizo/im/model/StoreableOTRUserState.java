/*
 * Keeps the OTR user state as a single process-wide instance whose DSA private keys persist in the
 * OTR_USERSTATE_KEYS table. On construction it runs a migration step and then loads the stored key
 * pairs into the inherited privkeys map, keyed by account name and protocol. Key lookups check
 * that map first. A key obtained from the parent class is written back to the table, inserting a
 * row for a new account and protocol pair or updating the existing one.
 */
package de.evrizo.im.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.galdanex.crysp.otr.Account;
import ca.galdanex.crysp.otr.OTRException;
import ca.galdanex.crysp.otr.PrivKey;
import ca.galdanex.crysp.otr.UserState;
import ca.galdanex.crysp.otr.crypt.KeyPair;
import ca.galdanex.crysp.otr.crypt.Provider;
import ca.galdanex.crysp.otr.crypt.jca.JCADSAPrivateKey;
import ca.galdanex.crysp.otr.crypt.jca.JCADSAPublicKey;
import ca.galdanex.crysp.otr.crypt.jca.JCAProvider;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Hashtable;

public class StoreableOTRUserState extends UserState {
	/**
	 * Created eagerly with the JCA crypto provider when the class loads, so the database read in
	 * loadKeys happens on first use of the class.
	 */
	private static final StoreableOTRUserState instance =
        new StoreableOTRUserState(new JCAProvider());

	private StoreableOTRUserState(Provider cryptoprovider) {
        super(cryptoprovider);
        // The migration step tagged with this class name runs before loadKeys reads the key table.
        IMplusApp.getMigrationHelper().execute(null, "StoreableOTRUserState", 1);
        loadKeys();
	}

	public static StoreableOTRUserState getInstance() {
		return instance;
	}

    @Override
    public PrivKey getPrivKey(Account acc, boolean create) throws OTRException {
        // A key already in the map is returned without touching the database.
        PrivKey res = (PrivKey) privkeys.get(acc);
        
    	if(res == null) {
        // Only when the map has no key is the parent's lookup used; a non-null result is persisted
        // so it outlasts restarts, and the key is returned even if that write fails.
        res = super.getPrivKey(acc, create);
      	if(res != null) {
            updateKeyInDB(acc, res);
      	}
      }
    	return res;
    }

    private void loadKeys() {
        SQLiteDatabase db = DBManager.openReadableDB();
        Cursor cursor = DBManager.rawQuery(db, "SELECT * FROM OTR_USERSTATE_KEYS", null);
        // A null cursor or empty table leaves the map unchanged.
        if(cursor != null && cursor.moveToFirst()) {
            try {
                final KeyFactory keyFactory = KeyFactory.getInstance("DSA");
                final int accountColumn = cursor.getColumnIndex("account_name");
                final int providerColumn = cursor.getColumnIndex("protocol");
                final int privateKeyColumn = cursor.getColumnIndex("private_key");
                final int publicKeyColumn = cursor.getColumnIndex("public_key");
                // Each row's public bytes are decoded as an X.509 DSA key and its private bytes as
                // a PKCS#8 DSA key, then wrapped in the OTR library's key pair types.
                do {
                    final String accountName = cursor.getString(accountColumn);
                    final String protocol = cursor.getString(providerColumn);
                    final byte[] publicBytes = cursor.getBlob(publicKeyColumn);
                    final X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicBytes);
                    final PublicKey pub = keyFactory.generatePublic(publicKeySpec);
                    final byte[] privateBytes = cursor.getBlob(privateKeyColumn);
                    final PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(
                            privateBytes);
                    final PrivateKey priv = keyFactory.generatePrivate(privateKeySpec);
                    KeyPair key = new KeyPair(new JCADSAPrivateKey((DSAPrivateKey) priv), new JCADSAPublicKey(
                            (DSAPublicKey) pub));
                    privkeys.put(new Account(accountName, protocol), new PrivKey(key));
                } while(cursor.moveToNext());
            } catch (Exception e) {
                Logger.e("Error loading OTR private keys", e);
            }
        }
        DBManager.safeClose(db);
    }

    private boolean updateKeyInDB(Account acc, PrivKey key) {
        SQLiteDatabase myDB = null;
        Cursor c = null;
        try {
            final String accName = acc.getAccountName();
            String protocol = acc.getProtocol();
            KeyPair keyPair = key.getKeyPair();
            // The casts expect key pairs built with the JCA provider this instance was created
            // with.
            final PrivateKey priv = ((JCADSAPrivateKey) keyPair.getPrivateKey()).getDSAPrivateKey();
            final PublicKey pub = ((JCADSAPublicKey) keyPair.getPublicKey()).getDSAPublicKey();
            // Keys are stored in the same X.509 and PKCS#8 encodings that loadKeys decodes.
            final X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(pub.getEncoded());
            byte[] arrpubkey = x509EncodedKeySpec.getEncoded();
            final PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(priv.getEncoded());
            byte[] arrprivkey = pkcs8EncodedKeySpec.getEncoded();

            myDB = DBManager.openWritableDB();
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("account_name", accName);
            params.put("protocol", protocol);
            ContentValues value = new ContentValues();
            value.put("account_name", accName);
            value.put("protocol", protocol);
            value.put("private_key", arrprivkey);
            value.put("public_key", arrpubkey);
            // Existence is checked by account name and protocol, which the params map passes to
            // SQLUtils.createQuery.
            c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "OTR_USERSTATE_KEYS", params), null);

            // A null cursor is treated like no existing row, so the key is inserted.
            if (c == null || c.getCount() == 0) {
                DBManager.insertOrThrow(myDB, "OTR_USERSTATE_KEYS", "", value);

                Logger.d("New OTR private key added for: "+accName+", protocol: "+protocol);
            } else {
                String accColumnName = "account_name";
                String providerColumnName = "protocol";
                String sqlWhere = accColumnName + "=? AND " + providerColumnName + "=?";

                // The update matches the same account name and protocol pair and replaces both key
                // columns.
                DBManager.update(myDB, "OTR_USERSTATE_KEYS",
                        value, sqlWhere, new String[] { accName, protocol });

                Logger.d("OTR private key updated for: "+accName+", protocol: "+protocol);
            }

            return true;
        } catch (Exception e) {
            Logger.e("Error updating OTR private key", e);
            return false;
        }
        finally {
           if (c != null) {
             c.close();
           }
           DBManager.safeClose(myDB);
        }
    }
}
