/*
 * Finishes a login by turning the redirect URL into a saved access token and a prepared result
 * Intent, then fetching the account's display name on a separate request thread. Start it with
 * start(): run() parses the URL, stores the token, builds the VKApiHelper reused by later steps
 * and launches a VkNameRequest that reports back through the ApiHelperListener methods here. Those
 * callbacks run on the request thread; a name or a non-captcha failure ends in
 * listener.finishActivity with the same Intent, while a captcha error downloads the image and
 * posts an input dialog whose OK button retries the request.
 */
package com.elvaza.kate.api;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Необходим для завершения процесса авторизации в ВК
 * Если появляется каптча, класс так же показывает диаборг ввода каптчи
 * и принимает от пользователя соответствующее значение
 * 
 */
public class VKAuthHelper extends Thread implements ApiHelperListener {

    private String urlResponce;
    private VKAuthListener listener;
    /**
     * Created in run() and reused by the captcha dialog's retry, so a retry can only happen after
     * run() has set it.
     */
    private VKApiHelper helper;
    private String appId;
    /*Эти данные нужно будет отдать в VKAuthListener вместе со всеми проверками в VkNameRequest*/
    private TransportManager transport;
    /**
     * Built in run() before the name request starts, so every callback that hands it to
     * finishActivity sees it filled.
     */
    private Intent resultIntent;
    
    public VKAuthHelper (String urlResponce, VKAuthListener listener) {
        super();
        this.urlResponce = urlResponce;
        this.listener = listener;
        appId = SettingsManager.getStringProperty("vk_oauth2_clientId", "YOUR_VK_APP_ID");
        transport = IMplusApp.getTransport();
    }
    
    @Override
    public void run() {
        try {
            // The token is read from index 0 and the login from index 1; any failure in this
            // block, parsing included, goes to finishActivityByException instead of
            // finishActivity.
            String[] auth = Auth.parseRedirectUrl(urlResponce);
            String accessToken = auth[0];
            String login = auth[1];
            /*Всё что нужно отдать*/

            resultIntent = new Intent();
            // The login fills both the account-name and login extras; transport code 4 is written
            // here as a string and passed below as a char.
            resultIntent.putExtra("trtoconfigure", "4");
            resultIntent.putExtra("accnametoconfigure", login);
            resultIntent.putExtra("trnametoconfigure", TransportManager.getTransportName('4'));
            resultIntent.putExtra("lgntoconfigure", login);
            /*End of Всё что нужно отдать*/

            // Save the access token for this login.
            SettingsManager.setAccesToken("vk_accestoken", login, accessToken);
            helper = new VKApiHelper(accessToken, appId);
            // runRequest starts a new thread and returns at once, so this thread ends here and the
            // outcome arrives later in one of the three callbacks.
            helper.runRequest(new VkNameRequest(this,  login, accessToken));
            
        } catch (Exception e) {
            listener.finishActivityByException(e);
        }

    }
    
    private void showCapthcaDialog(final String login, final String accessToken,
            final KException e, final TransportManager t, final Intent intent) {
        Logger.d("showCaptchaDialog");
            // The image is fetched on the calling thread, which is the request thread when reached
            // from exceptionFromApiReceived, so network work stays off the UI thread; only view
            // work is posted to mHandler.
            Bitmap img = downloadBitmap(e.captcha_img);
            final Bitmap bitmap = img;
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    LinearLayout dialogLayout = (LinearLayout) ThemeUtils.getInflater(listener.getActivity()).inflate(R.layout.ver6_vk_captcha_input_dialog, null);
                    final SafeDialog dialog = new SafeDialog(listener.getActivity(), ThemeUtils.getDialogStyle(), "Captcha dialog");
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    Button buttonOK  = (Button)      dialogLayout.findViewById(R.id.button1);
                    ImageView image = (ImageView) dialogLayout.findViewById(R.id.captcha_image);
                    image.setImageBitmap(bitmap);
                    buttonOK.setText(de.evrizo.R.string.ok);
                    buttonOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The field is looked up at click time from the dialog, after
                            // setContentView has attached the layout.
                            EditText field = (EditText)dialog.findViewById(R.id.captcha_input);
                            UIUtils.safeDialogDismiss(dialog);
                            // The retry carries the sid from the failed call and the typed key;
                            // VkNameRequest takes the captcha path only when both are non-blank,
                            // so an empty entry repeats the plain request.
                            helper.runRequest(new VkNameRequest(VKAuthHelper.this, login, accessToken,
                                    e.captcha_sid, field.getText().toString()));
                        }
                    });
                    
                    dialog.setContentView(dialogLayout);
                    // The dialog is not shown when the activity is already finishing.
                    if(!listener.getActivity().isFinishing()) {
                    	dialog.show();
                    }
                }
            });
    }
    
    @Override
    public void responceFromApiReceived(String login, VkResponce r) {
        // Only USERNAME responses act; other types return without finishing the activity.
        switch (r.getType()) {
            case USERNAME:
                // The cast holds because VkNameRequest sends a SimpleStringResponce with this
                // type; the name is delivered before the activity is finished.
                listener.nameReceived(((SimpleStringResponce) r).getData());
                listener.finishActivity(transport, login, resultIntent);

                break;

            default:
                break;
        }
    }

    @Override
    public void exceptionFromApiReceived(String login, String accesToken, KException ex) {
        // This code leads to the dialog and a later retry instead of finishing; every other code
        // finishes with the prepared Intent but no name.
        if (ex.error_code == 14) { // captcha error
            showCapthcaDialog(login, accesToken, ex, transport, resultIntent);
        } else {
            Logger.d("VK name was not received cause Kexception ", ex);
            listener.finishActivity(transport, login, resultIntent);
        }
    }
    
    @Override
    public void exceptionReceived(String login, Exception ex) {
        // Non-API failures, such as a login that is not a number or an empty user list, also
        // finish normally without a name.
        Logger.d("VK name was not received", ex);
        listener.finishActivity(transport, login, resultIntent);
    }
    
    /**
     * Fetches and decodes an image with a one-off HTTP client; returns null on a non-200 status, a
     * missing entity or any exception, and passes on decodeStream's own null when the bytes are
     * not an image.
     */
    static Bitmap downloadBitmap(String url) {
        // initilize the default HTTP client object
        final DefaultHttpClient client = new DefaultHttpClient();
        // forming a HttpGet request 
        final HttpGet getRequest = new HttpGet(url);
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) { 
                Logger.d("Error " + statusCode + " while retrieving bitmap from " + url);
                return null;
            }
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    // getting contents from the stream 
                    inputStream = entity.getContent();
                    // decoding stream data back into image Bitmap that android understands
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    return bitmap;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();  
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // Aborting releases the connection of a request that failed midway.
            getRequest.abort();
            Logger.d("Error while retrieving bitmap from " + url, e.toString());
        } finally { 
            // The client is created per call, so its connection manager is shut down on every
            // path, including the successful return.
            if (client != null) {
                client.getConnectionManager().shutdown(); 
            }
        }
        return null;
    }
}
