/*
 * Drives the "connecting to gate" indicator in two ways. It relays start and stop calls to
 * registered IConnectionToGate listeners, which it skips entirely on the tablet UI. It also shows
 * or hides a frame-animated image in a given Activity's layout. The isAnimation flag records
 * whether startAnimation or stopAnimation ran last, whether or not a view was found. The Activity
 * variants touch views and so, under Android's rules, belong on the UI thread.
 */
package de.evrizo.im.net;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.implusfull.R;

import java.util.Vector;

public class ConnectionToGateManager
{
    /**
     * Listeners are notified in registration order; null and duplicate registrations are ignored.
     */
    private final Vector<IConnectionToGate> connectionToGateVector = new Vector<IConnectionToGate>();
    private boolean isAnimation = false;

    public void addConnectionToGateListener(IConnectionToGate anIConnectionToGate)
    {
        if (anIConnectionToGate != null && !connectionToGateVector.contains(anIConnectionToGate))
        {
            connectionToGateVector.addElement(anIConnectionToGate);
        }
    }

    public void removeConnectionToGateListener(IConnectionToGate anIConnectionToGate)
    {
        connectionToGateVector.removeElement(anIConnectionToGate);
    }

    public void startConnectionToGateProgress()
    {
        // On the tablet UI listeners receive neither start nor stop calls.
        if (!IMplusApp.isTabletUI())
        {
            for (int i = 0; i < connectionToGateVector.size(); i++)
            {
                IConnectionToGate iConnectionToGate = connectionToGateVector.get(i);
                iConnectionToGate.startConnectionToGateAnimation();
            }
        }
    }

    public void stopConnectionToGateProgress()
    {
        if (!IMplusApp.isTabletUI())
        {
            for (int i = 0; i < connectionToGateVector.size(); i++)
            {
                IConnectionToGate iConnectionToGate = connectionToGateVector.get(i);
                iConnectionToGate.stopConnectionToGateAnimation();
            }
        }
    }

    public void startAnimation(Activity aActivity)
    {
        // The flag is set before the null check, so it becomes true even without an Activity.
        setAnimation(true);
        if (aActivity != null)
        {
            showConnectionTogateView(aActivity);
            ImageView view = (ImageView) aActivity.findViewById(R.id.connection_to_gate_view);
            if (view != null)
            {
                // The animation drawable is assigned on every start; stopAnimation only stops
                // whatever background is current.
                view.setBackgroundResource(R.drawable.connect_to_gate_animation);

                Drawable viewDrawable = view.getBackground();
                if ((viewDrawable != null) && (viewDrawable instanceof AnimationDrawable))
                {
                    try
                    {
                        AnimationDrawable frameAnimation = (AnimationDrawable) viewDrawable;
                        frameAnimation.start();
                    }
                    catch (Throwable e)
                    {
                        Logger.e("Error start conn2gate anim", e);
                    }
                }
            }
        }
    }

    public void showConnectionTogateView(Activity aActivity)
    {
        if (aActivity != null)
        {
            LinearLayout connectionToGateLayout = (LinearLayout) aActivity.findViewById(R.id.connectionToGateLayout);
            if (connectionToGateLayout != null && connectionToGateLayout.getVisibility() != View.VISIBLE)
            {
                connectionToGateLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void stopAnimation(Activity aActivity)
    {
        setAnimation(false);
        if (aActivity != null)
        {
            ImageView view = (ImageView) aActivity.findViewById(R.id.connection_to_gate_view);
            if (view != null)
            {
                Drawable viewDrawable = view.getBackground();
                if ((viewDrawable != null) && (viewDrawable instanceof AnimationDrawable))
                {
                    try
                    {
                        AnimationDrawable frameAnimation = (AnimationDrawable) viewDrawable;
                        frameAnimation.stop();
                    }
                    catch (Throwable e)
                    {
                        Logger.e("Error stop conn2gate anim", e);
                    }
                }
            }
            LinearLayout connectionToGateLayout = (LinearLayout) aActivity.findViewById(R.id.connectionToGateLayout);
            if (connectionToGateLayout != null)
            {
                // GONE also frees the layout space, and showConnectionTogateView is what makes it
                // visible again.
                connectionToGateLayout.setVisibility(View.GONE);
            }
        }
    }

    public boolean isAnimation()
    {
        return isAnimation;
    }

    public void setAnimation(boolean isAnimation)
    {
        this.isAnimation = isAnimation;
    }
}
