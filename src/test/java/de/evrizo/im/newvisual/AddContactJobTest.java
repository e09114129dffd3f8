package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/** Job 8: Contacts menu, Add contact: pick the account, enter an id and nick, make a group, add. */
@RunWith(RobolectricTestRunner.class)
public class AddContactJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private TransportManager tm;
    private PhoneMainActivity main;

    @Before
    public void start() throws Exception {
        tm = IMplusApp.getTransport();
        main = ContactsJobTest.annOnContactsTab();
    }

    @Test
    public void addContactInANewGroup() throws Exception {
        GateTestSupport.Peer bob = new GateTestSupport.Peer(process.port, 'J', "bob");
        tm.sendAddContact('J', "ann", "carol", "Carol", "Work");
        GateTestSupport.await("carol listed", () -> contact("carol") != null);
        AddContactActivity add = openAddContact();
        Spinner account = add.findViewById(R.id.transports);
        assertEquals("ann", ((TextView) account.getSelectedView().findViewById(R.id.spinnerEntryItemText)).getText().toString());
        add.findViewById(R.id.add_group_btn).performClick();
        AlertDialog newGroup = (AlertDialog) ShadowDialog.getLatestDialog();
        ContactsJobTest.editText(newGroup.getWindow().getDecorView()).setText("Pals");
        newGroup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.addid)).setText(" bob ");
        ((EditText) add.findViewById(R.id.addname)).setText("Bob");
        add.findViewById(R.id.add_contact_btn).performClick();
        assertTrue(add.isFinishing());
        GateTestSupport.await("bob asked, allowed, online in Pals", () -> bob.last("AReq") != null && contact("bob") != null
                && "Pals".equals(contact("bob").getGroupID()) && "Bob".equals(contact("bob").getName()) && contact("bob").getStatus() == 1);
        GateTestSupport.await("Bob in Pals on the contacts tab", () -> shows(main.getWindow().getDecorView(), "Pals")
                && shows(main.getWindow().getDecorView(), "Bob"));
        bob.close();
    }

    @Test
    public void theFirstGroupMadeIsSentWithTheContact() {
        AddContactActivity add = openAddContact();
        add.findViewById(R.id.add_group_btn).performClick();
        AlertDialog newGroup = (AlertDialog) ShadowDialog.getLatestDialog();
        ContactsJobTest.editText(newGroup.getWindow().getDecorView()).setText("Pals");
        newGroup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.addid)).setText("dave");
        add.findViewById(R.id.add_contact_btn).performClick();
        GateTestSupport.await("dave listed in Pals", () -> contact("dave") != null && "Pals".equals(contact("dave").getGroupID()));
    }

    @Test
    public void anExistingContactAnEmptyIdAndBadAimNamesAreRefused() throws Exception {
        tm.sendAddContact('J', "ann", "carol", "Carol", "Work");
        GateTestSupport.await("carol listed", () -> contact("carol") != null);
        AddContactActivity add = openAddContact();
        ((EditText) add.findViewById(R.id.addid)).setText("carol");
        add.findViewById(R.id.add_contact_btn).performClick();
        assertEquals(add.getString(de.evrizo.R.string.contact_already_in_CL), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) add.findViewById(R.id.addid)).setText(" ");
        add.findViewById(R.id.add_contact_btn).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), add.getString(de.evrizo.R.string._contactid_cantbe_empty)));
        assertFalse(add.isFinishing());

        GateTestSupport.connectAccount('A', "ann", "a1");
        for (String[] bad : new String[][] { { "ab", "_illegal_aol_length_contact_id" }, { "1abc", "_illegal_aol_letter_contact_id" } }) {
            add = openAddContact();
            Spinner accounts = add.findViewById(R.id.transports);
            for (int i = 0; i < accounts.getCount(); i++) {
                if (((TransportDescriptor) accounts.getItemAtPosition(i)).getTrID() == 'A') {
                    accounts.setSelection(i);
                }
            }
            ((EditText) add.findViewById(R.id.addid)).setText(bad[0]);
            add.findViewById(R.id.add_contact_btn).performClick();
            assertEquals(add.getString(add.getResources().getIdentifier(bad[1], "string", "de.evrizo.implusfull")), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(add.isFinishing());
    }

    @Test
    public void withNoAccountConnectedTheMenuExplainsInstead() {
        tm.disconnect('J', "ann");
        GateTestSupport.await("ann offline", () -> !tm.isConnected('J', "ann"));
        shadowOf(main).clickMenuItem(R.id.menuAddContact);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(de.evrizo.R.string.no_services_supports_contact_adding_connected)));
    }

    private AddContactActivity openAddContact() {
        shadowOf(main).clickMenuItem(R.id.menuAddContact);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddContactActivity.class, intent).setup().visible().get();
    }

    private static boolean shows(View v, String text) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    private static ContactListElement contact(String id) {
        return IMplusApp.getContactList().getElement(ContactListElement.getCLEKey('J', id, "ann"));
    }
}
