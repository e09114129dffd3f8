package de.evrizo.im.newvisual.iap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evrizo.implusfull.R;

/**
 * The product list of the shop. Its rows call IAPShopActivity.onClick from the layout.
 */
public class IAPShopFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.ver6_iap_shop_fragment, container, false);
	}
}
