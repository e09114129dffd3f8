/*
 * Implements the AdWhirl generic-ad callback, which only writes an error-level log line.
 */
package de.evrizo.im.util;

import android.util.Log;

import com.adwhirl.AdWhirlLayout;

public class AdwhirlBanner implements AdWhirlLayout.AdWhirlInterface {
  
  @SuppressWarnings("FeatureEnvy")
@Override
  public void adWhirlGeneric() {
    Log.e("AdWhirl SDK", "In adWhirlGeneric()");
  }
  
}
