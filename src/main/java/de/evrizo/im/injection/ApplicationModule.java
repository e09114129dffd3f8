/*
 * Dagger module that declares which activities and fragments may be member-injected from the graph
 * built with it. library = true lets the module carry bindings that none of the listed classes
 * uses. It keeps the IMplusApp passed in at construction in a private field and declares no
 * provider methods.
 */
package de.evrizo.im.injection;

import dagger.Module;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.ads.AdsBaseFragmentActivity;
import de.evrizo.im.newvisual.ads.AdsFragment;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.TabletMainActivity;

@Module(injects = {
        AdsBaseFragmentActivity.class,
        PhoneMainActivity.class,
        AdsFragment.class,
        ChatFragment.class,
        TabletMainActivity.class
}, library = true)
public class ApplicationModule {
    private final IMplusApp application;


    public ApplicationModule(IMplusApp app) {
        application = app;
    }

}
