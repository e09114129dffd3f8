/*
 * Runs one file upload as a task on an executor. If asked, it first shrinks an image and
 * re-encodes it as a JPEG in the app's files directory. It then posts the file as a multipart body
 * over HTTP, using Basic or digest authentication. run reports progress through the notification
 * returned by the listener's uploadStarted, and reports results through the listener's succeed,
 * failed and canceled callbacks. Cancellation state is shared through the static volatile
 * wasCancelled flag and the upload action held by UploadDetailsActivity. On a failure with
 * connectivity and retries left, a new uploader with one fewer retry is submitted to the same
 * queue, so the retry runs after any tasks already queued.
 */
package de.evrizo.im.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.HttpUploadNotification;
import de.evrizo.im.newvisual.UploadDetailsActivity;
import de.evrizo.im.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * Uploader of the files via http protocol.
 */
public class HttpFileUploader implements Runnable {

    /**
     * run checks the text of any throwable it catches; an error whose toString contains this
     * marker is handled as a cancellation, not a failure.
     */
    public  static  final String    CANCEL_EXCEPTION        = "wasCancelled";
    /**
     * The name is fixed, so each conversion overwrites the previous converted file in the app's
     * files directory.
     */
    private static final String     CONVERTED_FILE_NAME     = "ConvertedFile.jpg";

    private ExecutorService         queue                   = null;
    private HttpFileDescriptor      fileDesc                = null;
    private HttpFileListener        listener                = null;

    private final static String     serverUrl               = "http://upload.example/put.php";
    /**
     * Remaining attempts: each requeue passes retries - 1, and no requeue happens once it is 0.
     */
    private int                     retries;

    /**
     * When set, the real multipart body is sent, in two requests; when null, only a small string
     * body is posted.
     */
    private FixedDigestScheme       digestAuth              = null;

    
    private HttpUploadNotification  notification;
    
    /**
     * Read at the end of run to choose a canceled over a finished notification, then reset to
     * false on every path past conversion.
     */
    public  static          volatile boolean           wasCancelled         = false;
    
    /**
     * Constructor
     * @param queue The single threaded queue of uploading tasks
     * @param fileDesc Descriptor for this task
     * @param listener Listener of the problem
     * @param retries How many times uploading should be tried if it fails
     */
    public HttpFileUploader(ExecutorService queue, HttpFileDescriptor fileDesc,
            HttpFileListener listener, int retries) {

        this.queue = queue;
        this.fileDesc = fileDesc;
        this.listener = listener;
        this.retries = retries;
    }

    /**
     * True while UploadDetailsActivity holds an upload action, whatever its state.
     */
    public static boolean isUploading() {

        return UploadDetailsActivity.uploadAction != null;
    }

    /**
     * Needs both a current upload action and its CANCELLED state; with no action it returns false.
     */
    public static boolean isCancelled() {
        
        return UploadDetailsActivity.uploadAction != null &&
               UploadDetailsActivity.uploadAction.state == HttpFileDescriptor.UploadingStates.CANCELLED;
    }

    /**
     * Must be set before run starts for the file body to be attached to the request.
     */
    public void setDigestAuth (FixedDigestScheme digestAuth) {

    	this.digestAuth = digestAuth;
    }

    @Override
    public void run() {
        if (listener != null) {
            // send notification to start uploading
            notification = listener.uploadStarted(fileDesc);
        }
        Logger.d("HTTP Uploader: " + fileDesc.convertion);

        // Any value other than LEAVE_AS_IS goes through decodeFile, which returns a bitmap only
        // for codes 1 to 4; other codes end in the failure branch below.
        if (fileDesc.convertion != HttpFileDescriptor.LEAVE_AS_IS) {
            Bitmap bm = decodeFile(fileDesc.filePath, fileDesc.convertion);
            // Cleared first, so a failed decode or encode leaves it null and takes the failure
            // branch.
            fileDesc.filePath = null;
            if (bm != null) {
                // produce file path whin the memory applying for saving that bitmap
                String nPath = new File(IMplusApp.getInstance().getFilesDir(), CONVERTED_FILE_NAME).getPath();
                try {
                    encodeBitmaptoFile(nPath, bm);
                    fileDesc.filePath = nPath;
                } catch (Exception e) {
                }
            }
            if (fileDesc.filePath == null) {
                // the error while creation of new bitmap happened
                notification.failed();
                listener.uploadFailed();
                return;
            } else {
                // The size is refreshed because the file now being sent is the re-encoded JPEG,
                // not the original.
                fileDesc.fileSize = new File(fileDesc.filePath).length();
            }
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();

        AuthSchemeRegistry authSchemeRegistry = new AuthSchemeRegistry();
        authSchemeRegistry.register( AuthPolicy.BASIC, new BasicSchemeFactory());
        // The digest factory is given this uploader instance; Basic uses the stock factory.
        authSchemeRegistry.register( AuthPolicy.DIGEST, new FixedDigestSchemeFactory(HttpFileUploader.this));
        httpClient.setAuthSchemes(authSchemeRegistry);

        // Registered for any host, port and realm, so these credentials answer whichever challenge
        // the server sends.
        httpClient.getCredentialsProvider().setCredentials(
        		new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
        		new UsernamePasswordCredentials("UPLOAD_USER_PLACEHOLDER", "UPLOAD_PASSWORD_PLACEHOLDER"));

        HttpPost httpRequest = new HttpPost(serverUrl);

        try {
            File file = new File(fileDesc.filePath);

            // prepare boundary for multipart
            MultipartBuilder boundary = new MultipartBuilder("ABCD");
            boundary.addPart(file, fileDesc.fileName);
            boundary.create();
            // Built once and set as the body of both digest requests below.
            MultipartEntity entity = new MultipartEntity(boundary, notification);

            HttpParams httpParams = httpClient.getParams();
            httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            // The read and connect timeouts are both 30000 ms, that is 30 seconds each.
            httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(30000));
            httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(30000));
            // With digest auth the first request already carries an Authorization header and the
            // multipart body; without it, a fixed string is posted instead of the file.
            if(digestAuth != null ) {
                Credentials credentials = httpClient.getCredentialsProvider().getCredentials(AuthScope.ANY);
            	Header authheader = digestAuth.authenticate(credentials, httpRequest);
                //Add authorization header
            	httpRequest.setHeader(authheader);
            	httpRequest.setEntity(entity);

            } else {
            	httpRequest.setEntity(new StringEntity("EmptyPost"));
            }

            Logger.d("Issue first part of upload request");


            HttpResponse response = httpClient.execute(httpRequest);
            StatusLine sl = response.getStatusLine();
            // Any status above 201 counts as failure; 200 and 201 pass, while 204 would fail. The
            // exception goes to the catch below, which retries or fails.
            if (sl.getStatusCode() > 201) {
                Logger.d("Failed first part of upload request. Code " + sl.getStatusCode());
                throw new Exception("Failed upload");
            }
            // check for auth required response
            if (digestAuth != null) {
	            // With digest auth, the header is computed again for the same request and the body
	            // sent a second time; only this second response is read for a reference.
	            Credentials credentials = httpClient.getCredentialsProvider().getCredentials(AuthScope.ANY);
            	Header authheader = digestAuth.authenticate(credentials, httpRequest);
                //Add authorization header
	            httpRequest.setHeader(authheader);
	            httpRequest.setEntity(entity);
	            Logger.d("Success. Issue second part of upload request");
	            HttpResponse response2 = httpClient.execute(httpRequest);
	            sl = response2.getStatusLine();
	            if (sl.getStatusCode() > 201) {
	                Logger.d("Failed second part of upload request. Code " + sl.getStatusCode());
	                throw new Exception("Failed upload");
	            }
	            // try to get reference for uploaded file
	            BufferedReader br = new BufferedReader(new InputStreamReader(response2.getEntity()
	                    .getContent(), "UTF-8"));
	            if (listener != null) {
	                try {
	                    listener.uploadSucceed(br.readLine());
	                } catch (IOException e) {
	                    Logger.e("Error while reading ref for uploaded file", e);
	                }
	            }
            }           
            // close connection
            httpClient.getConnectionManager().shutdown();
            // send success notification
            if (wasCancelled) {
                // Canceled is shown instead of finished if the flag was raised while the request
                // ran.
                notification.canceled();
            } else {
                notification.finished();
            }
            wasCancelled = false;
        } catch (Throwable e) {
            // A cancellation is never retried; the canceled callbacks fire only while the flag is
            // still set, and the flag is reset either way.
            if (e.toString().contains(CANCEL_EXCEPTION)) {
                if (wasCancelled) {
                    notification.canceled();
                    listener.uploadCanceled();
                }
                wasCancelled = false;
            } else {
                Logger.e("Upload failed with exception", e);
                // we've got an error
                httpRequest.abort();
                // first of all close connection
                httpClient.getConnectionManager().shutdown();
                // A retry needs both connectivity and at least one retry left; otherwise the
                // upload is marked failed.
                if (IMplusApp.getTransport().isConnectivityAvailable()
                && retries > 0 ) {
                    // queue once again only if we have connectivity
                    notification.canceled();
                    // The retry reuses the same descriptor, so filePath and fileSize as updated
                    // above carry over.
                    queue.execute(new HttpFileUploader(queue, fileDesc, listener, retries - 1));
                } else {
                    // switch to the fail state if there is some problems
                    notification.failed();
                    listener.uploadFailed();
                }
            }
        }
    }

    /**
     * Maps convCode to a bounding box and returns null for any other code. It decodes once for
     * bounds only, picks a power-of-two sample size, decodes subsampled, then scales to fit while
     * keeping the aspect ratio. Returns null on any error, including running out of memory.
     */
    private Bitmap decodeFile(String file, int convCode) {
        final int REQUIRED_WIDTH;
        final int REQUIRED_HEIGHT;
        switch (convCode) {
            case 1:
                REQUIRED_WIDTH = 1600;
                REQUIRED_HEIGHT = 1200;
                break;
            case 2:
                REQUIRED_WIDTH = 1024;
                REQUIRED_HEIGHT = 768;
                break;
            case 3:
                REQUIRED_WIDTH = 800;
                REQUIRED_HEIGHT = 600;
                break;
            case 4:
                REQUIRED_WIDTH = 640;
                REQUIRED_HEIGHT = 480;
                break;
            default:
                return null;
        }
        Bitmap b = null;
        Bitmap tmp = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A reused 16 KB decode buffer.
            options.inTempStorage = new byte[16 * 1024];
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file, options);
            int sample = 1;
            // Only height drives the sample. For a 4000-pixel height and a 1200 limit: 4000/2 =
            // 2000 > 1200, so sample becomes 2; 4000/4 = 1000 is not above 1200, so it stays 2 and
            // decodes at about 2000 high.
            while (options.outHeight / (sample * 2) > REQUIRED_HEIGHT) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
            tmp = BitmapFactory.decodeFile(file, options);
            if (tmp != null) {
                float width = tmp.getWidth();
                float height = tmp.getHeight();
                // The height-to-width ratio, used to derive the other side after one side is
                // clamped.
                float maxAspect = height / width;
                // Height is checked first, and width only when the height already fits. With a
                // 1600x1200 box, 1500 wide by 2000 high becomes 900 by 1200, and 3000 by 1000
                // becomes 1600 by 533.
                if (height > REQUIRED_HEIGHT) {
                    height = REQUIRED_HEIGHT;
                    width = height / maxAspect;
                } else if (width > REQUIRED_WIDTH) {
                    width = REQUIRED_WIDTH;
                    height = width * maxAspect;
                }
                // Called even when nothing exceeds the box, keeping the current size.
                b = Bitmap.createScaledBitmap(tmp, (int) width, (int) height, true);
            }
        } catch (Exception e) {
            Logger.w("Error while resizing image with path " + file, e);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; b stays
            // null.
            Logger.e("Out of memory while resizing image with path " + file, e);
        } finally {
            // the scaled bitmap may be the source itself when no scaling was needed
            if (tmp != null && tmp != b && !tmp.isRecycled()) {
                tmp.recycle();
            }
        }
        return b;
    }

    /**
     * Writes the bitmap as a JPEG at quality 85. Any failure is logged and rethrown as a generic
     * exception, which run treats as a conversion failure. The bitmap is recycled in every case,
     * so the caller must not use it afterwards.
     */
    private void encodeBitmaptoFile(String path, Bitmap bitmap) throws Exception {
        try {
            if (bitmap != null && path != null) {
                OutputStream outStream = null;
                File file = new File(path);
                outStream = new FileOutputStream(file);
                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
                outStream.flush();
                outStream.close();
                // The result is checked after the stream is closed, so a false return still closes
                // the file before throwing.
                if (!written) {
                    throw new Exception("compress failed");
                }
            }
        } catch (Exception e) {
            Logger.w("Error while resizing image with path " + path, e);
            throw new Exception("encoding failed");
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
