/*
 * Hosts a ChatFragment under a toolbar and passes clicks, panel updates, activity results, dialogs
 * and most menu actions through to it. A static instance reference lets other code reach or finish
 * the current chat screen. onPrepareOptionsMenu rebuilds menu visibility on each call from the
 * fragment's dialog and contact plus transport state: connection, contact add and blocking
 * support, conference type and OTR purchase. A listener registered with ConnectionToGateManager in
 * onCreate and removed in onDestroy starts the connection animation at once when the window has
 * focus, or defers it to onWindowFocusChanged. The back key and the close-chat action both end in
 * closeActivity, which either finishes or starts the launch activity with a tab to open.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.ConnectionToGateManager;
import de.evrizo.im.net.IConnectionToGate;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.SmileExtendedItem;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.items.ProductsCode;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * Activity for showing ChatFragment object
 */
public class ChatFragmentActivity extends BaseFragmentActivity
{
    /**
     * Activities instance
     */
    private static ChatFragmentActivity instance;

    /**
     * Found by id in onCreate; almost every method delegates to it, so those calls need onCreate
     * to have run and the layout to contain R.id.content_fragment.
     */
    private ChatFragment fchat;

    /**
     * Cached contact of the open chat, refreshed from the fragment in onPostResume and
     * onPrepareOptionsMenu; the contact-info menu action reads this cached value.
     */
    private ContactListElement cle;

    /**
     * Flag indicates that ConnectionToGate animation will be shown when window will get focus
     */
	private boolean doConn2GateInFocus = false;
	
	/**
	 * Internal flag indicating if ConnectionToGate animation is initialized. Is needed to prevent multiple startAnimations calls.
	 * Reset in stopConnectionToGateAnimation()
	 */
	private boolean isConn2GateInit = false;
	
	/**
	 * Interface to control ConnectionToGate animation
	 */
	private IConnectionToGate iConnectionToGate = new IConnectionToGate()
	{
		// When the window lacks focus the request is only recorded in doConn2GateInFocus and
		// replayed by onWindowFocusChanged; isConn2GateInit is set before posting, so a second
		// call made before the runnable runs posts nothing.
		@Override
		public void startConnectionToGateAnimation() {
			if (getInstance().isWindowOnFocus())
			{
				if (!isConn2GateInit)
				{
					isConn2GateInit = true;
					// Posted to the app handler so the manager's startAnimation runs on that
					// handler's thread, not on the caller's.
					IMplusApp.mHandler.post(new Runnable()
					{
						public void run()
						{
							IMplusApp.getConnectionToGateManager().startAnimation(getInstance());
						}
					});
				}
			}
			else
				doConn2GateInFocus = true;
		}
			
		// Clears both flags, so a later start request is accepted again and a start still waiting
		// for focus is dropped.
		@Override
		public void stopConnectionToGateAnimation() {
			doConn2GateInFocus = false;
			isConn2GateInit = false;
			IMplusApp.mHandler.post(new Runnable()
			{
				public void run()
				{
					// getInstance() is read when the runnable runs, so it targets whichever chat
					// activity was created most recently at that moment.
					IMplusApp.getConnectionToGateManager().stopAnimation(getInstance());
				}
			});	
		}
	};
    
    /**
     * Returns instance of chat activity
     */
	public static ChatFragmentActivity getInstance()
	{
		// Set in every onCreate and not cleared in onDestroy, so it can refer to an activity that
		// has already finished.
		return instance;
	}
	
	/**
	 * Close old instance of chat activity
	 */
	public static void finishInstance()
	{
		// Does nothing if no chat activity has been created yet.
		if (instance != null)
			instance.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set before the listener is registered, because the listener callbacks act on
		// getInstance().
		instance = this;
		// Called before setContentView so the views inflated from the layout use the chosen theme.
		ThemeUtils.onActivityCreateSetTheme(this);
					
		setContentView(R.layout.ver6_chat_activity_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		fchat = (ChatFragment)getSupportFragmentManager().findFragmentById(R.id.content_fragment);		
		
		IMplusApp.getConnectionToGateManager().addConnectionToGateListener(iConnectionToGate);
		// Checks the manager's current state in addition to registering the listener, so an
		// animation already in progress is shown right away.
		processConnectionToGate();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // Repeated on every resume so that returning to this screen shows an ongoing connection
	    // view.
	    processConnectionToGate();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();	    
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// If the task's top activity is StatusWidgetActivity, the restarted chat window is made
		// invisible instead of showing over it.
		ComponentName topActivity = Utils.getTopActivity(this);
		if (topActivity != null 
				&& topActivity.getClassName().equals(StatusWidgetActivity.class.getName()))
		{
			setVisible(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		IMplusApp.getConnectionToGateManager().removeConnectionToGateListener(iConnectionToGate);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Logger.d("+ " + getClass().getSimpleName() + ".onNewIntent();");
		// Replaces the stored intent so later getIntent() calls see this one, not the intent the
		// activity was first started with.
		setIntent(intent);
	}
	
	/**
	 * Handle focus changes in activity window
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Only acts on a start request that arrived while the window was unfocused.
		if (hasFocus && doConn2GateInFocus)
		{
			if (!isConn2GateInit)
				IMplusApp.getConnectionToGateManager().startAnimation(getInstance());
		}
	}
	
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		cle = fchat.getContactOfChat();
		final DialogContent dialog = fchat.getDialogContent();

		// Any exception thrown while clearing the current focus is logged and swallowed so the
		// keyboard logic below still runs.
		View v = getCurrentFocus();
		if (null != v)
			try
			{
				v.clearFocus();
			} catch (Exception e)
			{
				Logger.w("Error in v.clearFocus(): " + e);
			}

		// Tablets always show the keyboard; phones show it for a dialog with no last message only
		// in portrait, and with a last message they focus the box but hide the keyboard. Example:
		// phone, landscape, no messages: neither branch runs, so the keyboard is left as it is.
		if (IMplusApp.isTabletUI())
		{
			fchat.showKeyboard();
		} else
		{
			Message m = null;
			if (null != dialog)
				m = dialog.getLastMessage();
			if (null == m && getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE)
				fchat.showKeyboard();
			if (null != m)
			{
				fchat.getMessageBox().requestFocus();
				fchat.hideKeyboard();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The dialog key and origin flag go to MainActivity through a static setter rather than
		// into outState; with no dialog a null bundle is passed.
		Bundle b = null;
		DialogContent dialog = fchat.getDialogContent();
		if (null != dialog)
		{
			b = new Bundle();
			b.putString("DIALOG_ID", dialog.getDialogKey());
			b.putBoolean("START_FROM_CONTACTS", fchat.isCalledFromContacts());

		}
		MainActivity.setBundle(b);

		super.onSaveInstanceState(outState);
	}
	
	public void onClick(View view) {
		fchat.onClick(view);
	}
	
	public void updateTopPanel()
	{
		fchat.updateTopPanel();
	}

	public void updateBottomPanel()
	{
		fchat.updateBottomPanel();
	}
	
	public void setSmile(SmileExtendedItem si)
	{
		fchat.setSmile(si);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.chat, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// All three branches return super's result; the branches differ only in which items they
		// show or hide first.
		boolean rv = false;
		TransportManager tm = IMplusApp.getTransport();

		DialogContent dialog = fchat.getDialogContent();
		cle = fchat.getContactOfChat();

		if (null != cle && null != dialog)
		{

			menu.findItem(R.id.menuRegistration).setVisible(false);
			boolean addToContactsMenuAllowed = true;
			boolean shouldDisplayAdd2contactsOption = true;
			boolean contactBlockingSupported = true;
			// Without a TransportManager the attach, block and OTR items keep their current
			// visibility and the three flags stay true.
			if (null != tm)
			{
				// get transport descriptor of dialog
				TransportDescriptor trDesc = tm.getDescriptor(dialog.getTransport(), dialog.getLogin());

				// A missing descriptor is handled like a connected one.
				if (trDesc == null || trDesc.isConnected())
					menu.findItem(R.id.menuAttach).setVisible(true);
				else
				{
					addToContactsMenuAllowed = false;
					menu.findItem(R.id.menuAttach).setVisible(false);
				}

				// check if descriptor supports contact's add
				if (trDesc != null && trDesc.getTrID() != 'B' && !trDesc.isSupportContactAdd())
				{
					shouldDisplayAdd2contactsOption = false;
				}
				
				// Blocking is turned off for conferences and for transports without blocking
				// support; a null descriptor leaves it on.
				if (trDesc != null && (!trDesc.isSupportContactBlocking() || dialog.isConference()))
				{
					contactBlockingSupported = false;
				}
				
				// Block and unblock are toggled only for contacts not from the contact list,
				// showing exactly one of the two; otherwise both keep their current visibility.
				if (!cle.isFromCL() && contactBlockingSupported)
				{
					if (cle.isBlocked()) 
					{
						menu.findItem(R.id.chatMenuBlockContact).setVisible(false);
						menu.findItem(R.id.chatMenuUnblockContact).setVisible(true);
					} 
					else 
					{
						menu.findItem(R.id.chatMenuBlockContact).setVisible(true);
						menu.findItem(R.id.chatMenuUnblockContact).setVisible(false);
					}
				}
				
				// All four OTR items are hidden first, and the one-to-one branch below shows some
				// of them again. Example: OTR purchased and enabled, fingerprint not
				// authenticated: Finish and Authenticate end up visible.
				menu.findItem(R.id.chatMenuStartOTR).setVisible(false);
				menu.findItem(R.id.chatMenuFinishOTR).setVisible(false);
				menu.findItem(R.id.chatMenuAuthenticateContact).setVisible(false);
				menu.findItem(R.id.chatMenuDeauthenticateContact).setVisible(false);
				
				if (tm.isConnected(cle.getTransport(), cle.getLgn()))
				{
					if (dialog.isConference())
					{
						if (dialog.isContinueable())
							menu.findItem(R.id.menuLeaveConference).setVisible(true);
						else
							menu.findItem(R.id.menuLeaveConference).setVisible(false);
						// Destroy-room needs a persistent conference on an XMPP-conference
						// transport whose dialog login matches the account login, compared
						// ignoring case.
						if (dialog.isPersistent() && trDesc != null &&
							TransportDescriptor.isServiceSupportXMPPConference(trDesc.getTrID()) &&
							StringUtils.equalsIgnoreCase(dialog.getLogin(),trDesc.getLogin()))
						{
							// only if we are started conference and it's persistent it can be destroyed
							menu.findItem(R.id.menuDestroyRoom).setVisible(true);
						}
						else
						{
							menu.findItem(R.id.menuDestroyRoom).setVisible(false);
						}
	
						if (TransportDescriptor.isServiceSupportContinousConference(dialog.getTransport()))
						{
							
						}
						
						menu.findItem(R.id.chatMenuAuthenticateContact).setVisible(false);
						menu.findItem(R.id.chatMenuDeauthenticateContact).setVisible(false);
						menu.findItem(R.id.chatMenuFinishOTR).setVisible(false);
						menu.findItem(R.id.chatMenuStartOTR).setVisible(false);
					} 
					else
					{
						menu.findItem(R.id.menuContextHide).setVisible(false);	
						menu.findItem(R.id.menuLeaveConference).setVisible(false);
						menu.findItem(R.id.menuDestroyRoom).setVisible(false);
						
						// Without the OTR purchase all four OTR items stay hidden; with it, an
						// OTR-enabled dialog shows Finish plus either Deauthenticate or
						// Authenticate, otherwise only Start.
						if (OTRManager.getInstance().isOTRPurchased())
						{
							if (fchat.getDialogContent().isOTREnabled())
							{
								menu.findItem(R.id.chatMenuFinishOTR).setVisible(true);
								if (OTRManager.getInstance().isFingerprintAuthenticated(dialog))
								{
									menu.findItem(R.id.chatMenuDeauthenticateContact).setVisible(true);
								}
								else
								{
									menu.findItem(R.id.chatMenuAuthenticateContact).setVisible(true);
								}
							}
							else
							{
								menu.findItem(R.id.chatMenuStartOTR).setVisible(true);
							}
						}
					}	
				}
			}
			
			// Runs whether or not a TransportManager exists.
			setBuyOTRMenuItemVisibility(menu);
			
			// show add to contacts menu condition
			if (false == cle.isFromCL() && addToContactsMenuAllowed && shouldDisplayAdd2contactsOption && !dialog.isConference())
			{
				// Shown only for a non-conference contact outside the contact list whose account
				// is connected or unknown and whose transport allows adding.
				menu.findItem(R.id.menuAddToContacts).setVisible(true);
			}
			else
				menu.findItem(R.id.menuAddToContacts).setVisible(false);

			// show set topic menu condition
			if ((cle.getTransport() == 'K')
					&& dialog.isConference() && dialog.isContinueable())
			{
				menu.findItem(R.id.menuSetTopic).setVisible(true);
			} 
			else
			{
				menu.findItem(R.id.menuSetTopic).setVisible(false);
			}

			// Runs after the connection check above, so this is the visibility the attach item
			// ends with in this branch.
			menu.findItem(R.id.menuAttach).setVisible(!IMplusApp.isGoogleTV);

			// show user info menu condition
			if (dialog.isConference())
			{
				menu.findItem(R.id.menuUserInfo).setVisible(false);
				menu.findItem(R.id.menuParticipants).setVisible(true);
			} 
			else
			{
				menu.findItem(R.id.menuUserInfo).setVisible(true);
				menu.findItem(R.id.menuParticipants).setVisible(false);
			}

			// show invite option if user in conference and account is online and
			// can invite more than one more contact
			if (!cle.isBlocked() &&
				TransportDescriptor.isServiceSupportAddContactsToConference(dialog, cle.getNativeTransport())
					&& dialog.isContinueable() && tm != null &&
				tm.isConnected(cle.getTransport(), cle.getLgn()) && !dialog.isOTREnabled())
			{
				// Invite needs an unblocked contact, a transport that allows adding to a
				// continuable conference, a connected account and OTR off for the dialog.
				menu.findItem(R.id.menuInvite).setVisible(true);
			} 
			else
			{
				menu.findItem(R.id.menuInvite).setVisible(false);
			}

			// show Skype call menu condition
			if (cle.getTransport() == 'K' && !dialog.isConference())
			{
				menu.findItem(R.id.menuSkypeCall).setVisible(true);
			}
			else
			{
				menu.findItem(R.id.menuSkypeCall).setVisible(false);
			}
			
			if (!dialog.isConference())
			{
				menu.findItem(R.id.chatMenuCreateShortcut).setVisible(true);
			}
			else
			{
				menu.findItem(R.id.chatMenuCreateShortcut).setVisible(false);
			}

			rv = super.onPrepareOptionsMenu(menu);
		}
		else if (dialog!=null && dialog.isConference() && TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport()))
		{
			// A conference dialog without a contact on an XMPP-conference transport: items that
			// need a single contact are hidden, and the invite check uses the dialog's own
			// transport and login.
			menu.findItem(R.id.menuAttach).setVisible(false);
			menu.findItem(R.id.menuHistory).setVisible(false);
			menu.findItem(R.id.menuTemplates).setVisible(false);
			menu.findItem(R.id.menuUserInfo).setVisible(false);
			menu.findItem(R.id.chatMenuCreateShortcut).setVisible(false);
			
			// show invite option if user in conference and account is on line and
			// can invite more than one more contact
			if (TransportDescriptor.isServiceSupportAddContactsToConference(dialog, dialog.getTransport())
					&& dialog.isContinueable() &&
                    tm != null &&
                    tm.isConnected(dialog.getTransport(), dialog.getLogin()) &&
                    !dialog.isOTREnabled())
			{
				menu.findItem(R.id.menuInvite).setVisible(true);
			} else
			{
				menu.findItem(R.id.menuInvite).setVisible(false);
			}
			
			rv = super.onPrepareOptionsMenu(menu);
		}
		else
		{
			// No contact and no matching conference: items keep whatever visibility they got from
			// inflation or an earlier call.
			rv = super.onPrepareOptionsMenu(menu);
		}

		return rv;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		// Every action needs a dialog; with none the method returns false without handling the
		// item.
		DialogContent dialog = fchat.getDialogContent();
		if (dialog!=null)
		{
			switch (item.getItemId())
			{
			case R.id.menuRegistration:
				FlurryManager.logAction("register", "ChatFragmentActivity");
				intent = new Intent(this, LicenceActivity.class);
				this.startActivity(intent);
				return true;
			case R.id.menuSkypeCall:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.menuAttach:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.menuTemplates:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.menuCloseChat:
				FlurryManager.logAction("close-dialog", "ChatFragmentActivity");
				closeChat(dialog);
				return true;
			case R.id.menuSetTopic:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.menuAddToContacts:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.menuHistory:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.menuBuyOTR:
				IAPShopActivity.showBuyItemScreen(this, ProductsCode.OTR, 
						"iap-shown-otr-screen",
						"ChatFragmentActivity");
				// Breaks out of the switch, so after opening the shop screen the method returns
				// false.
				break;
			case R.id.menuUserInfo:
				FlurryManager.logAction("contact-info", "ChatFragmentActivity");
				fchat.hideKeyboard();
				// Uses the cached cle, last set in onPostResume or onPrepareOptionsMenu.
				IMplusActivity.showContactInfo(this, cle);
				return true;
			case R.id.menuInvite:
				FlurryManager.logAction("invite-conf", "ChatFragmentActivity");
				Intent retIntent = new Intent(this, InviteUserActivity.class);
				// Passes the dialog key under the same "DIALOG_ID" name used in
				// onSaveInstanceState.
				retIntent.putExtra("DIALOG_ID", dialog.getDialogKey());
				startActivity(retIntent);
				return true;
			case R.id.menuParticipants:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.menuLeaveConference:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.menuDestroyRoom:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.menuContextHide:
				FlurryManager.logAction("hide-chat", "ChatFragmentActivity");
				ChatsFragment.doHideConference(dialog);
				closeActivity();
				return true;
			case R.id.chatMenuBlockContact:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.chatMenuUnblockContact:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.chatMenuStartOTR:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.chatMenuAuthenticateContact:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.chatMenuDeauthenticateContact:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.chatMenuFinishOTR:
				fchat.handleOptionsItemSelected(item);
				return true;
			case R.id.chatMenuCreateShortcut:
				fchat.handleOptionsItemSelected(item);
				return true;
			default:

			}
		}

		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// super is not called, so the fragment receives every activity result.
		fchat.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// SMP answer dialog
		if (id == 39)
		{
			((SMPAnswerDialog)dialog).setType(fchat.getSMPDialogType(), fchat.getSMPDialogQuestion());			
		}
		else
		{
			super.onPrepareDialog(id, dialog);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
		// The fragment gets the first chance to build the dialog; a null result falls back to the
		// activity's default.
		dialog = fchat.onCreateDialog(id);
		if (dialog == null)
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Back saves the draft under the dialog key and, for a one-to-one chat with no messages
		// and a blank draft, closes the dialog. Example: draft "  " with an empty adapter trims to
		// empty, so MessageManager closes it. Returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && fchat!=null) 
		{
			DialogContent dialog = fchat.getDialogContent();
			if (null != dialog)
			{
				// put message which we read from message box into message buffer
				EditText message_box = fchat.getMessageBox();
				Hashtable<String, String> messageBuffer = fchat.getMessageBuffer();
				if (message_box!=null && messageBuffer!=null && dialog.getDialogKey() != null)
				{
					Editable text = message_box.getText();
					if (text != null)
					{
						// Stored even when empty, overwriting any earlier draft for this dialog.
						messageBuffer.put(dialog.getDialogKey(), text.toString());
						ChatMessageAdapter messageAdapter = fchat.getMessageAdapter();
						if (!dialog.isConference()
								&& null != messageAdapter
								&& messageAdapter.isEmpty()
								&& StringUtils.isEmpty(text.toString().trim()))
						{
							MessageManager.getInstance().closeDialog(dialog);
						}
					}
				}
			}
			closeActivity();
			return true;
		}
		
		return super.onKeyDown(keyCode, msg);
	}
	
	/**
	 * Implements actions for close chat button 
	 * handles alerts and dialog actions
	 */	
	private void closeChat(DialogContent dialog)
	{	
		// Conferences on a continuous-conference transport or marked persistent are only hidden
		// and the screen is left; other conferences go to closeConference and this activity is not
		// left here.
		if (dialog.isConference())
		{
			// hide or prompt to close it
			if (TransportDescriptor.isServiceSupportContinousConference(dialog.getTransport()) || dialog.isPersistent())
			{
				ChatsFragment.doHideConference(dialog);
				closeActivity();
			}
			else
			{
				fchat.closeConference();
			}
		}
		else
		{
			fchat.onCloseChatFragment();
			closeActivity();
		}
	}
	
	/**
	 * Checks if MainActivity was started and closes activity or switches to that instance by one of two ways
	 */
	private void closeActivity()
	{
		// The fragment is told about the close before any navigation happens.
		fchat.handleActionUserClosedChat();
		MainActivity mainActivity = MainActivity.getInstance();
		
		// user closed chat so controller should return him one level up in activity hierarchy
		if (mainActivity == null) 
		{
			// since there is no instance of main activity we have to create it manually and open the matching tab
			Intent intent = new Intent(this, IMplusApp.getLaunchActivity());
			// A new task is needed to start the launch activity; this chat activity is not
			// finished in this branch.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Defaults to the chats tab and switches to the contacts tab when the chat was opened
			// from contacts.
			String activityToReturn = "chats_list";
			if (fchat.isCalledFromContacts())
			{
				activityToReturn = "contacts";
			}
			intent.putExtra("open_tab", activityToReturn);
			startActivity(intent);
		}
		else
		{
			// we already have some main activity instance so just close the current one
			finish();
		}
	}
	
	/**
	 * If ConnectionToGate is in progress show ConnectionToGate view and initialize animation 
	 */
	private void processConnectionToGate()
	{
		ConnectionToGateManager connectionToGateManager = IMplusApp.getConnectionToGateManager();
		// A null manager or no running animation leaves the screen unchanged.
		if (connectionToGateManager != null && connectionToGateManager.isAnimation())
		{
			connectionToGateManager.showConnectionTogateView(this);
			connectionToGateManager.startConnectionToGateProgress();
		}
	}
	
	/**
	 *  Method overridden to fix issue with HTC LinkifyDispatcherActivity.
	 */
	@Override
	public void startActivity(Intent intent) {
		try {
			// For that component name the explicit component is cleared so the system resolves the
			// intent from its action and data instead.
			if (null!=intent.getComponent() && ".HtcLinkifyDispatcherActivity".equals(intent.getComponent().getShortClassName())) {
				intent.setComponent(null);
			}
			
			super.startActivity(intent);
		}
		catch (ActivityNotFoundException exception) {
			// If nothing handles the intent it is retried through a chooser with no title; a
			// second ActivityNotFoundException is not caught.
			super.startActivity(Intent.createChooser(intent, null));
		}
	}
}
