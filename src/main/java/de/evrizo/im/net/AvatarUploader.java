/*
 * Uploads or removes the account avatar on the gateway in one background pass. run() either marks
 * a removal or gets a bitmap (given in the descriptor, or decoded and downsampled from a file by
 * decodeFile). It re-encodes that bitmap to a JPEG in app storage through encodeBitmaptoFile,
 * posts a multipart form to the gateway and reports the outcome to the listener. Progress goes
 * through the notification the listener returns from uploadStarted, which is handed to the
 * multipart entity. The constructor sets the fields once, and run() overwrites uploadDesc.filePath
 * and fileSize along the way.
 */
package de.evrizo.im.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileListener;
import de.evrizo.im.newvisual.HttpUploadNotification;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class AvatarUploader implements Runnable { 
        
    private HttpFileDescriptor uploadDesc;
    private HttpFileListener listener;
    private HttpUploadNotification notification;
    private String host;
    private String lgn;
    private String sessionId;
    /**
     * Sent URL-encoded as the "tr" form part.
     */
    private char tr;
    private boolean isRemoveAvatar;
    
    public AvatarUploader (String ahost, String asessionId, char atr,
                            String aAccName, HttpFileDescriptor aFileInfo,
                            HttpFileListener alistener, boolean aIsRemoveAvatar){
        uploadDesc = aFileInfo;
        listener = alistener;
        host = ahost;
        lgn = aAccName;
        tr = atr;
        sessionId = asessionId;
        isRemoveAvatar = aIsRemoveAvatar;
    }

	@Override
	public void run() 
	{
		if (listener == null) Logger.d("AvatarUploader listener is NULL");
		
		// In remove mode no notification is requested, so it stays null and the failure reports
		// guarded by notification != null below never fire for a removal.
		if (!isRemoveAvatar)
		{
			if (uploadDesc == null) 
			{
				Logger.d("AvatarUploader uploadDesc is NULL");
				return;
			}
		
			notification = listener.uploadStarted(uploadDesc);
			if (notification == null)
			{
				Logger.d("AvatarUploader notification is NULL");
				return;
			}
		}
		
		String port = "80"; 
		if (URLProvider.isCustomGateEnabled())
        {
            port = SettingsManager.getStringProperty("customavatarport", "80");
        }    
		String avaturl = "http://" + host + ":" + port + "/gate/upload_avatar";
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(avaturl);
		
		try 
		{
			// The notification, which is null in remove mode, is handed to the entity together
			// with all parts.
			UploadAvatarMultipartEntity entity = new UploadAvatarMultipartEntity(notification);

			if (isRemoveAvatar)
			{
				entity.addPart("remove", new StringBody("true"));
			}
			else
			{
				ContentBody contentFile;
				Bitmap decodedBmp;

				// A bitmap already in the descriptor takes precedence over decoding the file path.
				if (uploadDesc.bitmap != null)	decodedBmp = uploadDesc.bitmap;
				else							decodedBmp = decodeFile(uploadDesc.filePath);
				// Clearing the path makes the check below the single gate: it is set again only
				// when the JPEG conversion succeeds, so a failed decode or encode ends in
				// uploadFailed.
				uploadDesc.filePath = null;

				if (decodedBmp != null)
				{
					// The name is fixed, so each upload overwrites the same converted file.
					File outFile = new File(IMplusApp.getInstance().getFilesDir(), "ConvertedAvatarFile.jpg");
					String outFilePath = outFile.getPath();

					try
					{
						// encodeBitmaptoFile recycles the bitmap, including one supplied in
						// uploadDesc.bitmap; its exception is swallowed here, leaving filePath
						// null.
						encodeBitmaptoFile(outFilePath, decodedBmp);
						uploadDesc.filePath = outFilePath;
					} catch (Exception e)
					{
					}
				}

				if (uploadDesc.filePath == null)
				{
					notification.failed();
					listener.uploadFailed();
					return;
				}
				
				// The reported size is that of the converted JPEG, not of the source file.
				uploadDesc.fileSize = new File(uploadDesc.filePath).length();
				contentFile = new FileBody(new File(uploadDesc.filePath), "image/jpeg");
				entity.addPart("userfile", contentFile);
			}			

			entity.addPart("tr", new StringBody(URLEncoder.encode(String.valueOf(tr)))); //$NON-NLS-1$

			entity.addPart("lgn", new StringBody(lgn)); //$NON-NLS-1$
			entity.addPart("sid", new StringBody(sessionId)); //$NON-NLS-1$

			httppost.setEntity(entity);

			HttpResponse response = null;
			response = httpclient.execute(httppost);

			StatusLine statusLine = response.getStatusLine();
			// Only 200 and 201 (and lower codes) count as success; the thrown exception reaches
			// the catch below, which, with notification still set, calls failed() and
			// uploadFailed() again.
			if (statusLine.getStatusCode() > 201) 
			{
				if (notification != null && listener != null)
				{
					notification.failed();
					listener.uploadFailed();
				}
				throw new Exception("Failed upload Avatar, probably user Delete empty Avatar");
			}
			else 
			{
				if (listener != null) listener.uploadSucceed(avaturl);
			}

			httpclient.getConnectionManager().shutdown();
			notification = null;

		} catch (Throwable e) 
		{
			// Catching Throwable also covers errors such as running out of memory while decoding;
			// failure is reported only when both notification and listener exist, so a removal
			// failure is only logged.
			Logger.e("Upload Avatar exception", e);
			
			if (notification != null && listener != null)
			{
				notification.failed();
				listener.uploadFailed();
			}
		}
	}
    

    /**
     * Writes the bitmap as JPEG at quality 85; returns without action on null arguments, and turns
     * a false result from compress or any stream error into "encoding Avatar failed".
     */
    private void encodeBitmaptoFile(String filepath, Bitmap bitmap) throws Exception
    {
        try
        {
            if (bitmap == null || filepath == null)
            {
                return;
            }
            try
            {
                // Write image to path
                File outFile = new File(filepath);
                OutputStream os = new FileOutputStream(outFile);
                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
                os.flush();
                os.close();
                if (!written)
                {
                    throw new Exception("compress failed");
                }
            }
            catch (Exception e)
            {
                Logger.w("Error while resizing Avatar image with path" + filepath, e);
                throw new Exception("encoding Avatar failed");
            }
            finally
            {
                // The bitmap is recycled on success and failure alike, so it must not be used
                // after this call.
                if (bitmap != null && !bitmap.isRecycled())
                {
                    bitmap.recycle();
                }
            }
        } catch (Throwable e)
        {
            throw e;
        }
    }
    
    /**
     * Decodes in two passes, first reading only the dimensions and then decoding with a
     * power-of-two sample size; returns null when the file is missing, unreadable or not an image.
     */
    private Bitmap decodeFile(String path)
    {
        Bitmap bitmap = null;
        try
        {
            //Decode image size
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(path);
            // For a file that is not an image, outWidth and outHeight become -1, scale stays 1 and
            // the second decode returns null.
            BitmapFactory.decodeStream(fis, null, boundsOptions);
            fis.close();

            // Find the correct scale value. It should be the power of 2.
            double scale = 1;
            if (boundsOptions.outHeight > AvatarManager.AVATAR_W_H_BIG || boundsOptions.outWidth > AvatarManager.AVATAR_W_H_BIG)
            {
                // The exponent is the rounded base-2 log of how far the larger side exceeds the
                // limit: 8 times the limit gives log(1/8)/log(0.5) = 3 and a scale of 8, while 3
                // times gives 1.585, rounded to 2, and a scale of 4.
                scale = Math.pow(2, (int) Math.round(Math.log(AvatarManager.AVATAR_W_H_BIG / (double) Math.max(boundsOptions.outHeight, boundsOptions.outWidth))
                        / Math.log(0.5)));
            }

            // Decode with inSampleSize
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = (int) scale;

            fis = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
            fis.close();
        } catch (FileNotFoundException e)
        {
        	Logger.e("Decode uploading Avatar FileNotFoundException", e);
        } catch (IOException e)
        {
        	Logger.e("Decode uploading Avatar IOException", e);
        }
        return bitmap;
    }
}
