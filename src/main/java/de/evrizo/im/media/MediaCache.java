/*
 * Loads and caches previews for media links in chat dialogs. setPreviewForMediaInDialog classifies
 * a URL and, if the matching task accepts it, stores a loading placeholder in a shared LRU cache,
 * runs the task on a two-thread pool and shows whatever the cache holds. When the task calls back,
 * its result replaces the placeholder and every registered MediaListener is told the dialog id and
 * URL so it can redraw. The cache and executor are static and shared, but the listener list
 * belongs to each instance, and the constructor is public.
 */
package de.evrizo.im.media;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.tasks.FlickerMediaTask;
import de.evrizo.im.media.tasks.ImageMediaTask;
import de.evrizo.im.media.tasks.MediaLoaderCallBack;
import de.evrizo.im.media.tasks.MediaTask;
import de.evrizo.im.media.tasks.TinyPicMediaTask;
import de.evrizo.im.media.tasks.TwitPicMediaTask;
import de.evrizo.im.media.tasks.VimeoMediaTask;
import de.evrizo.im.media.tasks.YoutubeMediaTask;
import de.evrizo.im.media.views.MediaView;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang.StringUtils;

public class MediaCache {
	private static final MediaCache instance = new MediaCache();
	
	private static final int MAX_PROCESSING_TASKS = 2;
	
	/**
	 * The limit is 4 MiB counted in bytes: a 200x100 ARGB_8888 bitmap has 800 row bytes times 100
	 * rows, so it costs 80,000 bytes, and an entry without a bitmap counts as 1024.
	 */
	private static final LruCache<String, MediaData> mCacheTable = new LruCache<String, MediaData>(4 * 1024 * 1024) {
		
		@Override
		protected int sizeOf(String key, MediaData value) {
			return value.getBitmap() != null ? value.getBitmap().getRowBytes() * value.getBitmap().getHeight() : 1024;
		}
	};
	  
	/**
	 * At most two tasks run at once; further tasks wait in the pool's queue.
	 */
	private static final Executor mExecutor = Executors.newFixedThreadPool(MAX_PROCESSING_TASKS, new ThreadFactory() {
		
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "Media download Thread");
		}
	});
	
	private ArrayList<MediaListener> listeners = new ArrayList<MediaListener>();
	
	public static MediaCache getInstance() {
		return instance;
	}
	
	public MediaCache() {}
	
	public void setPreviewForMediaInDialog(final ViewGroup view, final String url, final String dialogID) {
		final int type = getMediaType(url);
	      
		// Types follow getMediaType; -1, which covers unknown hosts and URLs without a host, is
		// only logged.
		if (type == 0) {
			startMediaTaskIfNecessary(url, view, new YoutubeMediaTask(url, new MediaLoaderCallBack () {
				
				@Override
				public void onMediaPreviewLoaded(MediaData adata) {
					// Putting the result under the same URL replaces the loading placeholder
					// before listeners are told.
					MediaCache.mCacheTable.put(url, adata);
					mediaDownloaded(dialogID, url);	
				}			
			}));	
		} else if (type == 1) {
			startMediaTaskIfNecessary(url, view, new ImageMediaTask(url, new MediaLoaderCallBack () {
				
				@Override
				public void onMediaPreviewLoaded(MediaData adata) {
					MediaCache.mCacheTable.put(url, adata);
					mediaDownloaded(dialogID, url);					
				}			
			}));	
		} else if (type == 2) {
			startMediaTaskIfNecessary(url, view, new VimeoMediaTask(url, new MediaLoaderCallBack () {
				
				@Override
				public void onMediaPreviewLoaded(MediaData adata) {
					MediaCache.mCacheTable.put(url, adata);
					mediaDownloaded(dialogID, url);						
				}			
			}));	
		} else if (type == 3) {
			startMediaTaskIfNecessary(url, view, new FlickerMediaTask(url, new MediaLoaderCallBack () {
				@Override
				public void onMediaPreviewLoaded(MediaData adata) {
					MediaCache.mCacheTable.put(url, adata);
					mediaDownloaded(dialogID, url);						
				}			
			}));	
		} else if (type == 4) {
			startMediaTaskIfNecessary(url, view, new TwitPicMediaTask(url, new MediaLoaderCallBack () {
				@Override
				public void onMediaPreviewLoaded(MediaData adata) {
					MediaCache.mCacheTable.put(url, adata);
					mediaDownloaded(dialogID, url);						
				}			
			}));	
		} else if (type == 5) {
			startMediaTaskIfNecessary(url, view, new TinyPicMediaTask(url, new MediaLoaderCallBack () {
				@Override
				public void onMediaPreviewLoaded(MediaData adata) {
					MediaCache.mCacheTable.put(url, adata);
					mediaDownloaded(dialogID, url);						
				}			
			}));	
		} else {
			Logger.i("Media type unknown");
		}
	}

	private void mediaDownloaded(final String dialogID, final String url) {
		// Null listeners are skipped.
		for (int i = 0; i < listeners.size(); i++) {
			MediaListener mListener = listeners.get(i);
			if (mListener != null)
				mListener.mediaDownloaded(dialogID, url);
		}
		
	}

	private void startMediaTaskIfNecessary(final String url, final ViewGroup view, final MediaTask task) {
		// If the task rejects the URL, nothing is cached and nothing is shown.
		if (task.checkUrl()) {
			MediaData mediaData = mCacheTable.get(url);
			// The placeholder goes in before the task starts, so a second call for the same URL
			// during loading finds it and starts no further task; if the LRU evicts it, the next
			// call downloads again.
			if (mediaData == null) {
				mCacheTable.put(url, generateProcessData(url));
				mExecutor.execute(task);
			} 
			// Shows either the placeholder or the finished preview, whichever the cache holds now.
			setPreview(view, mCacheTable.get(url));
		} 		
	}
	
	private MediaData generateProcessData(String url) {
		MediaData data = new MediaData();
		data.setImage(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), ThemeUtils.getMediaLoading()));
		data.setTitle(IMplusApp.getInstance().getResources().getString(R.string.message_loading_media_preview));
		data.setUrl(url);
		data.setLoading(true);
		return data;
	}
	
	public void setPreview(ViewGroup view,  MediaData data) {
		// Each call appends a new child view, and the group is made visible only when a bitmap
		// exists.
		if (data != null && data.getBitmap() != null) {
			MediaView mediaview = new MediaView(data);
			view.addView(mediaview.createView());
			view.setVisibility(View.VISIBLE);
		}
	}
	
	// 0 youtube, 1 image, 2 vimeo, 3 flickr, 4 twitpic, 5 tinypic, -1 unknown
	private int getMediaType(String url) {
		int type = -1;
		if (!url.toLowerCase().endsWith(".jpg") && !url.toLowerCase().endsWith(".jpeg") && !url.toLowerCase().contains(".gif") && !url.toLowerCase().endsWith(".png")) {
			Uri localUri = Uri.parse(url);	
			if (StringUtils.isNotEmpty(localUri.getHost()))  {
				if (localUri.getHost().contains("youtube")) {
					type = 0;
				} else if (localUri.getHost().contains("vimeo")) {
					type = 2;
				} else if (localUri.getHost().contains("flickr")) {
					type = 3;
				} else if (localUri.getHost().contains("gyazo")) {
					// gyazo links are handled as plain images
					type = 1;
				} else if (localUri.getHost().contains("twitpic")) {
					type = 4;
				} else if (localUri.getHost().contains("tinypic")) {
					type = 5;
				}
			}			
		} else {
			type = 1;
		}
		return type;
	}
	
	public void clearCache() {
		// Placeholders are dropped too; a running task still stores its result when it finishes.
		mCacheTable.evictAll();
	}
	
	public void addMediaListener(MediaListener listener) {
		// Listeners already present by equals are not added twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeMediaListener(MediaListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fills an existing view from the cache only; a URL that is not cached leaves the view
	 * untouched and starts no download.
	 */
	public void setPreview(View view, final String url) {
		MediaData mediaData = mCacheTable.get(url);
		if (mediaData != null)
			MediaView.setMediaViewFields(view, mediaData);
		
	}
	
}
