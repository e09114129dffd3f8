package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.AuthRequest;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.implusfull.R;

import java.util.Vector;

/**
 * Lists the pending auth requests held by TransportManager. Each row can allow, decline, or allow
 * and then open AddContactActivity for the same contact.
 */
public class AuthRequestActivity extends IMplusListActivity {

    private static LayoutInflater inflater;
    private AuthRequestTemplatesAdapter adapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.auth_req_activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // cancel the auth request notification
        Informer.cancel(4374);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTemplateList();
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void updateActivityView() {
        updateTemplateList();
    }

    private final class AuthRequestHolder {

        TextView trName;
        ImageView icon;
        TextView messageView;
        Button allowAndAddButton;

        int position;
    }

    // Click on allow / decline button
    public void onItemClick(View v) {

        // extract position from tag of the row view
        AuthRequestHolder ah = (AuthRequestHolder) ((View) v.getParent().getParent()).getTag();

        // The holder comes from the tag two parents above the button, so each button must sit
        // exactly two levels below the row view. Its position indexes this shared vector.
        Vector<AuthRequest> vector = TransportManager.getAuthRequests();

        if (vector.isEmpty()) {
            Logger.e("Auth Requests is empty but there is an auth request click");
            forceFinish();
            return;
        }

        // This rejects a position equal to or past the size. With size 2, position 2 is rejected
        // and nothing is removed or answered.
        if (vector.size() - 1 < ah.position) {
            Logger.e("Auth requests index is out of bounds, request index: " + ah.position + ", vector size: "
                    + vector.size());
            // this should never happen
            return;
        }
        AuthRequest ar = vector.get(ah.position);
        String id = ar.getId();
        String lgn = ar.getLgn();
        char tr = ar.getTr();
        Logger.d("Auth Request for: " + ar.getTr() + " " + ar.getId() + " " + ar.getLgn() + " " + v.getId());

        switch (v.getId()) {
            case R.id.allow_but:
                Logger.d(" - allow");
                try {
                    FlurryManager.logAction("auth-yes", "AuthRequestActivity");
                    IMplusApp.getTransport().sendAuthResponse(id, lgn, tr, true);
                } catch (Throwable e) {
                    Logger.e("Error in AuthRequest with answer ALLOW", e);
                }
                break;
            case R.id.decline_but:
                Logger.d(" - decline");
                try {
                    FlurryManager.logAction("auth-no", "AuthRequestActivity");
                    IMplusApp.getTransport().sendAuthResponse(id, lgn, tr, false);
                } catch (Throwable e) {
                    Logger.e("Error in AuthRequest with answer DECLINE", e);
                }
                break;
            case R.id.allow_and_add_but:
                Logger.d(" - allow and add");
                try {
                    IMplusApp.getTransport().sendAuthResponse(id, lgn, tr, true);
                    // AddContactActivity receives the login, the service char and the contact id
                    // of the request just allowed.
                    Intent intent = new Intent(this, AddContactActivity.class);
                    intent.putExtra("login", lgn);
                    intent.putExtra("service", tr);
                    intent.putExtra("contactid", id);
                    startActivity(intent);
                } catch (Throwable e) {
                    Logger.e("Error in AuthRequest with answer ALLO AND ADD", e);
                }
                break;
        }

        // The request is removed even if sending the response threw. A failed answer is therefore
        // not offered again.
        vector.remove(ah.position);

        // update status bar icon
        Informer.setIconInStatusBar();

        // forceFinish only closes the screen when this activity is the active one. Otherwise the
        // empty list is refreshed on the next onResume.
        if (vector.isEmpty()) {
            // now we need to close this activity and go to the previous one
            forceFinish();
        } else {
            updateTemplateList();
        }
    }

    private void updateTemplateList() {
        if (adapter == null) {
            adapter = new AuthRequestTemplatesAdapter(this);
        }
        // The adapter is rebuilt from the vector in the same order, so a row position matches the
        // vector index until the vector changes again.
        synchronized (adapter) {
            Vector<AuthRequest> vector = TransportManager.getAuthRequests();
            adapter.clear();
            for (int i = 0; i < vector.size(); i++) {
                adapter.add(vector.get(i));
            }
        }
        getListView().setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // There is nothing left to answer, so the screen closes itself.
        if (adapter.isEmpty()) {
            finish();
        }
    }

    private class AuthRequestTemplatesAdapter extends ArrayAdapter<AuthRequest> {

        private AuthRequestTemplatesAdapter(Context context) {
            super(context, getViewForElement());
            // Taken from this screen: the rows' buttons call onItemClick on the inflater's context.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AuthRequest ar = getItem(position);

            View v;
            AuthRequestHolder ht;

            if (convertView == null) {
                v = inflater.inflate(getViewForElement(), null);
                ht = new AuthRequestHolder();

                ht.trName = (TextView) v.findViewById(R.id.tr_name);
                ht.icon = (ImageView) v.findViewById(R.id.tr_icon);
                ht.messageView = (TextView) v.findViewById(R.id.msg_text);
                ht.allowAndAddButton = (Button) v.findViewById(R.id.allow_and_add_but);

                if (!ar.isAllowAndAndShow()) {
                    ht.allowAndAddButton.setVisibility(View.GONE);
                }
                // Allow-and-add is also hidden when the contact list already has this contact
                // marked as from the contact list.
                ContactListElement cle = IMplusApp.getContactList().getElement(
                        ContactListElement.getCLEKey(ar.getTr(), ar.getId(), ar.getLgn()));
                if (cle != null && cle.isFromCL()) {
                    ht.allowAndAddButton.setVisibility(View.GONE);
                }
                v.setTag(ht);
            } else {
                v = convertView;
                ht = (AuthRequestHolder) v.getTag();
            }
            // recycled rows must point at the item they currently show
            ht.position = position;

            IMplusApp app = IMplusApp.getInstance();
            // The id and login are wrapped in bold tags, and Html.fromHtml below renders them.
            String msgText = app.getResources().getString(
                    de.evrizo.R.string.ver6_authorization_request_text, "<b>" + ar.getId() + "</b>",
                    "<b>" + ar.getLgn() + "</b>");
            ht.trName.setText(TransportManager.getDisplayableTransportNameRes(ar.getTr()));
            ht.icon.setBackgroundResource(ResourceManager.getImageResIdByStatus(ar.getTr(),
                    IMplusApp.getTransport().getGlobalStatus()));
            ht.messageView.setText(Html.fromHtml(msgText));

            return v;
        }

    }

    private static int getViewForElement() {
        return R.layout.auth_req;
    }

    /**
     * This is a no-op when another activity is in front, so a late click never closes an unrelated
     * screen.
     */
    private void forceFinish() {
        if (IMplusApp.getActiveActivity() instanceof AuthRequestActivity) {
            IMplusApp.getActiveActivity().finish();
        }
    }
}
