/*
 * Reacts to network change broadcasts by working out whether any network is usable and of which
 * type. It passes the result to the TransportManager, clears CacheIPProvider's unresolved hosts so
 * they are looked up again, and logs the network type to analytics. It asks for the active network
 * first. If there is none, it scans all networks for one that is available and connected or
 * connecting. Two static fields are shared with other code: the Wi-Fi flag and the numeric
 * connectivityState.
 */
package de.evrizo.im.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.FlurryManager;

public class ConnectivityReceiver extends BroadcastReceiver {
	private final TransportManager transportManager;
	/**
	 * Updated only when an active network exists; the fallback scan leaves the previous value.
	 */
	private static boolean isWifiConnection;
	/**
	 * 1 connected, 2 connecting, 3 disconnected, 4 disconnecting, 5 suspended, 0 any other state;
	 * also forced to 3 when no network is available.
	 */
	public static int connectivityState = 1;

	public ConnectivityReceiver(final TransportManager transportManager) 
	{
		this.transportManager = transportManager;
	}

	public static boolean isWifiConnection() {
		return isWifiConnection;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		boolean isAnyAvailable = false;
		int netWorkType = -1;

		// Broadcasts arriving after application exit has begun are ignored.
		if (context == null || ExitApplicationProcessor.getInstance().isExitState()) 
		{
			return;
		}
		
		//show some info on device connections
		
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo = null;
		
		try
		{
			netInfo = connectivityManager.getActiveNetworkInfo();
		} catch (Exception e)
		{
			Logger.e("Unable to get NetworkInfo", e);
		}
		
		if (netInfo == null)
		{
			NetworkInfo[] allNets = connectivityManager.getAllNetworkInfo();
			if (allNets == null || allNets.length <= 0)
			{
				isAnyAvailable = false;
			}else
			{
				for (int i=0; i<allNets.length; i++)
				{
					if (allNets[i].isAvailable() && allNets[i].isConnectedOrConnecting())
					{
						Logger.i("Alternative network, type: "+ allNets[i].getTypeName());
						isAnyAvailable = true;
						// The first matching network wins; its type is passed on, but
						// connectivityState and the Wi-Fi flag are left unchanged.
						netWorkType = allNets[i].getType();
						break;
					}
				}
			}
		}else
		{
			// isAvailable, not isConnected, is tested, so a network that is still connecting
			// counts as available.
			isAnyAvailable = netInfo.isAvailable();
			isWifiConnection = (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
			netWorkType =  netInfo.getType();
		
			String status = getNetworkStateString(netInfo.getState());
			
			

			Logger.i("Network conf changed, type: "+ netInfo.getTypeName() + ", state: "+ status);
		
		}
		
		boolean isInit = false;
		
		// Without the "isInit" extra, isInit stays false.
		if (intent.getExtras() != null)
		{
			isInit = intent.getExtras().getBoolean("isInit");
		}
		
		Logger.d("ConnectivityReceiver isAnyAvailable: " + isAnyAvailable );
		
		// Only the unavailable case overrides connectivityState; otherwise the value set by
		// getNetworkStateString, or by an earlier call, remains.
		if (!isAnyAvailable)
		{
			connectivityState = 3;
		}
		
		transportManager.setConnectivityStatus(isAnyAvailable, isInit, netWorkType);
		
		CacheIPProvider.onConnectionChanged();
		
		FlurryManager.logEvent("network-changed", "networkType", getCurrentNetworkTypeStr());
	}
	
	/**
	 * Besides returning a label, this sets connectivityState; a state outside the listed cases
	 * keeps the label " Unknown", with its leading space, and code 0.
	 */
	private static String getNetworkStateString(NetworkInfo.State aState) {
		String stateStr = " Unknown";
		
	     switch(aState){
	        case CONNECTED:
	           connectivityState = 1;
	           stateStr = "Connected";
	           break;
	        case CONNECTING:
	        	connectivityState = 2;
	        	stateStr = "Connecting";
	           break;
	        case DISCONNECTED:
	        	connectivityState = 3;
	        	stateStr = "Disconnected";
	           break;
	        case DISCONNECTING:
	        	connectivityState = 4;
	        	stateStr = "Disconnecting";
	           break;
	        case SUSPENDED:
	           connectivityState = 5;
	           stateStr = "Suspended";
	           break;
	        default:
	        	connectivityState = 0;
	        	break;    
	     }
	     return stateStr;
	}

	/**
	 * Returns "other" when there is no active network or the type is not matched, and "crash" if
	 * the lookup throws.
	 */
	public static String getCurrentNetworkTypeStr()
	{
		try	{
			String strNetworkType = "other";
			ConnectivityManager cm = (ConnectivityManager) IMplusApp.getInstance()
			        .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	
			NetworkInfo aNetInfo = cm.getActiveNetworkInfo();
			if (aNetInfo != null)
			{
				int netType = aNetInfo.getType(); 
				switch (netType) {
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
					strNetworkType = "cellular";
					break;
				case ConnectivityManager.TYPE_WIFI:
					strNetworkType = "wifi";
					break;
				case ConnectivityManager.TYPE_WIMAX:
					strNetworkType = "wimax";
					break;
				case ConnectivityManager.TYPE_ETHERNET:
					strNetworkType = "ethernet";
					break;
				case ConnectivityManager.TYPE_BLUETOOTH:
					strNetworkType = "bluetooth";
					break;
				case ConnectivityManager.TYPE_DUMMY:
				default:
					break;
				}
			}
			return strNetworkType;
		} catch (Exception ex)
		{
			Logger.e("Can't get current network type", ex);
		}
		return "crash";
	}
}
