/*
 * Dialog for editing the proxy host and port. Each time it is shown, its fields are prefilled from
 * SettingsManager. Pressing OK with both fields filled saves them as string properties, and
 * hasChanges records the save for callers to read after the dialog closes. The buttons are added
 * in the constructor with empty listeners, and their click handlers are replaced in show(), where
 * getButton first returns real buttons. This stops AlertDialog from dismissing the dialog on every
 * press, so an empty field can keep it open.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import org.apache.commons.lang.StringUtils;

public class ProxyPreferenceDialog extends SafeAlertDialog {
    /**
     * Reset to false on every show and on Cancel; it becomes true only once OK has saved both
     * values.
     */
    private boolean hasChanges = false;
    /**
     * Field text captured in onSaveInstanceState and written back in onRestoreInstanceState; it is
     * kept in these fields, not in the Bundle. In show() a local EditText also named portText
     * hides this field.
     */
    private String urlText;
    private String portText;

    public ProxyPreferenceDialog(final Context context) {
        super(context);

        LayoutInflater inflate = ThemeUtils.getInflater(context);
        final View alertView = inflate.inflate(R.layout.proxy_preference_alert, null);
        setView(alertView);
        setTitle(de.evrizo.R.string.preferences_proxy_section_title);
        // Opens the soft keyboard as soon as the dialog appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Placeholder so the button exists; show() replaces its click handling.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //empty listener
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(de.evrizo.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //empty listener
            }
        });

    }

    @Override
    public void show() {
        super.show();
        hasChanges = false;
        final EditText hostText = (EditText) findViewById(R.id.pref_proxy_host_id);
        final EditText portText = (EditText) findViewById(R.id.pref_proxy_port_id);
        // A stored port of 0 appears as an empty field, while 8080 would appear as "8080".
        int port = SettingsManager.getProxyPort();
        hostText.setText(SettingsManager.getProxyUrl());
        portText.setText(port != 0 ? String.valueOf(port) : "");


        Button enterButton = getButton(BUTTON_POSITIVE);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String host = hostText.getText().toString();
                String port = portText.getText().toString();
                // Only emptiness is checked, so any non-empty port text is stored as typed.
                if (StringUtils.isEmpty(host) || StringUtils.isEmpty(port)) {
                    Toast toast = Toast.makeText(getContext(), de.evrizo.R.string.pref_proxy_empty_fields, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                } else {
                    hasChanges = true;
                    SettingsManager.setStringProperty("proxy_url", host);
                    SettingsManager.setStringProperty("proxy_port", port);
                    Toast toast = Toast.makeText(getContext(), de.evrizo.R.string.enforcement_ui_apply_notification, Toast.LENGTH_SHORT);
                    toast.show();
                    // Dismisses only after both properties have been written and the apply notice
                    // has been shown.
                    dismiss();
                }
            }
        });

        Button cancelButton = getButton(BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the edits and leaves hasChanges false, even if an earlier OK in
                // this showing had failed on empty fields.
                hasChanges = false;
                dismiss();
            }
        });

    }

    @Override
    public Bundle onSaveInstanceState() {
        // Reads the live field text so it can be written back after the views are recreated.
        EditText urlEditText = (EditText) findViewById(R.id.pref_proxy_host_id);
        urlText = urlEditText.getText().toString();
        EditText portEditText = (EditText) findViewById(R.id.pref_proxy_port_id);
        portText = portEditText.getText().toString();
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        EditText urlEditText = (EditText) findViewById(R.id.pref_proxy_host_id);
        urlEditText.setText(urlText);
        EditText portEditText = (EditText) findViewById(R.id.pref_proxy_port_id);
        portEditText.setText(portText);
        // The stored text is written back before the superclass restore runs.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reports whether the most recent showing ended with a save through OK.
     */
    public boolean isHasChanges() {
        return hasChanges;
    }
}
