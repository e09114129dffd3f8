/*
 * Hosts the in-app purchase shop. In one layout each product row opens IAPShopItemActivity; when
 * the layout also holds an item_details fragment, the chosen product shows in that fragment and
 * its row is highlighted. On each resume and after each purchase, checkProductsStateOnScreen walks
 * the factory's products to mark bought rows, hide rows, and pick a product when none is selected.
 * It registers a billing listener in onCreate and removes it in onDestroy, both only when
 * BuildConfig.useBeep is set, and forwards activity results to the billing processor.
 */
package de.evrizo.im.newvisual.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.items.ProductsCode;
import de.evrizo.inappbilling.items.PurchaseItem;
import de.evrizo.inappbilling.items.PurchaseItemsFactory;
import de.evrizo.inappbilling.v3.BillingEventsListener;
import de.evrizo.inappbilling.v3.Purchase;

import java.util.Vector;

/**
 * This is box with all other IAPShopItemActivity components.
 * For smartphones this activity is like a menu that launch all product's activity.
 * For tablets it will handle all list screen interaction.
 * 
 */
public class IAPShopActivity extends FragmentActivity
{
    private IAPShopFragment mShopFragment;
    
    private IAPShopItemFragment mItemFragment;
    
    /**
     * True when the layout holds the details fragment; chosen once in onCreate.
     */
    private boolean mIsDualPain;
    
    /**
     * The product shown in the details fragment; it is set whenever mDualPainProductSelected
     * becomes true.
     */
    private PurchaseItem mProductOnScreen;
    
    PurchaseItemsFactory factory = new PurchaseItemsFactory(); 
    
    /**
     * Whether a product is currently shown in the details fragment; the automatic selection checks
     * it so it does not replace the user's choice.
     */
    private boolean mDualPainProductSelected;
    
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.ver6_iap_shop_layout);
        
        mShopFragment = (IAPShopFragment) getSupportFragmentManager().findFragmentById(R.id.shop);
        
        mItemFragment = (IAPShopItemFragment) getSupportFragmentManager().findFragmentById(R.id.item_details);

		mIsDualPain = mItemFragment != null;
        
        // After recreation the saved product is shown again; in the single-pane layout nothing was
        // saved, so the product is null and launchProductActivity does nothing.
        if (savedInstanceState != null)
        {
        	PurchaseItem product = savedInstanceState.getParcelable("current_product");
        	launchProductActivity(product);
        }
        else
        {
        	Intent i = getIntent();
            if (i != null )
            {
            	Bundle b = i.getExtras();
            	if (b != null && b.containsKey("product") )
            	{
            		// The extra holds a ProductsCode enum, as put by showBuyItemScreen, and the
            		// factory turns it into a PurchaseItem.
            		launchProductActivity(factory.createPurchaseItemByCode((ProductsCode)b.getSerializable("product")));
            	}
            }
        }
        
        if (BuildConfig.useBeep)
        {
        	IMplusApp.getInstance().getBillingProcessor().addBillingListener(listener);
        }
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Runs on every resume so purchase changes made elsewhere, such as in IAPShopItemActivity,
    	// show up here.
    	checkProductsStateOnScreen();
    	
    	performAdditionalActionsForTablets();
    }

	private void performAdditionalActionsForTablets()
	{
		if (mIsDualPain) 
    	{
    		// The details fragment's icon is hidden in this layout.
    		mItemFragment.getView().findViewById(R.id.iapicon).setVisibility(View.GONE);
    		
    		if (!mDualPainProductSelected)
    		{
    			// Falls back to the factory's second product when the scan left nothing selected.
    			launchProductActivity((factory.getAllItemProducts().elementAt(1)));
    		}
		}
	}
	
	private void checkProductsStateOnScreen()
	{
		Vector<PurchaseItem> list = factory.getAllItemProducts();
		
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				itemIsPurchasedAndModifyFields(list.get(i));
			}
		}
	}
	
    BillingEventsListener listener = new BillingEventsListener()
    {
    	public void itemWasPurchased(Purchase purchase)
        {
    		// The UI update is posted to IMplusApp.mHandler instead of running inside the billing
    		// callback.
    		IMplusApp.mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
		    		checkProductsStateOnScreen();
		    		
		    		performAdditionalActionsForTablets();
		    		
				}
			});
        }

        public void itemVerificationWasFailed(Purchase purchase)
        {}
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
    
    private void itemIsPurchasedAndModifyFields(PurchaseItem item)
	{
    	// Only the first unpurchased product in list order is picked, because launching sets the
    	// flag. For example, if items A (bought), B and C are unbought, B is shown and C is
    	// skipped. If B's row is then hidden, dropItemSelection clears the flag and C gets picked.
    	if (!item.isPurchased() && mIsDualPain && !mDualPainProductSelected)
    	{
    		launchProductActivity(item);
    	}
    	
    	switch (item.getCode())
    	{
    		// The SKYPE, NOADS and OTR rows are hidden on every pass, whatever their purchase
    		// state; BEEP stays unless useBeep is off.
    		case SKYPE:
    		{
    			setProductGone(R.id.buy_skype_package);
    			
    			dropItemSelection(item);
    			
    			break;
    		}    

    		case BEEP:
    		{
    			if (item.isPurchased())
    			{
    				setItemIsPurchased(R.id.buy_beep_package);
    			}
    			
    			if (!BuildConfig.useBeep)
    			{
    				setProductGone(R.id.buy_beep_package);
    				
    				dropItemSelection(item);
    			}
    			
    			break;
    		}
    		
    		case NOADS:
    		{
    			if (item.isPurchased())
    			{
    				setItemIsPurchased(R.id.buy_no_ads_package);
    			}
    			setProductGone(R.id.buy_no_ads_package);

    			dropItemSelection(item);
    			
    			break;
    		}
    		
    		case OTR:
    		{
    			setProductGone(R.id.buy_otr_package);
    			
    			dropItemSelection(item);
    			
    			break;
    		}
    	}
	}

	private void dropItemSelection(PurchaseItem item)
	{
		// Clears the selection only if the hidden row's product is the one on screen, so a later
		// item in the scan can take its place.
		if (mDualPainProductSelected && mProductOnScreen.equals(item))
		{
			mDualPainProductSelected = false;
		}
	}

	private void setProductGone(int productId)
	{
		findViewById(productId).setVisibility(View.GONE);
	}
	
	/**
	 * Changes the purchase_state image inside the given row to the purchased checkbox.
	 */
	private void setItemIsPurchased(int buttonBackground)
	{
        View product = findViewById(buttonBackground);

        ImageView check = (ImageView) product.findViewById(R.id.purchase_state);

    	check.setImageResource(R.drawable.purchased_checkbox_icon);
	}
	
	/**
	 * Maps a row's id to its product code and shows that product; other ids are ignored.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.buy_skype_package:
			{
				launchProductActivity(factory.createPurchaseItemByCode(ProductsCode.SKYPE));
				
				break;
			}
			case R.id.buy_beep_package:
			{
				launchProductActivity(factory.createPurchaseItemByCode(ProductsCode.BEEP));
				
				break;
			}
			case R.id.buy_no_ads_package:
			{	
				launchProductActivity(factory.createPurchaseItemByCode(ProductsCode.NOADS));
				
				break;
			}
			case R.id.buy_otr_package:
			{
				launchProductActivity(factory.createPurchaseItemByCode(ProductsCode.OTR));
				
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	/**
	 * A null product is ignored. In the dual layout the product fills the details fragment and its
	 * row is highlighted; otherwise it is passed as a parcelable "product" extra to
	 * IAPShopItemActivity.
	 */
	private void launchProductActivity(PurchaseItem product)
	{
		if (product != null)
		{
			FlurryManager.logAction("iap-shown-product-page", product.getName());

    		if (mIsDualPain)
    		{
    			mDualPainProductSelected = true;
    			
    			mProductOnScreen = product;
    			
    			mItemFragment.displayItemDetails(product);
    			
    			selectViewInShopByItem(product);
    		}
    		else
    		{
    			Intent i = new Intent(this, IAPShopItemActivity.class);
    			
    			i.putExtra("product", product);
    			
    	        startActivity(i);
    		}
		}
		
	}
	
	private void selectViewInShopByItem(PurchaseItem item)
	{
        // All four rows are reset first, so only the selected row keeps the highlight.
        findViewById(R.id.buy_skype_package).setBackgroundResource(R.color.transparent);
        findViewById(R.id.buy_beep_package).setBackgroundResource(R.color.transparent);
        findViewById(R.id.buy_no_ads_package).setBackgroundResource(R.color.transparent);
        findViewById(R.id.buy_otr_package).setBackgroundResource(R.color.transparent);
		
		switch (item.getCode())
		{
			case SKYPE:
			{
				findViewById(R.id.buy_skype_package).setBackgroundResource(ThemeUtils.getItemInShopButton());
				break;
			}
			case BEEP:
			{
				findViewById(R.id.buy_beep_package).setBackgroundResource(ThemeUtils.getItemInShopButton());
				break;
			}
			case NOADS:
			{
				findViewById(R.id.buy_no_ads_package).setBackgroundResource(ThemeUtils.getItemInShopButton());
				break;
			}
			case OTR:
			{
				findViewById(R.id.buy_otr_package).setBackgroundResource(ThemeUtils.getItemInShopButton());
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	/**
	 * Logs the given event and source ids, then opens the shop with the product code as a
	 * serializable extra, which onCreate turns into a product page. A start failure is logged, not
	 * thrown.
	 */
	public static void showBuyItemScreen(Activity caller, Enum<ProductsCode> productCode, String flurryEventID, String flurrySourceID)
	{
		if (caller == null)
		{
			Logger.w("Can't show 'BuyItemsActivity' for NULL activity , product" + productCode);
		}
		else
		{
			FlurryManager.logAction(flurryEventID, flurrySourceID);
			
	        try
	        {
				Intent intent = new Intent(caller, IAPShopActivity.class);
				
				intent.putExtra("product", productCode);
				
		        caller.startActivity(intent);
		    }
	        catch (Exception ex)
	        {
	            Logger.e("Can't start activity: " + IAPShopActivity.class, ex);
	        }
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (BuildConfig.useBeep)
    	{
    		// The billing processor handles the purchase flow's result before the normal dispatch.
    		IMplusApp.getInstance().getBillingProcessor().onProcessActivityResult(requestCode, resultCode, data);
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Saved only in the dual layout, where mProductOnScreen is tracked.
		if (mIsDualPain)
		{
			outState.putParcelable("current_product", mProductOnScreen);
		}
	}
}
