package de.evrizo.im.net;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.Toast;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.authhelpers.ProxySocketHelper;
import de.evrizo.im.newvisual.AccountsFragment;
import de.evrizo.im.newvisual.BeepConfActivity;
import de.evrizo.im.newvisual.BeepInfoActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.TabletMainActivity;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

public class TransportManager {

	public static final Object DIALOG_SYNC_OBJECT = new Object();

	private Vector<NetListener> listeners = new Vector<NetListener>();

	private ProxySocketHelper proxyServerConnection = new ProxySocketHelper(this);
	private boolean mBeepAccountExist;

	private class GateListener implements PosterListener {

		private void processNextCommand(final String command) {
			try {
				ProtocolCommand parsedCmd = new ProtocolCommand(command);
				String cmdName = parsedCmd.getName();
				Logger.d("*cmd: " + parsedCmd);
				// Beep commands are skipped when the gate version is below the minimal Beep version
				if (IMplusApp.isBelowMinimalBeepVersion() && parsedCmd.hasParam("tr")
						&& parsedCmd.getTr() == 'B') {
					Logger.w("Get command from Gate with Beep transport for the version < 590");
				} else if ("Id".equals(cmdName)) {
					processId(parsedCmd);
				} else if ("Transp".equals(cmdName)) {
					processTransp(parsedCmd);
				} else if ("Auth".equals(cmdName)) {
					processAuth(parsedCmd);
				} else if ("Cle".equals(cmdName)) {
					processCle(parsedCmd);
				} else if ("St".equals(cmdName)) {
					processSt(parsedCmd);
				} else if ("Msg".equals(cmdName)) {
					processMsg(parsedCmd);
				} else if ("Rem".equals(cmdName)) {
					processRem(parsedCmd);
				} else if ("Err".equals(cmdName)) {
					processErr(parsedCmd);
				} else if ("Fail".equals(cmdName)) {
					processFail(parsedCmd);
				} else if ("AReq".equals(cmdName)) {
					processAuthRequest(parsedCmd);
				} else if ("Rdr".equals(cmdName)) {
					processRdr(parsedCmd);
				} else if ("UpdAvail".equals(cmdName)) {
					processUpdateAvailable(parsedCmd, false);
				} else if ("AvatarHash".equals(cmdName)) {
					processAvatarHash(parsedCmd);
				} else if ("AvatarReady".equals(cmdName)) {
					processAvatarReady(parsedCmd);
				} else if ("GoTo".equals(cmdName)) {
					processGoTo(parsedCmd);
				} else if ("Params".equals(cmdName)) {
					processParamsCommand(parsedCmd);
				} else if ("Feature".equals(cmdName)) {
					processFeatureCommand(parsedCmd);
				} else if ("SrvInfo".equals(cmdName)) {
					processSrvInfo(parsedCmd);
				} else if ("DlgSync".equals(cmdName)) {
					processDlgSync(parsedCmd);
				} else if ("Nop".equals(cmdName)) {
					// do nothing
				} else if ("Chat".equals(cmdName)) {
					processChat(parsedCmd);
				} else if ("Invite".equals(cmdName)) {
					processInvite(parsedCmd);
				} else if ("Join".equals(cmdName)) {
					processJoin(parsedCmd);
				} else if ("Bye".equals(cmdName)) {
					processBye(parsedCmd);
				} else if ("Typing".equals(cmdName)) {
					processTyping(parsedCmd);
				} else if ("CleHash".equals(cmdName)) {
					processCleHash(parsedCmd);
				} else if ("UserInfo".equals(cmdName)) {
					processUserInfo(parsedCmd);
				} else if ("RegAck".equals(cmdName)) {
					processBeepReg(parsedCmd);
				} else if ("MsgStatus".equals(cmdName)) {
					processMsgStatus(parsedCmd);
				} else if ("MsgAck".equals(cmdName)) {
					processMsgAck(parsedCmd);
				} else if ("UnregAck".equals(cmdName)) {
					processBeepUnreg(parsedCmd);
				} else if ("Alert".equals(cmdName)) {
					processAlert(parsedCmd);
				} else if ("ReqSyncCL".equals(cmdName)) {
					processReqSyncCL(parsedCmd);
				} else if ("Proxy".equals(cmdName)) {
					processProxy(parsedCmd);
				} else {
					Logger.e(" Unknown Command: " + command);
				}
			} catch (Exception ex) {
				Logger.e("Error parsing command: " + command, ex);
			}
		}

		private void processProxy(ProtocolCommand parsedCmd) {
			if (parsedCmd.hasParam("lgn") && parsedCmd.hasParam("tr")) {
				String lgn = parsedCmd.getLgn();
				char tr = parsedCmd.getTr();
				String id = parsedCmd.getStringParam("id");
				if (parsedCmd.hasParam("end") && parsedCmd.getEnd()) {
					proxyServerConnection.disconnect(id);
				} else {
					String proxyIp = parsedCmd.getStringParam("ip");
					String proxyPort = parsedCmd.getStringParam("port");
					String data = parsedCmd.getStringParam("data");
					proxyServerConnection.makeRequest(tr, lgn, proxyIp, proxyPort, id, data);
				}
			}
		}

		private void processAlert(ProtocolCommand parsedCmd) {

			final String event = parsedCmd.getStringParam("event");
			final String lgn = parsedCmd.getLgn();
			final char tr = parsedCmd.getTr();

			if (event != null && event.equals("userOnline")) {
				final String id = parsedCmd.getId();
				IMplusApp.mHandler.post(new Runnable() {

					@Override
					public void run() {
						ContactListElement existingCle = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(tr, id, lgn));
						if (existingCle != null) {
							Drawable icon = AvatarManager.getAvatarForContact(existingCle);

							Notification sbnotif;
							if (SettingsManager.isOnlineNotificationsStatusBarEnabled()) {
								Intent showMainContentIntent = new Intent(IMplusApp.getInstance(), IMplusApp.isTabletUI() ? TabletMainActivity.class : PhoneMainActivity.class);
								if (!IMplusApp.isTabletUI()) {
									showMainContentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								} else {
									showMainContentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								}
								showMainContentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								String tickerText = IMplusApp.getInstance().getResources().getString(R.string.contact_is_online, existingCle.getName());
								PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(), showMainContentIntent, 0);

								Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
								builder.setSmallIcon(de.evrizo.implusfull.R.drawable.status_bar_new_msg);
								builder.setTicker(tickerText);
								builder.setWhen(System.currentTimeMillis());
								builder.setContentIntent(contentIntent);
								String notifTitle = getDescriptor(tr, lgn).getTransportDescriptorName();
								builder.setContentTitle(notifTitle);
								builder.setContentText(tickerText);
								sbnotif = builder.build();
							} else { // just to cancel previous
								sbnotif = new Notification();
							}
							Informer.setOnlineNotificationProperties(sbnotif);
							Informer.notify(4384, sbnotif);

							if (SettingsManager.getBooleanProperty("onlinenotificationstoast")) {
								Toast t = Informer.buildIMPLUSToastNotif(existingCle.getName(), IMplusApp.getInstance().getResources().getString(R.string.st_online), icon);
								t.show();
							}

						}
					}
				});

			} else if (event != null && event.equals("pushMail")) {
				Intent i = new Intent(Intent.ACTION_MAIN, null);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(IMplusApp.getInstance().getPackageName(), IMplusApp.isTabletUI() ? TabletMainActivity.class.getName() : PhoneMainActivity.class.getName());
				i.setComponent(cn);

				String from = null;
				String fromName = null;
				if (parsedCmd.getExtOpts() != null) {
					Hashtable<String, String> extOpts = parseExtOpts(parsedCmd.getExtOpts());
					if (StringUtils.isNotEmpty(extOpts.get("from"))) {
						from = Utils.decode(extOpts.get("from"));
					} else {
						from = null;
					}
					if (StringUtils.isNotEmpty(extOpts.get("fromName"))) {
						fromName = URLDecoder.decode(extOpts.get("fromName"));
					} else {
						fromName = null;
					}
				}
				String recipientName = lgn;
				if (hasAccount(tr, lgn)) {
					TransportDescriptor trD = getDescriptor(tr, lgn);
					if (trD != null && StringUtils.isNotEmpty(trD.getScreen())) {
						recipientName = trD.getScreen();
					}
				}

				PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(), i, 0);
				Resources resources = IMplusApp.getInstance().getResources();
				String tickerText = resources.getString(R.string.email_notifications_new_email, recipientName == null ? "" : recipientName);
				String topic;
				if (parsedCmd.hasParam("msg")) {
					topic = parsedCmd.getStringParam("msg");
				} else {
					topic = "";
				}

				Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
				builder.setSmallIcon(de.evrizo.implusfull.R.drawable.status_bar_new_msg);
				builder.setTicker(tickerText);
				builder.setWhen(System.currentTimeMillis());
				builder.setContentIntent(contentIntent);
				builder.setContentTitle(tickerText);
				if (from != null) {
					topic = IMplusApp.getInstance().getResources().getString(R.string.email_notifications_from_and_topic, (fromName == null) ? from : fromName, topic);
				}
				builder.setContentText(topic);

				Notification sbnotif = builder.build();
				Informer.setSystemNotificationProperties(sbnotif);
				Informer.notify(4388, sbnotif);
			}
		}

		private void processReqSyncCL(ProtocolCommand parsedCmd) {
			Logger.d("ReqSyncCL->" + parsedCmd.toString());
			String lgn = parsedCmd.getLgn();
			sendBeepContactList(lgn, false, "processReqSyncCL");
		}

		private void processMsgAck(ProtocolCommand parsedCmd) {
			Logger.d("MsgAck->" + parsedCmd.toString());
			String msgId = parsedCmd.getMsgId();

			if (!parsedCmd.hasParam("lgn") || !parsedCmd.hasParam("tr")) {
				OutputMessagesBuffer.processMessageState(msgId, 3);
			} else {
				String lgn = parsedCmd.getLgn();
				char tr = parsedCmd.getTr();
				String dialogId =  OutputMessagesBuffer.getDialogId(msgId);
				int msgStatus = 3;
				if(parsedCmd.hasParam("st")) {
					msgStatus = Message.messageStatusFromString(parsedCmd.getMsgSt());
					if(StringUtils.isNotEmpty(dialogId)) {
						OutputMessagesBuffer.processMessageState(msgId, 3);
					}else{
						//can still be in dialog buffer
						dialogId = DialogManager.getDialogId(tr, lgn, msgId);
						if (StringUtils.isEmpty(dialogId)) {
							//can be already in database
							dialogId = MessageManager.getDialogId(tr, lgn, msgId);
							if (StringUtils.isEmpty(dialogId)) {
								Logger.d("MsgAck - message with id " + msgId + " not found");
								return;
							}
						}
					}
				}else{
					OutputMessagesBuffer.processMessageState(msgId, 3);
				}
				if (StringUtils.isEmpty(dialogId)) {
					Logger.d("Can't find dialogID for msgAck, so will direct update msg in DB, " +
							"msgID: " + msgId + ", msgStatus: " + msgStatus);
					MessageManager.getInstance().setMessageStatus(tr, lgn, msgStatus, msgId);
				} else {
					String dialogKey = DialogContent.generateDialogKey(tr, lgn, dialogId);
					for (int i = 0; i < listeners.size(); i++) {
						(listeners.elementAt(i)).messageStatusReceived(msgId, dialogKey, msgStatus);
					}
				}
			}
		}

		private void processMsgStatus(ProtocolCommand parsedCmd) {
			Logger.d(parsedCmd.toString());
		}

		private void processBeepUnreg(ProtocolCommand parsedCmd) {
			char tr = parsedCmd.getTr();
			String login = parsedCmd.getLgn();
			unregackBeepAccount(tr, login);

			if (BeepConfActivity.isDisplayed()) {
				BeepConfActivity.getLastVisualInstance().unregisterBeepAccount();
			} else if (BeepInfoActivity.isDisplayed()) {
				BeepInfoActivity.getLastVisualInstance().unregisterBeepAccount();
			}
			AccountsFragment accountsFragment = AccountsFragment.getInstance();
			if (accountsFragment != null) {
				accountsFragment.invalidateBeepAccountInfo();
			}
			mBeepAccountExist = false;
		}

		private void processBeepReg(ProtocolCommand parsedCmd) {
			String extOpt = Utils.decode(parsedCmd.getExtOpts());
			Hashtable<String, String> ret = parseExtOpts(extOpt);
			String realLogin = ret.get("realLogin");
			if (BeepConfActivity.getLastVisualInstance() != null) {
				BeepConfActivity.getLastVisualInstance().setRealLogin(Utils.decode(realLogin), ret.containsKey("activated"));
			}
			DeviceContactsManager.getInstance().register();
		}

		private void processCleHash(ProtocolCommand parsedCmd) {
			String newCleHash = parsedCmd.getStringParam("clehash");
			char tr = parsedCmd.getTr();
			String lgn = parsedCmd.getLgn();
			TransportDescriptor td = getDescriptor(tr, lgn);
			String curCleHash = null;
			if (td != null) {
				curCleHash = td.getCleHash();
			}
			if (newCleHash != null && !newCleHash.equals(curCleHash) && StringUtils.isNotEmpty(newCleHash)) {
				if (td != null) {
					td.setCleHash(newCleHash);
				}
				for (int i = 0; i < listeners.size(); i++) {
					(listeners.elementAt(i)).cleHashReceived(td);
				}
			}
		}

		private void processTyping(ProtocolCommand parsedCmd) {
			char trID = parsedCmd.getTr();
			String id = parsedCmd.getId();
			String login = parsedCmd.getLgn();
			String dlgID = null;
			boolean isFinished = false;
			try {
				dlgID = parsedCmd.getDlgID();
			} catch (IllegalArgumentException e) {/**/}
			try {
				isFinished = parsedCmd.getStop();
			} catch (IllegalArgumentException e) {/**/}
			// propagate typing to the dialog
			String userCleKey = ContactListElement.getCLEKey(trID, id, login);
			String dialogKey = dlgID != null ? DialogContent.generateDialogKey(trID, login, dlgID) : null;
			DialogContent dlg = DialogManager.getDialog(userCleKey, dialogKey);
			if (dlg != null) {
				if (isFinished) {
					dlg.userStopTyping(userCleKey);
				} else {
					dlg.userStartTyping(userCleKey);
				}
			}
			if (isFinished) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).typingFinished(trID, login, id, dlgID);
				}
			} else {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).typingStarted(trID, login, id, dlgID);
				}
			}
		}

		private void processJoin(ProtocolCommand parsedCmd) {
			try {
				char trID = parsedCmd.getTr();
				if (parsedCmd.hasParam("dlgid") && TransportDescriptor.isServiceSupportConference(trID)) {
					String id = parsedCmd.getId();
					String login = parsedCmd.getLgn();
					String nick = parsedCmd.getNick();
					if (StringUtils.equalsIgnoreCase(id, login)) {
						// skip events about the own account
						return;
					}
					String key = ContactListElement.getCLEKey(trID, id, login);
					ContactListElement cle = IMplusApp.getContactList().getElement(key);
					if (cle == null) {
						cle = new ContactListElement(trID, id, login, true);
						cle.setStatus((byte) 6, true);
						cle.setName(nick);
						cle.setFromCL(false);
						IMplusApp.getContactList().addElement(cle, true);
					}

					String dlgid = parsedCmd.getDlgID();
					String dialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), parsedCmd.getDlgID());
					DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
					boolean wasBefore = true;
					if (dialog != null) {
						wasBefore = dialog.hasUser(cle);
						dialog.addUser(cle.getKey());
						dialog.setConference(true);
						cle.addDialogToList(dialog.getDialogID(), dialog);
					} else {
						DialogManager.createDialog(cle, dlgid, true);
					}
					long time = parsedCmd.getTime();
					long eventTime = (time == 0L) ? System.currentTimeMillis() : time - Utils.getGateDiff();

					for (int i = 0; i < listeners.size(); i++) {
						(listeners.elementAt(i)).elementJoined(cle, dialogKey, wasBefore, eventTime);
					}
				}
			} catch (Exception e) {
				Logger.e("TransportManager Process Join error: ", e);
			}
		}

		private void processBye(ProtocolCommand parsedCmd) throws Exception {
			try {
				char trID = parsedCmd.getTr();
				String id = parsedCmd.getId();
				if (parsedCmd.hasParam("dlgid") && TransportDescriptor.isServiceSupportConference(trID)) {
					String login = parsedCmd.getLgn();
					boolean kikedFromConf = login.equals(id);
					ContactListElement cle = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(trID, id, login));
					String dialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), parsedCmd.getDlgID());
					DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
					if (cle != null && !kikedFromConf && dialog != null) {
						dialog.userLeftConversation(cle);
					} else if (kikedFromConf && dialog != null) {
						dialog.setContinuable(false);
					}
					long time = parsedCmd.getTime();
					long eventTime = (time == 0L) ? System.currentTimeMillis() : time - Utils.getGateDiff();
					for (int i = 0; i < listeners.size(); i++) {
						(listeners.elementAt(i)).elementLeft(cle, dialogKey, kikedFromConf, eventTime);
					}
				}
			} catch (Exception e) {
				Logger.e("Process Bye error: ", e);
			}
		}

		private void processSrvInfo(final ProtocolCommand parsedCmd) {
			String timeUTC = parsedCmd.getTimeUTC();
			Utils.setGateTime(timeUTC);
		}

		private void processDlgSync(final ProtocolCommand parsedCmd) {
			synchronized (DIALOG_SYNC_OBJECT) {
				String extOpt = Utils.decode(parsedCmd.getExtOpts());
				Hashtable<String, String> ret = parseExtOpts(extOpt);
				String clientDlgId = ret.get("clientDlgId");
				String gateDlgId = ret.get("gateDlgId");

				Hashtable<String, DialogContent> dlgs = DialogManager.getDialogs();
				String oldDialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), clientDlgId);
				mapDlgIdsByOldKey(dlgs, oldDialogKey, clientDlgId, gateDlgId);

				for (Enumeration<DialogContent> values = dlgs.elements(); values.hasMoreElements(); ) {
					DialogContent dialog = values.nextElement();
					Vector<String> users = dialog.getUsers();
					int len = users.size();
					for (int i = 0; i < len; i++) {
						if (IMplusApp.getContactList().containsKey(users.get(i))) mapDlgIds(((ContactListElement) IMplusApp.getContactList().get(users.get(i))).getDialogs(), clientDlgId, gateDlgId);
					}
				}
			}
		}

	}

}
