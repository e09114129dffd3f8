/*
 * Keeps default banner images keyed by a protocol name and downloads ad images over HTTP in the
 * background. loadDefaultBanners fills the table with three drawable-backed banners that have no
 * URL, and getBannerFromStore looks them up. loadAd queues a download on a shared pool of two
 * threads and hands the PNG bytes to the listener on that pool thread. Failures are only logged,
 * and the listener is not called.
 */
package de.evrizo.im.ads;

import de.evrizo.im.util.Logger;
import de.evrizo.implusfull.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AdStore {

   public static final String PRO_ADS_BANNER = "probanner";
   public static final String NO_ADS_BANNER = "noadsbanner";
   public static final String SKYPE_ADS_BANNER = "skypebanner";

   /**
    * Keyed by protocol; adding the same protocol again replaces the earlier banner.
    */
   Hashtable<String, AdDefaultBanner> banners = new Hashtable<String, AdDefaultBanner>();

   public void addBannerToStore(String protocol, int resourceId, String url) {
      AdDefaultBanner banner = new AdDefaultBanner(resourceId, protocol, url);
      banners.put(protocol, banner);
   }

   public AdDefaultBanner getBannerFromStore(String protocol){
      return banners.get(protocol);
   }
   
   public void loadDefaultBanners() {
      addBannerToStore(NO_ADS_BANNER, R.drawable.no_ads_default_ad, "");
      addBannerToStore(PRO_ADS_BANNER, R.drawable.pro_default_ad, "");
      addBannerToStore(SKYPE_ADS_BANNER, R.drawable.skype_default_ad, "");
   }
   
   private static ExecutorService adsLoadPool;
   public static final String HEADER_CONTENTTYPE = "content-type";

   public static void loadAd(final String url, final AdBanner.AdsListener adsListener) {
      // An empty or null url queues nothing and never calls the listener.
      if (StringUtils.isNotEmpty(url)) {
         // The pool is created on first use and reused for all later loads, so at most two
         // downloads run at once.
         if (adsLoadPool == null)
            adsLoadPool = Executors.newFixedThreadPool(2);

         Runnable loadAd = new Runnable() {
            @Override
            public void run() {
               HttpParams httpParams = new BasicHttpParams();
               // Allows 15 seconds to connect; no read timeout is set here.
               HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
               HttpClient httpClient = new DefaultHttpClient(httpParams);
               HttpGet httpGet = new HttpGet(url);
               BasicManagedEntity responseEntity = null;

               try {
                  HttpResponse response = httpClient.execute(httpGet);
                  // Taken before the status check so the finally block can release the connection
                  // for every response, including error statuses.
                  responseEntity = (BasicManagedEntity) response.getEntity();
                  if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                     HttpEntity entity = response.getEntity();
                     // The header's string form includes the header name, so the check looks for
                     // image/png anywhere in that text.
                     String contentType = response.getLastHeader(HEADER_CONTENTTYPE).toString();
                     if (contentType != null && contentType.contains("image/png")) {
                        InputStream is = entity.getContent();
                        long total = entity.getContentLength();
                        // A declared length of 0 or an unknown (negative) length skips delivery,
                        // so only responses with a positive declared length are read.
                        if (total > 0) {
                           ByteArrayOutputStream data = new ByteArrayOutputStream((int) Math.min(total, 1024));
                           byte[] buffer = new byte[1024];
                           int read = 0;
                           long bytesRead = 0;
                           // read in chunks of at most 1024 bytes until the declared length is reached or end of stream
                           while ((bytesRead != total) && (read != -1)) {
                              // Each read is bounded by both the remaining declared bytes and the
                              // buffer size: for a length of 2500, the reads ask for 1024, 1024,
                              // then 452. If the stream ends early, read returns -1 and the bytes
                              // read so far are delivered.
                              int needToRead = (int) Math.min(total - bytesRead, buffer.length);
                              read = is.read(buffer, 0, needToRead);
                              if (read > 0) {
                                 data.write(buffer, 0, read);
                                 bytesRead += read;
                              }
                           }
                           // Called on the pool thread, not the UI thread.
                           adsListener.adsViewWasLoaded(data.toByteArray());
                        }
                     }
                     Thread.yield();
                  } else {
                     Logger.e("load ads, error response " + response.getStatusLine().getStatusCode());
                  }
               }
               catch (IOException e) {
                  Logger.w("--> IO error during loading ad from pool");
               }
               catch (Throwable e) {
                  Logger.e("Load Ad error", e);
               } finally {
                  try {
                     if (responseEntity != null)
                        responseEntity.releaseConnection();
                  }
                  catch (IOException e) {
                     Logger.e("Can't release ise connection in adLoad() method");
                  }
               }
            }
         };

         adsLoadPool.execute(loadAd);
      }
   }
}
