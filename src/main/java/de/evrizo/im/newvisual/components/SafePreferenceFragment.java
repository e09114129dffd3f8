package de.evrizo.im.newvisual.components;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import de.evrizo.im.util.Logger;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class SafePreferenceFragment extends PreferenceFragment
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
    		// Set before the superclass call so the bundle already holds a value while it saves.
    		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
        
        try 
        {
        	// A RuntimeException from the superclass is logged and swallowed, and the save goes on
        	// with whatever the bundle holds.
        	super.onSaveInstanceState(outState);
		} 
        catch (RuntimeException re) 
        {
			Logger.w(" Can't save instance state for " + this, re);
		}
        
        // Re-added only when the bundle came back empty, e.g. after a clear or a throw.
        if ((outState != null)&&(outState.isEmpty()))
		{
    		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
}
