/*
 * Holds ad configuration values: two string keys, a timeout and a view reload time, each read and
 * written through its own getter and setter.
 */
package de.evrizo.im.model;

public class AdWhirlDescriptor {

    private String key;
    private String geokey;
    private int timeout;
    private int viewReloadTime;

    /**
     * Both keys start null, while timeout and viewReloadTime stay at the int default of 0 until
     * they are set.
     */
    public AdWhirlDescriptor() {
        key = null;
        geokey = null;
    }

    public void setKey( String key ) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setGeoKey( String key ) {
        this.geokey = key;
    }

    public String getGeoKey() {
        return geokey;
    }

    public void setTimeout( int timeout ) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setViewReloadTime( int viewReloadTime ) {
        this.viewReloadTime = viewReloadTime;
    }

    public int getViewReloadTime() {
        return viewReloadTime;
    }

}
