/*
 * Subclass and override settingsChanged to learn which settings key changed.
 */
package de.evrizo.im.model.listeners;

public class PreferencesListener {
    /** Triggered if user settings were changed   **/
    public void settingsChanged(String key) { }
}
