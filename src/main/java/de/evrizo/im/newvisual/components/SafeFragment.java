package de.evrizo.im.newvisual.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.evrizo.im.util.Logger;

public abstract class SafeFragment extends Fragment
{
	/**
	 * Workaround for bug 19917: put a dummy value into the bundle before the
	 * super call, and again after it if the bundle is still empty.
     */
	@Override
	public void onSaveInstanceState(Bundle outState) 
    {
		if (outState != null)
		{
    		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
        
        try 
        {
        	super.onSaveInstanceState(outState);
		} 
        catch (RuntimeException re) 
        {
			Logger.w(" Can't save instance state for " + this, re);
		}
        
        if ((outState != null)&&(outState.isEmpty()))
		{
    		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
    }
}
