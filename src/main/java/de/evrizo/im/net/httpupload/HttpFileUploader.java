/*
 * Uploads one file as a multipart HTTP POST, run as a task on the given executor. run() first asks
 * the listener for a notification, shrinks an image into a JPEG copy when convertion is nonzero,
 * then posts the file and reports success, cancel or failure to both the listener and the
 * notification. A failed attempt with connectivity and retries left enqueues a fresh uploader with
 * one fewer retry, and that attempt calls uploadStarted again. The static wasCancelled flag is
 * shared by all uploaders and is reset to false after each success or cancel outcome.
 */
package de.evrizo.im.net.httpupload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.CustomMultiPartEntity;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.HttpUploadNotification;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.UploadDetailsActivity;
import de.evrizo.im.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpFileUploader implements Runnable {
	
	/**
	 * Read after the POST completes or is interrupted, to choose between canceled and finished;
	 * because it is static, it applies to whichever upload is running.
	 */
	public static volatile boolean wasCancelled = false;

	private HttpFileDescriptor fileDesc;
	private HttpFileListener listener;
	private HttpUploadNotification notification;
	private ExecutorService queue;
	private int retries;

	public static boolean isUploading() {
		return UploadDetailsActivity.uploadAction != null;
	}
	
	public static boolean isCancelled() {
		return UploadDetailsActivity.uploadAction != null && UploadDetailsActivity.uploadAction.state == HttpFileDescriptor.UploadingStates.CANCELLED;
	}

	public HttpFileUploader(ExecutorService queue, HttpFileDescriptor fileDesc, HttpFileListener listener, int retries) {
		this.queue = queue;
		this.fileDesc = fileDesc;
		this.listener = listener;
		this.retries = retries;
	}

	@Override
	public void run() {
		if (listener != null) {
			notification = listener.uploadStarted(fileDesc);
		}
		Logger.d("HTTP Uploader: " + fileDesc.convertion);
		// convertion 0 skips resizing; otherwise doResize swaps filePath for the converted copy,
		// and when it fails it has already notified the listener and notification, so nothing more
		// happens here.
		if (fileDesc.convertion == 0 || doResize()) {
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM), new UsernamePasswordCredentials("UPLOAD_USER", "UPLOAD_PASSWORD"));
			
			CloseableHttpClient client = HttpClientBuilder.create().setDefaultCredentialsProvider(credentialsProvider).build();
			HttpPost post = new HttpPost(URLProvider.getWebAddress("https://files.example/put.php"));
			try {
				File file = new File(fileDesc.filePath);
				CustomMultiPartEntity me = new CustomMultiPartEntity(notification);
				me.addPart("name", new StringBody("userfile"));
				me.addPart("filename", new StringBody(fileDesc.fileName));
				me.addPart("userfile", new FileBody(file));
				post.setEntity(me);
				
			    HttpResponse response = client.execute(post);
			    StatusLine line = response.getStatusLine();
			    // Any status above 201 counts as failure, so 200 and 201 both succeed; the thrown
			    // exception goes to the retry logic below.
			    if (line.getStatusCode() > HttpStatus.SC_CREATED) {
			    	Logger.d("Failed upload request. Code " + line.getStatusCode());
			    	throw new Exception("Failed upload");
			    }
			    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			    if (listener != null) {
			        try {
			            // Only the first line of the reply is passed on as the file's reference.
			            listener.uploadSucceed(reader.readLine());
			        } catch (IOException io) {
			            Logger.e("Error while reading ref for uploaded file", io);
			        }
				}
			    client.getConnectionManager().shutdown();
			    if (wasCancelled) {
			    	notification.canceled();
			    } else {
			    	notification.finished();
			    }
			    wasCancelled = false;
			} catch (Throwable e) {
				// An exception whose text contains wasCancelled ends the upload without a retry;
				// the listener and notification hear of the cancel only if the flag is still set.
				if (e.toString().contains("wasCancelled")) {
					if (wasCancelled) {
						notification.canceled();
						listener.uploadCanceled();
					}
					wasCancelled = false;
				} else {
					Logger.e("Upload failed with exception", e);
					post.abort();
					client.getConnectionManager().shutdown();
					// With retries 2, up to three attempts are made; each retry closes this
					// attempt's notification as canceled before the new uploader asks
					// uploadStarted for another.
					if (IMplusApp.getTransport().isConnectivityAvailable() && retries > 0) {
						notification.canceled();
						queue.execute(new HttpFileUploader(queue, fileDesc, listener, retries - 1));
					} else {
						notification.failed();
						listener.uploadFailed();
					}
				}
			}
		}
	}

	/**
	 * filePath is cleared first, so any decode or encode failure leaves it null, and that null is
	 * the only failure test; on success it points at converted_<fileName> in the upload directory
	 * and fileSize is refreshed from disk.
	 */
	private boolean doResize() {
		Bitmap decodedBmp = decodeFile(fileDesc.filePath, fileDesc.convertion);
		fileDesc.filePath = null;
		if (decodedBmp != null) {
			String outFilePath = new File(HttpFileUploaderHelper.getUploadDir(),"converted_" + fileDesc.fileName).getPath();
			try {
				encodeBitmaptoFile(outFilePath, decodedBmp);
				fileDesc.filePath = outFilePath;
			} catch (Throwable thr) {
			}
		}
		if (fileDesc.filePath == null) {
			notification.failed();
			listener.uploadFailed();
			return false;
		} else {
			fileDesc.fileSize = new File(fileDesc.filePath).length();
			return true;
		}
	}

	private Bitmap decodeFile(String filepath, int type) {
		Bitmap result = null;
		Bitmap receivedBitmap = null;
		int width, height;
		// Each type picks a landscape bound given as width and height; any type outside 1 to 4
		// returns null, which doResize treats as failure.
		switch(type){
		case 1:
			width = 1600;
			height = 1200;
			break;
		case 2:
			width = 1024;
			height = 768;
			break;
		case 3:
			width = 800;
			height = 600;
			break;
		case 4:
			width = 640;
			height = 480;
			break;
		default:
			return null;
		}
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inTempStorage = new byte[16*1024];
			try {
				receivedBitmap = BitmapFactory.decodeFile(filepath, opt);
			} catch (OutOfMemoryError e) {
				Logger.e("HttpFileUploader->decodeFile", e);
				receivedBitmap = null;
				if(MainActivity.getInstance() != null) MainActivity.getInstance().showOutOfMemoryToast();
			}
			if (receivedBitmap == null) return null;
			// Bounds are swapped for portrait images. With type 3, 1600x1200 has a height above
			// 600 and becomes 800x600; portrait 1200x1600 is capped at height 800, giving 600x800;
			// 1000x500 passes the height test and is capped at width 800, giving 800x400.
			boolean portrait = receivedBitmap.getWidth() < receivedBitmap.getHeight();
			float ratio = (float)receivedBitmap.getHeight()/(float)receivedBitmap.getWidth();
			float newW = receivedBitmap.getWidth();
			float newH = receivedBitmap.getHeight();
			if (newH > (portrait?width:height)) {
				newH = portrait?width:height;
				newW = (float)newH / ratio;
			} else if(newW > (portrait?height:width)){
				newW = portrait?height:width;
				newH = (float)newW * ratio;
			}
			try {
				result = Bitmap.createScaledBitmap(receivedBitmap, (int)newW, (int)newH, true);
			} catch (OutOfMemoryError e) {
				Logger.e("HttpFileUploader->createScaledBitmap", e);
				receivedBitmap = null;
				if(MainActivity.getInstance() != null) MainActivity.getInstance().showOutOfMemoryToast();
			}
		} catch (Throwable thr) {
			Logger.w("Error while resizing image with path " + filepath, thr);
			result = null;
		} finally {
			// createScaledBitmap returns the source bitmap itself when the size is unchanged, so
			// the source is recycled only when it is a different object from the result.
			if (receivedBitmap != null && !receivedBitmap.isRecycled() && !receivedBitmap.equals(result)) {
				receivedBitmap.recycle();
			}
		}
		return result;
	}
    
    /**
     * Writes the bitmap as JPEG at quality 85; a false result from compress or any I/O error is
     * rethrown as a plain Exception, and a null bitmap or path writes nothing.
     */
    private void encodeBitmaptoFile (String filepath, Bitmap bitmap) throws Exception {
        if (bitmap != null && filepath != null) {
            try {
                File fl = new File (filepath);
                OutputStream fout = new FileOutputStream(fl);
                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fout);
                fout.flush();
                fout.close();
                if (!written) {
                    throw new Exception("compress failed");
                }
            } catch (Throwable thr) {
                Logger.w("Error while resizing image with path " + filepath, thr);
                throw new Exception("encoding failed");
            }
        }
    }
}
