/*
 * Reports database version 1 and does nothing when run as a migration script.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.migrations.IMigrationScript;

public class BeepContacts0to1 implements IMigrationScript {

	public int getDBVersion() {
		return 1;
	}

	public void run() throws Exception {
	}

}
