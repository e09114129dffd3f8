/*
 * Shows the stored message templates for one chat dialog: as a dialog fragment over the chat on
 * tablets, or in its own activity on phones. show() chooses the path, and on tablets it first
 * saves the chat's unsent draft. TemplatesFragment loads templates from TemplateManager into
 * TemplatesAdapter on every resume and handles picking, editing, deleting, creating and clearing
 * them. The create and edit dialogs read their title, initial text and edit flag from the static
 * SettingsManager.showDialogExtras bundle, so callers fill that bundle before showing dialog id 12
 * or calling makeEditTemplateDialog. When the fragment stops, it hands the picked text and dialog
 * id back to the chat.
 */
package de.evrizo.im.newvisual;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TemplateManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TemplatesActivity extends BaseFragmentActivity {

    /**
     * Keys into SettingsManager.showDialogExtras: the dialog title, the text that prefills the
     * editor, and whether the dialog edits an existing template or creates a new one.
     */
    private static final String EDIT_STRING = "EDIT_STRING";
    private static final String TITLE_STRING = "TITLE_STRING";
    private static final String BOOLEAN_STRING = "BOOLEAN_STRING";
    /**
     * Shared by all TemplatesAdapter instances; the first adapter sets it from the application
     * context and getView inflates rows with it.
     */
    private static LayoutInflater inflater;
    private static final String STATISTIC_SOURCE_ID = "TemplatesActivity";
    /**
     * Set only in onCreate when extras exist; onCreateDialog and clickHandler dereference it
     * without a null check.
     */
    private TemplatesFragment fragment;

    /**
     * On tablets the list opens as a no-title dialog over the current screen; otherwise
     * TemplatesActivity starts with the dialog id as the "DIALOG_ID" extra.
     */
    public static void show(FragmentActivity activity, String dialogId) {
        if (IMplusApp.isTabletUI()) {
            if (MainActivity.getInstance() != null) {
                ChatFragment chatFragment = MainActivity.getInstance().getCurrentChatFragment();
                if (chatFragment != null) {
                    DialogContent currentDialog = chatFragment.getDialogContent();
                    EditText messageBox = chatFragment.getMessageBox();
                    // The draft is stored only when a chat with both dialog content and a message
                    // box is open, keyed by its dialog id, so the typed text survives while the
                    // template dialog covers the chat.
                    if (currentDialog != null && messageBox != null) {// it is chat mode
                        chatFragment.getMessageBuffer().put(currentDialog.getDialogID(), messageBox.getText().toString());
                    }
                }
            }
            TemplatesFragment f = new TemplatesFragment(dialogId);
            f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            f.show(activity.getSupportFragmentManager(), TemplatesFragment.TEMPLATES_FRAGMENT_TAG);

        } else {
            Intent intent = new Intent(activity, TemplatesActivity.class);
            intent.putExtra("DIALOG_ID", dialogId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        IMplusApp.checkAndSetGoogleTVTheme(this);
        setContentView(R.layout.ver4_templates_activity);
        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }
        // Without extras there is no dialog id, so the activity closes at once and fragment stays
        // null.
        if (extras == null) {
            finish();
        } else {
            String dialogId = extras.getString("DIALOG_ID");
            fragment = new TemplatesFragment(dialogId);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.templatesListFragment, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 0 and 1 are the cases handled in onOptionsItemSelected: 0 creates a template, 1
        // asks to clear all.
        menu.add(0, 0, 0, R.string.create_new_template).setIcon(R.drawable.new_template_btn);
        menu.add(0, 1, 0, R.string.clear_all_templates).setIcon(R.drawable.clear_btn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 0:
                FlurryManager.logAction("create-template", STATISTIC_SOURCE_ID);
                // A fresh bundle with an empty text and a false edit flag makes the OK button in
                // makeEditTemplateDialog store a new template without removing any old one.
                SettingsManager.showDialogExtras = new Bundle();
                Bundle extras = SettingsManager.showDialogExtras;
                extras.putString(TITLE_STRING, getString(R.string.new_template));
                extras.putString(EDIT_STRING, "");
                extras.putBoolean(BOOLEAN_STRING, false);
                // Removing both managed dialogs makes the next showDialog call rebuild them
                // through onCreateDialog, so the dialog reads the bundle just filled rather than
                // reusing a cached instance with old text.
                removeDialog(12);
                removeDialog(28);
                if (!isFinishing()) {
                    showDialog(12);
                }
                break;
            case 1:
                removeDialog(12);
                removeDialog(28);
                if (!isFinishing()) {
                    showDialog(28);
                }
                break;
            default:
                // Unknown ids return false so the framework can handle them.
                result = false;
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
        switch (id) {
            case 12:
                dialog = fragment.makeEditTemplateDialog();
                break;
            case 28:
                dialog = fragment.makeDeleteAllTemplatesDialog();
                break;
        }
        return dialog;
    }

    /**
     * Only a view with id templates_own_wrapper reacts, by opening the new-template dialog.
     */
    public void clickHandler(View target) {
        switch (target.getId()) {
            case R.id.templates_own_wrapper:
                fragment.handleAddTemplate();
                break;
        }

    }

    /**
     * Chooses the row layout by compact mode; both the adapter constructor and getView call it, so
     * inflated rows match the current setting.
     */
    private static int getViewForElement() {
        return SettingsManager.isCompactModeDisabled() ? R.layout.ver4_template_item : R.layout.ver4_template_item_cm;
    }


    /**
     * The template list itself, hosted by TemplatesActivity on phones or shown as a dialog on
     * tablets. It keeps the text of a tapped template until onStop passes it to the chat.
     */
    public static class TemplatesFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        private TemplatesAdapter tAdapter;
        /**
         * Holds the long-click action dialog so closeDialog can cancel it.
         */
        private AlertDialog d;
        /**
         * Set only by onItemClick; onStop reads it.
         */
        private String templateText = null;
        private static final String STATISTIC_SOURCE_ID = "TemplatesFragment";
        public static final String TEMPLATES_FRAGMENT_TAG = "templates_dialog";
        /**
         * Stays null when the no-argument constructor is used, in which case onStop passes a null
         * DIALOG_ID.
         */
        private String dialogId;

        public TemplatesFragment() {
        }

        public TemplatesFragment(String dialogId) {
            this.dialogId = dialogId;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.templates_fragment, container, false);
        }

        final void closeDialog() {
            UIUtils.safeDialogCancel(d);
            d = null;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The add and clear-all buttons are wired only on tablets; phones reach the same
            // actions through the activity's options menu.
            if (IMplusApp.isTabletUI()) {
                Button btnAdd = (Button) findViewById(this, R.id.addTemplateButton);
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAddTemplate();
                    }
                });
                Button btnDeleteAll = (Button) findViewById(this, R.id.clearAllTemplates);
                btnDeleteAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            getActivity().removeDialog(12);
                            getActivity().removeDialog(28);
                        }
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().showDialog(28);
                        }
                    }
                });
            }
            ListView listView = (ListView) findViewById(this, R.id.templatesList);
            listView.setOnItemClickListener(this);
            // Phones get edit and delete through a long-press context menu, and tablets through
            // the custom dialog built in onItemLongClick.
            if (!IMplusApp.isTabletUI()) {
                listView.setOnCreateContextMenuListener(this);
                registerForContextMenu(listView);
            } else {
                listView.setOnItemLongClickListener(this);
            }
        }


        @Override
        public void onResume() {
            super.onResume();
            updateTemplateList();
        }

        /**
         * Runs whenever the fragment stops, including when nothing was picked. On a tablet with an
         * open chat and a picked text, the text goes straight into the send field. Otherwise the
         * main activity switches to the chat tab with a bundle holding DIALOG_ID, plus
         * TEMPLATE_TEXT if a non-empty text was picked.
         */
        @Override
        public void onStop() {
            Bundle bundle = new Bundle();
            bundle.putString("DIALOG_ID", dialogId);
            if (StringUtils.isNotEmpty(templateText)) {
                bundle.putString("TEMPLATE_TEXT", templateText);
            }
            if (MainActivity.getInstance() != null) {
                if (IMplusApp.isTabletUI() && MainActivity.getInstance().getCurrentChatFragment() != null
                        && StringUtils.isNotEmpty(templateText)) {
                    MainActivity.getInstance().getCurrentChatFragment().updateSendField(templateText);
                } else {
                    MainActivity.getInstance().setTab("chat", bundle);
                }
            }
            super.onStop();
        }


        /**
         * Reuses one adapter, clears it and refills it with the database templates in the order
         * returned, then reattaches it to the list. It is called on resume and after OK in the
         * edit and clear-all dialogs.
         */
        final void updateTemplateList() {
            if (tAdapter == null) {
                tAdapter = new TemplatesAdapter(getActivity());
            }
            tAdapter.clear();
            ArrayList<String> templates = TemplateManager.getTemplatesFromDB();
            int length = templates.size();
            for (int i = 0; i < length; i++) {
                tAdapter.add(templates.get(i));
            }
            ListView listView = (ListView) findViewById(this, R.id.templatesList);

            listView.setAdapter(tAdapter);
        }

        /**
         * Prepares the bundle the same way as options item 0 does, but logs a different source,
         * then asks the host activity to show dialog 12.
         */
        public void handleAddTemplate() {
            FlurryManager.logAction("create-template", "1st-in-list");
            SettingsManager.showDialogExtras = new Bundle();
            Bundle extras = SettingsManager.showDialogExtras;
            extras.putString(TITLE_STRING, getString(R.string.new_template));
            extras.putString(EDIT_STRING, "");
            extras.putBoolean(BOOLEAN_STRING, false);
            if (getActivity() != null) {
                getActivity().removeDialog(12);
                getActivity().removeDialog(28);
            }
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().showDialog(12);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Ids 2 (edit) and 1 (delete) are matched in onContextItemSelected.
            menu.add(0, 2, 0, R.string.edit);
            menu.add(0, 1, 0, R.string.delete);
        }

        /**
         * The final position is captured by both button listeners. Edit closes the action dialog
         * before opening the editor, while Delete removes the template first and then closes.
         * Returning true consumes the long press, so no item click follows.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
            SafeAlertDialog.Builder b = new SafeAlertDialog.Builder(getActivity(), "EditTemplate");
            b.setOnCancelListener(this);

            LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ver5_context_menu_dialog, null);
            Button buttonEdit = (Button) dialogLayout.findViewById(R.id.button1);
            buttonEdit.setText(R.string.edit);
            buttonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDialog();
                    edit(position);
                }
            });
            Button buttonDelete = (Button) dialogLayout.findViewById(R.id.button2);
            buttonDelete.setText(R.string.delete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TemplatesFragment.this.delete(position);
                    closeDialog();
                }
            });
            b.setView(dialogLayout);
            // Kept in d so closeDialog can cancel this exact dialog.
            d = b.create();
            if (getActivity() != null && !getActivity().isFinishing()) {
                d.show();
            }
            return true;
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // info.position indexes the adapter row the context menu was opened on.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            switch (item.getItemId()) {
                case 2:
                    edit(info.position);
                    break;
                case 1:
                    delete(info.position);
                    break;
            }
            return true;
        }

        /**
         * Picking appends a space, so tapping "On my way" yields templateText "On my way ".
         * Closing the dialog or activity then leads to onStop, which delivers the text to the
         * chat.
         */
        @Override
        public void onItemClick(AdapterView<?> v, View c, int p, long id) {
            FlurryManager.logEvent("use-template", "position", String.valueOf(p));
            String value = tAdapter.getItem(p);
            templateText = value + " ";
            if (getShowsDialog()) {
                dismiss();
            } else {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            TemplateManager.storeTemplate(value);
        }

        /**
         * Fills the bundle with the edit title, the row's current text and a true edit flag. On
         * tablets the dialog is built and shown directly instead of going through the activity's
         * managed dialog 12.
         */
        final void edit(int p) {
            FlurryManager.logAction("edit-template", "TemplatesFragment");
            SettingsManager.showDialogExtras = new Bundle();
            Bundle extras = SettingsManager.showDialogExtras;
            extras.putString(TITLE_STRING, getString(R.string.edit_template));
            extras.putString(EDIT_STRING, tAdapter.getItem(p).toString());
            extras.putBoolean(BOOLEAN_STRING, true);
            if (getActivity() != null) {
                getActivity().removeDialog(12);
            }
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (IMplusApp.isTabletUI()) {
                    Dialog dialog = makeEditTemplateDialog();
                    dialog.show();
                } else {
                    getActivity().showDialog(12);
                }
            }
        }

        /**
         * Removes the template from storage and then from the adapter by its text. The adapter
         * drops only the first row with equal text, so among duplicates the first one disappears
         * from the list.
         */
        final void delete(int p) {
            FlurryManager.logAction("delete-template", "TemplatesFragment");
            TemplateManager.removeTemplate(tAdapter.getItem(p).toString());
            tAdapter.remove(tAdapter.getItem(p).toString());
        }

        /**
         * Requires SettingsManager.showDialogExtras to be filled first. OK acts only if the text
         * changed: editing "Hi" to "Hello" removes "Hi", stores "Hello" and refreshes the list.
         * Leaving "Hi" as is, or pressing OK on an empty new-template field (initial text ""),
         * stores nothing.
         */
        public Dialog makeEditTemplateDialog() {
            Bundle extras = SettingsManager.showDialogExtras;
            final String editMessage = extras.getString(EDIT_STRING);
            final boolean editTemplate = extras.getBoolean(BOOLEAN_STRING);
            final EditText newTemplate = new EditText(getActivity());
            String title = extras.getString(TITLE_STRING);
            // The editor grows from 3 up to 6 visible lines.
            newTemplate.setMaxLines(6);
            newTemplate.setMinLines(3);
            newTemplate.setText(editMessage);
            newTemplate.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setView(newTemplate).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!newTemplate.getText().toString().equals(editMessage)) {
                        if (editTemplate) {
                            TemplateManager.removeTemplate(editMessage);
                        }
                        TemplateManager.storeTemplate(newTemplate.getText().toString());
                        updateTemplateList();
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    UIUtils.safeDialogCancel(dialog);
                }
            }).create();
            // Asks for the soft keyboard to show as soon as the dialog opens, so typing can start
            // immediately.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return dialog;

        }

        /**
         * The confirmation removes every stored template and then rebuilds the list; Cancel only
         * closes the dialog.
         */
        public Dialog makeDeleteAllTemplatesDialog() {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.clear_all_templates_confirm).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    TemplateManager.removeAllTemplates();
                    updateTemplateList();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    UIUtils.safeDialogCancel(dialog);
                }
            }).create();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return dialog;
        }
    }

    /**
     * Row adapter for template strings that binds each text into the template_item_title view.
     */
    static class TemplatesAdapter extends ArrayAdapter<String> {
        private TemplatesAdapter(Context context) {
            super(context, getViewForElement());
            if (inflater == null) {
                inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given and inflates a row only for a new view, so only the
            // title text is updated per position.
            final String item = getItem(position);
            View result = convertView;
            if (result == null) {
                result = inflater.inflate(getViewForElement(), null);
            }
            TextView title = ((TextView) result.findViewById(R.id.template_item_title));
            title.setText(item);
            return result;
        }
    }

}
