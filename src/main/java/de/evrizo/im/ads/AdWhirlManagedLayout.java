/*
 * Extends the AdWhirl banner layout so it receives location fixes. Before each ad rotation, it
 * passes the latest fix to the AdWhirl manager when the fetched configuration has location turned
 * on. It registers itself for location on construction, unregisters and hides itself on going to
 * the background, and reports size changes to an optional listener.
 */
package de.evrizo.im.ads;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.adwhirl.AdWhirlLayout;

import de.evrizo.im.util.Logger;

public class AdWhirlManagedLayout extends AdWhirlLayout implements LocationListener {
   private AdwhirlListener listener;  
   /**
    * Holds the latest fix, so rotations can resend it even when no new fix has arrived.
    */
   private Location currentlocation;

   public AdWhirlManagedLayout(Activity activity, String keyAdWhirl) {
      super(activity, keyAdWhirl);
      AdLocationManager.RegisterNewListener(this);
   }

   public void onBackground(){
      AdLocationManager.UnregisterNewListener(this);
      // Passes INVISIBLE to the visibility hook directly, as if the window had been hidden.
      onWindowVisibilityChanged(View.INVISIBLE);
   }
   
   public void onForeground(){
      // Only visibility is restored here; location updates are not requested again.
      onWindowVisibilityChanged(View.VISIBLE);
   }
   
   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      if(listener != null){
         listener.sizeChanged(w, h);
      }
   }

   @Override 
   public void pushSubView(ViewGroup subView){
      // Exceptions from the base class are logged and dropped, so a failing push does not reach
      // the caller.
      try{
         super.pushSubView(subView);
      }
      catch(Exception ex){
         Logger.w("Exception in AdWhirlManagedLayout.pushSubView()", ex);
      }
   }

   public void setListener(AdwhirlListener listener) {
      this.listener = listener;
   }
   
   @Override
   public void rotateThreadedDelayed(){
      // Location is refreshed before the rotation so the next ad request carries it.
      tryUpdateLocation();
      try{
         super.rotateThreadedDelayed();
      }
      catch(Exception e){
         Logger.e("Exception in AdWhirlManagedLayout.rotateThreadedDelayed()");
      }
   }
   
   @Override
   public void rotateThreadedNow(){
      tryUpdateLocation();
      super.rotateThreadedNow();
   }
   
   @Override
   public void rollover(){
      super.rollover();
      tryUpdateLocation();
   }
   
   private void tryUpdateLocation(){
      // Send Location Data
      if((extra != null) && (extra.locationOn == 1)){
         adWhirlManager.location = this.currentlocation;
      }
   }
   
   public void onLocationChanged(Location location) {
      // Send Location Data
      if((extra != null) && (extra.locationOn == 1)){
         adWhirlManager.location = location;
      }
      
      this.currentlocation = location;
   }
   
   public void onProviderDisabled(String provider) {
   }

   public void onProviderEnabled(String provider) {
   }

   public void onStatusChanged(String provider, int status, Bundle extras) {
   }
}
