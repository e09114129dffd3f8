/*
 * Keeps a list of gateway IP addresses per host and picks one at random. lookForIpInCacheForHost
 * loads the list from settings when the stored copy is under a day old. Otherwise it refreshes the
 * list through updateCacheForUrl, which resolves the host by DNS or falls back to a fixed address
 * list. All state is static and shared: ipGateAddress holds the list for whichever host was looked
 * up last, and unknownHosts remembers hosts that failed to resolve until onConnectionChanged
 * clears it.
 */
package de.evrizo.im.net;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class CacheIPProvider
{
    private static final Random          randomObj     = new Random();
    /**
     * Addresses for the current host; every refill path clears it first.
     */
    private static final Vector<String>  ipGateAddress = new Vector<String>();
    /**
     * Hosts whose DNS lookup failed, so that later calls use the fixed list without waiting on DNS
     * again.
     */
    private static final Vector<String>  unknownHosts  = new Vector<String>();

	public CacheIPProvider() 
	{
	}
	
    public static void updateCacheForUrl(final String url) 
    {
		final StringBuilder stringBuilder = new StringBuilder();
		// lookup address only once (for unknown host)
		if (!unknownHosts.contains(url))
		{
			ipGateAddress.clear();

			try 
			{
				final InetAddress[] add = InetAddress.getAllByName(url);
				for (int i = 0; i < add.length; i++) 
				{
					final String hostIPAddress = add[i].getHostAddress();
					ipGateAddress.add(hostIPAddress);
					stringBuilder.append(hostIPAddress);
					stringBuilder.append(";");
				}
			} catch (UnknownHostException e) {
					handleUnknownHost(stringBuilder);
					Logger.e("get next DNS IP " + e);
					unknownHosts.add(url);
			}
		} else {
			Logger.d("unknown host " + url + ". no need to lookup");
			handleUnknownHost(stringBuilder);
		}

		// The string has the form "a;b;"; it is persisted together with a fresh timestamp, which
		// restarts the one-day validity.
		final String ipcash = stringBuilder.toString();
		if (StringUtils.isNotEmpty(ipcash)) 
		{
			final long updateTime = System.currentTimeMillis();
			Logger.d("IP-Cache for " + url + " updated at " + updateTime);
			SettingsManager.setStringProperty(url + "-ipcache", ipcash);
			SettingsManager.setLongProperty(url + "-updatetime",
					updateTime);
		}
	}

    private static void handleUnknownHost(final StringBuilder stringBuilder) {
		Logger.i("No DNS answer, fill cache with predefined IP's");
		appendGateDirectIps(stringBuilder);
	}
    
    /**
     * Fallback addresses used whenever DNS gives no answer.
     */
    private final static String GATE_DIRECT_IPS[] = {
    	"203.0.113.1",
    	"203.0.113.2",
    	"203.0.113.3",
    	"203.0.113.4",
    	"203.0.113.5",
    	"203.0.113.6",
    	"203.0.113.7",
    	"203.0.113.8",
    	"203.0.113.9",
    	"203.0.113.10",
    	"203.0.113.11",
    	"203.0.113.12",
    	"203.0.113.13"
    };
    
    private static void appendGateDirectIps(final StringBuilder stringBuilder) 
    {
    	ipGateAddress.clear();

		Collections.addAll(ipGateAddress, GATE_DIRECT_IPS);

		for (int i = 0; i < GATE_DIRECT_IPS.length; i++) 
		{
			stringBuilder.append(GATE_DIRECT_IPS[i]);
			stringBuilder.append(";");
		}	
	}    


	public static void onConnectionChanged() 
	{
		// Lets hosts that failed before be resolved again on the new network.
		unknownHosts.clear();
	}    
	
    
    public static String lookForIpInCacheForHost(final String url, boolean logging)
    {
    	if (logging){
    		Logger.d("getNextDNSIp: " + url);
    	}
        
        if (SettingsManager.isExistProperty(url + "-ipcache"))
        {
            final long lastUpdateTime = SettingsManager.getLongProperty(url + "-updatetime", 0L);
            final long currentTime = System.currentTimeMillis(); 

            // 86400000 ms is 24 hours; an older entry triggers a new lookup instead of loading the
            // stored list.
            if (currentTime > lastUpdateTime + 86400000L)
            {
                // more than one day, try update
                Logger.d("Need to update ip-cache for " + url);
                updateCacheForUrl(url);
            }
            else
            {
                ipGateAddress.clear();
            
                Logger.d("Init saved ip-cache for " + url);
                
                final String str = SettingsManager.getStringProperty(url + "-ipcache", "");

                // split drops trailing empty strings, so "a;b;" yields exactly two entries.
                Collections.addAll(ipGateAddress, str.split(";"));
            }
        }
        else 
        {
        	Logger.d("First update ip-cache for " + url);
            updateCacheForUrl(url);
        }
     
        // nextInt requires a list of size at least 1 and throws on an empty list.
        int random = randomObj.nextInt(ipGateAddress.size());
        final String ipFromCash = ipGateAddress.get(random);
        
        if (logging){
            Logger.i(random + "-Choosed DNS IP from ip-cache: " + ipFromCash );
        }
        
        return ipFromCash;
    }   
}
