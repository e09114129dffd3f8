/*
 * Registers ApplicationModule with Dagger 1 at runtime. It names the five member-injection keys,
 * "members/" plus each class, that match the module's injects list, and it has no static
 * injections or includes. The flags pass overrides false, complete true and library true.
 */
package de.evrizo.im.injection;

import dagger.internal.ModuleAdapter;

public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  private static final String[] INJECTS = { "members/de.evrizo.im.newvisual.ads.AdsBaseFragmentActivity", "members/de.evrizo.im.visual.PhoneMainActivity", "members/de.evrizo.im.newvisual.ads.AdsFragment", "members/de.evrizo.im.newvisual.ChatFragment", "members/de.evrizo.im.visual.TabletMainActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ApplicationModule$$ModuleAdapter() {
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }
}
