/*
 * Shows one product's details and buy button in a single IAPShopItemFragment, for when the shop
 * does not use its details pane. The intent's extras, including the "product" parcelable, become
 * the fragment's arguments. While BuildConfig.useBeep is set, a billing listener closes the
 * activity after a purchase, and activity results go to the billing processor first.
 */
package de.evrizo.im.newvisual.iap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.inappbilling.v3.BillingEventsListener;
import de.evrizo.inappbilling.v3.Purchase;

/**
 * This is a separate activity with product information and buy button for it.
 * Used when the shop is not shown in dual pane mode.
 * 
 */
public class IAPShopItemActivity extends FragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		ThemeUtils.onActivityCreateSetTheme(this);
		
        IAPShopItemFragment fragment = new IAPShopItemFragment();
        
        // The fragment is added only on a first create; after recreation the fragment manager
        // restores the earlier fragment with its own arguments, and the newly built one is left
        // unused.
        if (savedInstanceState == null)
        {
        	getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit(); 
        }
        
        Intent i = getIntent();
        if (i != null )
        {
        	Bundle b = i.getExtras();
        	if (b != null)
        	{
        		// The arguments are set before the queued commit runs, so onCreateView can read
        		// "product".
        		fragment.setArguments(b);
        	}
        }
        
        if (BuildConfig.useBeep)
        {
        	IMplusApp.getInstance().getBillingProcessor().addBillingListener(listener);
        }
    }

    BillingEventsListener listener = new BillingEventsListener()
    {
    	public void itemWasPurchased(Purchase purchase)
        {
    		// Closing returns to IAPShopActivity, whose onResume then shows the new purchase
    		// state.
    		finish();
        }

        public void itemVerificationWasFailed(Purchase purchase)
        {
        	
        }
    };
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	if (BuildConfig.useBeep)
    	{
    		IMplusApp.getInstance().getBillingProcessor().removeBillingListener(listener);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (BuildConfig.useBeep)
    	{
    		IMplusApp.getInstance().getBillingProcessor().onProcessActivityResult(requestCode, resultCode, data);
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
