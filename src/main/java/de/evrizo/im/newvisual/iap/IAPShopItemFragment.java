/*
 * Shows a purchase item's icon, title, two text lines and a themed buy button. The details come
 * from the "product" argument in onCreateView, or from IAPShopActivity calling displayItemDetails
 * directly in the two-pane layout. A buy click goes to the app's billing processor, but only when
 * BuildConfig.useBeep is set.
 */
package de.evrizo.im.newvisual.iap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.items.PurchaseItem;

public class IAPShopItemFragment extends Fragment
{
	private ImageView mItemIcon;
	private TextView mItemTitle;
	private TextView mItemText1;
	private TextView mItemText2;
	private Button mBuyButton;
	private Button mGetFreeButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.ver6_iap_shop_item_layout, container, false);
		
		mItemIcon = (ImageView) v.findViewById(R.id.iapicon);
		mItemTitle = (TextView) v.findViewById(R.id.iaptitle);
		mItemText1 = (TextView) v.findViewById(R.id.iap_item_text1);
		mItemText2 = (TextView) v.findViewById(R.id.iap_item_text2);
		mBuyButton = (Button) v.findViewById(R.id.iap_buy_item);
		mGetFreeButton = (Button) v.findViewById(R.id.iap_get_free);
		
		Bundle b = getArguments();
		if (b != null)
	    {
			PurchaseItem item = b.getParcelable("product");
			
	        if (item != null)
	        {
	        	displayItemDetails(item);
	        }
	    }
		
		return v;
	}
	
	/**
	 * Needs the view fields from onCreateView, so it must not be called before the view exists.
	 * Each call resets both buttons before applying the item, so showing a purchased item and then
	 * an unbought one brings the buy button back.
	 */
	public void displayItemDetails(final PurchaseItem item)
	{
		mBuyButton.setVisibility(View.VISIBLE);
		mGetFreeButton.setVisibility(View.VISIBLE);
		
		mItemIcon.setImageResource(item.getImageResource(ThemeUtils.getTheme()));
		mItemTitle.setText(item.getTitleResource());
		mItemText1.setText(item.getTextResource1());
		mItemText2.setText(item.getTextResource2());
		// The icon and the button background both depend on the current theme.
		mBuyButton.setBackgroundResource(item.getButtonResource(ThemeUtils.getTheme()));

        mBuyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (BuildConfig.useBeep)
				{
					// Subscriptions and one-time products go through separate billing calls, each
					// logged with the item name first.
					if (item.isSubscription())
					{
						FlurryManager.logAction("iap-click-buy-subscription", item.getName());
						IMplusApp.getInstance().getBillingProcessor().onBuySubscriptionButtonClicked(getActivity(), item);
					}
					else
					{	
						FlurryManager.logAction("iap-click-buy-product", item.getName());
						IMplusApp.getInstance().getBillingProcessor().onBuyProductButtonClicked(getActivity(), item);
					}
				}
			}
		});
        
        // The get-free button ends up hidden on every call, even though it was made visible above.
        mGetFreeButton.setVisibility(View.GONE);
		
		if (item.isPurchased())
		{
	        // A bought item keeps its details but loses the buy button.
	        mBuyButton.setVisibility(View.GONE);
	        
	        mGetFreeButton.setVisibility(View.GONE);
		}
	}
}
