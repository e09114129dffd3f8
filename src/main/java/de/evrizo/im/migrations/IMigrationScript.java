package de.evrizo.im.migrations;

/**
 * An interface for all database migration scripts. Implement this interface to create your own
 * script to update an older database to a newer version.
 */
public interface IMigrationScript {

    /**
     * The version the database is at after run. execute logs it as N-1 -> N and stores it once run
     * succeeds.
     */
    public int getDBVersion();

    /**
     * If this throws, only this script's version is left unrecorded.
     */
    public void run() throws Exception;
}
