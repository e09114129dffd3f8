/*
 * Loads images for keyed requests on one background thread that starts on first use, and reports
 * each result to a callback. loadImage drops any queued request with an equal key, pushes the new
 * one onto a shared stack and wakes the worker. The worker pops the newest request first, calls
 * getBitmap and routes the result to Imageloaded or ImageNotLoaded. The stack is the only state
 * shared by callers and the worker, and access to it is synchronized on the stack itself.
 */
package de.evrizo.im.util.avatars;

import de.evrizo.im.util.Logger;

import java.util.Stack;

import org.apache.commons.lang.NotImplementedException;

public abstract class AsyncImageLoader<T> {

    private ImageQueue imageQueue = new ImageQueue();
    /**
     * Created once per loader and started by the first loadImage call; a Thread can only be
     * started once, so it is never restarted after run returns.
     */
    private Thread imageLoaderThread = new Thread(new ImageQueueManager(), "AsyncImageLoader");

    public void loadImage(T param, CachedImageStorage.IImageLoaderCallback callback) {
        synchronized (imageQueue.imageRefs) {
	        // Removing older requests for the same key first keeps each key queued at most once,
	        // and the earlier caller's callback is then never called.
	        imageQueue.clean(param);

	        LoadRef ref = new LoadRef(param, callback);
	        imageQueue.imageRefs.push(ref);
	        // Wakes the worker if it is blocked in wait on this same stack.
	        imageQueue.imageRefs.notifyAll();
        }

        // ensure thread is running
        Thread.State state = Thread.State.RUNNABLE;
        try {
        	state = imageLoaderThread.getState(); 
        } catch (ArrayIndexOutOfBoundsException e) {
        	Logger.w("Index out of bounds while Thread.getState()");
        }
        // Only a thread that was never started is started; any other state, including the RUNNABLE
        // default kept when getState fails, leaves it alone.
        if (state == Thread.State.NEW) {
            imageLoaderThread.start();
        }
    }

    public ImageLoadResult getBitmap(T param) {
        throw new NotImplementedException("getBitmap");
    }

    private class ImageQueueManager implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                	

                    //ensure there is something in list
                    if (imageQueue.imageRefs.isEmpty()) {                    	
                        synchronized (imageQueue.imageRefs) {
                            imageQueue.imageRefs.wait();
                        }
                    }


                    if (!imageQueue.imageRefs.isEmpty()) {
                        // get top and remove
                        LoadRef imageToLoad = null;

                        // Pop takes the most recently pushed request, so newer requests are served
                        // before older ones.
                        synchronized (imageQueue.imageRefs) {
                        	  try {
                            	imageToLoad = (LoadRef)imageQueue.imageRefs.pop();
							} catch (Throwable e) {
								Logger.d("AsyncImageLoader pop exception", e);
							}   
                        }


                        if (imageToLoad != null) {
                            try {
                            // load it
                            ImageLoadResult loadResult = AsyncImageLoader.this.getBitmap(imageToLoad.param);

							// A null image goes to ImageNotLoaded; any exception, including one
							// from a null result, is logged and that request gets no callback at
							// all.
							if (loadResult.getImage() != null) {
                                imageToLoad.callback.Imageloaded(loadResult.getImage(), loadResult.getHash());
                            } else {
                                imageToLoad.callback.ImageNotLoaded();
                            }
                            } catch (Throwable e) {
                                Logger.e("AsyncImageLoader load exception", e);
                            }
                        }
                    }

                    // Checked once per loop pass; an interrupt while blocked in wait raises
                    // InterruptedException instead and ends the loop through the outer catch.
                    if (Thread.interrupted()) {
                    	Logger.e("Loader Thread Interrupted");
                        break;
                    }
                }
            } catch (InterruptedException e) {
            	 Logger.e("AsyncImageLoader InterruptedException exception", e);
            } catch (Throwable e) {
            	Logger.e("AsyncImageLoader Throwable exception", e);
			}
        }
    }


    private class LoadRef {
        public T param;
        public CachedImageStorage.IImageLoaderCallback callback;


        public LoadRef(T param, CachedImageStorage.IImageLoaderCallback callback) {
            if (param == null) {
                throw new IllegalArgumentException("path og image cant be null");
            }

            if (callback == null) {
                throw new IllegalArgumentException("callback cant be null");
            }

            this.param = param;
            this.callback = callback;
        }
    }


    private class ImageQueue {

        private Stack imageRefs;

        public ImageQueue() {
            imageRefs = new Stack();
        }

        public void clean(T p) {
            for (int i = 0; i < imageRefs.size(); ) {
                // Matching uses the key's equals, so distinct objects with equal values count as
                // duplicates.
                if (((LoadRef)imageRefs.get(i)).param.equals(p)) {
                    imageRefs.remove(i);
                } else {
                    i++;
                }
            }
        }
    }
}
