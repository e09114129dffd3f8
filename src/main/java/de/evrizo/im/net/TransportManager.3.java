package de.evrizo.im.net;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.OutputMessage;
import de.evrizo.im.net.authhelpers.FacebookLongLiveTokenHelper;
import de.evrizo.im.net.authhelpers.MSNAuthorizationHelper;
import de.evrizo.im.net.authhelpers.YahooAuthorizationHelper;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.inappbilling.LicenseManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

public class TransportManager {
	
	private Vector<NetListener> listeners = new Vector<NetListener>();		// Слушатели
	private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>(); // Хранилище статусов
	
	// коллекция дескрипторов транспортов
	private final Hashtable<String, TransportDescriptor> transports = new Hashtable<String, TransportDescriptor>();
	
	// ссылка на класс, работающий с сетью, по умолчанию null
	private Poster poster = null;
	
	// флаг, показывающий был ли данный клиент перенаправлен с другого сервера
	private boolean redirectedRequest = false;
	
	// Текущий глобальный статус
	private byte currentGlobalStatus = 1;
	// Текущий глобальный психо статус
	private String currentGlobalStatusPsm;
	
	private YahooAuthorizationHelper yahooAuthorizationHelper = new YahooAuthorizationHelper(this);
	private MSNAuthorizationHelper msnAuthorizationHelper = new MSNAuthorizationHelper(this);
	private FacebookLongLiveTokenHelper facebookTokenHepler = new FacebookLongLiveTokenHelper(this);
	
	/**
	 * Отправка команды изменения статуса на сервер
	 * 
	 * @param trID
	 *            Транспорт
	 * @param lgn
	 *            Логин
	 * @param status
	 *            Статус
	 * @param psm
	 *            Психо статус
	 */
	private void sendChangeStatusCommand(char trID, String lgn, byte status, String psm) {
		// Формируем команду
		StringBuilder buf = new StringBuilder(100);

		// Optional parts are left out rather than sent empty. For example, trID 'B', an empty
		// login and a null psm give just "ChS tr(B)". An empty but non-null psm is still sent as
		// "psm()".
		buf.append("ChS tr(").append(trID).append(")");
		if (StringUtils.isNotEmpty(lgn)) {
			buf.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")");
		}
		if (trID != 'B') { // для транспорта 'B' статус не передаётся
			buf.append(" st(").append(ContactListElement.getProtocolStatus(status)).append(")");
		}
		if (psm != null) {
			buf.append(" psm(").append(ProtocolCommand.escape(psm)).append(")");
		}

		sendSafeRequest(buf.toString());
	}	
	
	/**
	 * Метод выполняющий отключение всех транспортов с аккаунтов из соответствующей кнопки в UI.
	 */
	public void disconnectAllFromUI() {
		disconnectAll(false, false, true);
	}

	/**
	 * Метод выполняющий отключение всех транспортов.
	 * 
	 * @param willReconnectTransports - true если нужно отключаться и подключаться заново, false если просто отключится.
	 */
	public void disconnectAll(boolean willReconnectTransports) {
		disconnectAll(willReconnectTransports, false, false);
	}

	/**
	 * Метод выполняющий отключение в соответствии со всеми параметрами.
	 * 
	 * @param willReconnectTransports - true если нужно отключаться и подключаться заново, false если просто отключится.
	 * @param isDisconnetedFromGate - true если отключение происходит из-за отключение клиента с гейта.
	 * @param isDisconnectFromUI - true если отключение происходит из-за того что пользователь нажал 'Disconnect All'.
	 */
	public void disconnectAll(boolean willReconnectTransports, boolean isDisconnetedFromGate, boolean isDisconnectFromUI) {
		Logger.d("disconnectAll; reconnect: " + willReconnectTransports + ", isDisconnetedFromGate: " + isDisconnetedFromGate + ", isDisconnectFromUI: " + isDisconnectFromUI);

		try {
			Enumeration<TransportDescriptor> transportEnum = transports.elements(); // берем все транспорты

			// Full disconnect: descriptors other than 'B' in a non-zero state are told status 6
			// (unless the gate already dropped us), have their user info cleared, go to state 0
			// and have their push flag reset, and every listener gets transportDisconnected.
			if (!willReconnectTransports) { // если нужно отключить совсем, то используем эту ветку
				while (transportEnum.hasMoreElements()) {
					TransportDescriptor trDescriptor = transportEnum.nextElement();
					if (trDescriptor != null && !trDescriptor.isDisable()) {
						String login = trDescriptor.getLogin();
						char tr = trDescriptor.getTrID();
						if (trDescriptor.getState() != 0 && tr != 'B') {
							if (!isDisconnetedFromGate) {
								sendChangeStatusCommand(tr, login, (byte) 6, null);
							}
							clearUserInfo(tr, login);
							setTransportDescriptorState(trDescriptor, (byte) 0);
							trDescriptor.storeIsInPush(false, null, false);

							for (int i = 0; i < listeners.size(); i++) {
								listeners.elementAt(i).transportDisconnected(tr, login);
							}
						} else {
							// Only a UI-triggered disconnect resets the push flag for descriptors
							// already in state 0 or for 'B'; the third argument differs from the
							// disconnected-transport path.
							if (isDisconnectFromUI) {
								trDescriptor.storeIsInPush(false, null, true);
							}
						}
					}
				}
			} else {
				// Connected descriptors other than 'B' are moved to state 2 instead of 0, because
				// loginToTransports only logs in descriptors that are in state 2 and not disabled,
				// so relogon can bring them back.
				while (transportEnum.hasMoreElements()) { // переключаем подключенные транспорты в промежуточное состояние
					TransportDescriptor trDescriptor = transportEnum.nextElement();
					if (trDescriptor != null
							&& trDescriptor.getState() == 1
							&& trDescriptor.getTrID() != 'B') {
						setTransportDescriptorState(trDescriptor, (byte) 2);
					}
				}
			}

			// Runs in both branches, so after any disconnect getCurrentStatus returns 6 for every
			// account except 'B'.
			currentStatuses.clear(); // очищаем состояния

			if (IMplusApp.getContactList().size() > 0) { // если контакты еще не импортированы в список, не выполняем.
				IMplusApp.getContactList().setAllVisible(false); // на UI убираем все элементы
				// Remove all dialogs except unread ones.
				DialogManager.removeAllDialogsExceptUnreadByDisconnectAll();
			}

			Boolean shouldStop = true; // флаг того, нужно ли останавливать весь транспорт

			if (!isDisconnetedFromGate) {
				transportEnum = transports.elements(); // берем все транспорты опять
				while (transportEnum.hasMoreElements()) {
					TransportDescriptor trDescriptor = transportEnum.nextElement();
					if (trDescriptor != null) { // если транспорт 'B' подключен, транспорт не останавливаем
						if (trDescriptor.getState() == 1
								&& trDescriptor.getTrID() == 'B') {
							shouldStop = false;
						}
					}
				}
			}

			// The stop is skipped while a 'B' descriptor is in state 1, unless the gate
			// disconnected us. A gate disconnect stops at once on this thread; otherwise a new
			// thread waits 50 ms and then stops while holding the lock of
			// IMplusApp.getTransport().
			if (shouldStop) {
				if (isDisconnetedFromGate) {
					stopTransport(false);
				} else {
					new Thread("disconnect-all") {
						public void run() {
							try {
								sleep(50);
							} catch (InterruptedException e) {
							}
							synchronized (IMplusApp.getTransport()) {
								stopTransport(true);
							}
						}
					}.start();
				}
			}
		} catch (Exception ioe) {
			Logger.w("disconnectAll Err-41. ", ioe);
		}
	}	
	
	public boolean isConnected(char trID, String login) {
		TransportDescriptor trDesc = getDescriptor(trID, login);
		return trDesc != null && trDesc.getState() == 1;
	}

	/**
	 * Is disabled account. Not active
	 * 
	 * @param trID protocol id
	 * @param login login account
	 */
	public boolean isDisabled(char trID, String login) {
		TransportDescriptor trDesc = getDescriptor(trID, login);
		return trDesc != null && trDesc.isDisable();
	}

	/**
	 * проверяет, что хотя бы одно соединение данного транспорта открыто
	 * @param trID
	 * @return
	 */
	public boolean isConnected(char trID) {
		
		for (Enumeration<TransportDescriptor> transportsList = IMplusApp.getTransport().getDescriptors().elements(); transportsList.hasMoreElements();) {
			TransportDescriptor tr_desc = transportsList.nextElement();
			if (tr_desc != null
					&& tr_desc.getTrID() == trID
					&& tr_desc.isConnected()) {
				return true;
			}
		}
		return false;
	}

	public void requestAvatar(char tr, String id, String lgn) {
		sendSafeRequest("AvatarReq tr(" + tr + ") id(" + ProtocolCommand.escape(id) + ") lgn(" + ProtocolCommand.escape(lgn) + ")");
	}

	/**
	 * Проверяет, идет ли подключение данного аккаунта
	 * 
	 * @param trID
	 *            ID транспорта
	 * @param login
	 *            Логин пользователя в даном транспорте
	 * @return true если соединяем и false в остальных случаях
	 */
	public boolean isConnecting(char trID, String login) {
		TransportDescriptor trDesc = getDescriptor(trID, login);
		return trDesc != null && trDesc.getState() == 2;
	}

	public boolean hasConnectedTransports() {
		boolean result = false;

		Enumeration<TransportDescriptor> trList = transports.elements();

		// The poster is read once into a local, so the null check and the isSessionEstablished
		// call use the same object. Without an established session the result is false whatever
		// the descriptor states are.
		final Poster posterLinkCopy = poster;
		final boolean sessionEstablished = posterLinkCopy != null && posterLinkCopy.isSessionEstablished();

		if (sessionEstablished) {
			while (trList.hasMoreElements()) {
				TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

				if (tr_desc != null && tr_desc.getState() == 1) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public boolean hasAnyTransportsWithAutoconnect() {
		Enumeration<TransportDescriptor> trList = transports.elements();

		while (trList.hasMoreElements()) {
			TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

			if (tr_desc != null && tr_desc.getBool("autoconn") && !tr_desc.isDisable()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasDisconnectedTransports() {
		Enumeration<TransportDescriptor> trList = transports.elements();

		while (trList.hasMoreElements()) {
			TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

			// Descriptors in state 2 count as disconnected here, but alltransportsDisconnected
			// counts them as not disconnected.
			if (tr_desc != null && !tr_desc.isDisable() && tr_desc.getState() != 1) {
				return true;
			}
		}

		return false;
	}

	public boolean hasConnectedOrInProgress() {
		Enumeration<TransportDescriptor> trList = transports.elements();

		while (trList.hasMoreElements()) {
			TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

			if (tr_desc != null
					&& (tr_desc.getState() == 1 || tr_desc.getState() == 2)) {
				return true;
			}
		}

		return false;
	}

	public boolean alltransportsDisconnected() {
		Enumeration<TransportDescriptor> trList = transports.elements();

		while (trList.hasMoreElements()) {
			TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

			if (tr_desc != null && tr_desc.getState() != 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * True only when exactly one descriptor is in state 1 or 2 and it is 'B'. The first such
	 * descriptor that is not 'B' ends the loop with false.
	 */
	public boolean isOnlyBeepConnected() {
		Enumeration<TransportDescriptor> trList = transports.elements();

		int i = 0;
		boolean result = false;
		while (trList.hasMoreElements()) {
			TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

			if (tr_desc != null && (tr_desc.getState() == 1 || tr_desc.getState() == 2)) {
				i++;
				if (tr_desc.getTrID() == 'B') {
					result = true;
				} else {
					result = false;
					break;
				}
			}
		}

		if ((i != 1) || !result) {
			return false;
		}

		return true;
	}

	/**
	 * Возвращает текущий статус аккаунта
	 * 
	 * @param trType
	 *            Транспорт
	 * @param login
	 *            Логин
	 * @return Возвращает текущий статус аккаунта
	 */
	public byte getCurrentStatus(char trType, String login) {
		// 'B' is always reported as status 1. Any other account with no stored status is reported
		// as 6.
		if (trType == 'B') {
			return 1;
		}
		Byte value = currentStatuses.get(getAccountKey(trType, login));

		return value == null ? (byte) 6 : value.byteValue();
	}

	/**
	 * Установка статуса логина на транспорте
	 * 
	 * @param trType
	 *            Транспорт
	 * @param login
	 *            Логин
	 * @param newStatus
	 *            Статус
	 * @param psm
	 *            Психо статус
	 */
	public void setCurrentStatus(char trType, String login, byte newStatus, String psm) {
		// Send status change command
		// при статусе 5 отправляется последний сохраненный глобальный psm
		sendChangeStatusCommand(trType, login, newStatus,
				newStatus == 5 ? SettingsManager.getLastGlobalPsm("On Android with IM+") : psm);
	}

	public void setCurrentTopicForSkype(char trType, String login, String dialogId, String topic) {
		if (trType == 'K') {
			StringBuilder buf = new StringBuilder(100);
			buf.append("Chat tr(").append(trType).append(")");
			buf.append(" lgn(").append(ProtocolCommand.escape(login)).append(")");
			buf.append(" dlgid(").append(ProtocolCommand.escape(dialogId)).append(")");
			buf.append(" action(").append("setTopic").append(")");
			// A null or empty topic is still sent, as "topic()".
			buf.append(" topic(");
			if (StringUtils.isNotEmpty(topic)) {
				buf.append(ProtocolCommand.escape(topic));
			}
			buf.append(")");
			sendSafeRequest(buf.toString());
		}
	}

	private int cleDBCount(char trType, String login) {
		return ContactListStore.getInstance().cleDBCount(trType, login);
	}

	/**
	 * Returns false when there is no descriptor or the DB returns null. An empty list still counts
	 * as loaded.
	 */
	private boolean loadContactListElementsFromDB(char trType, String login) {
		boolean result = false;
		TransportDescriptor tr_descr = getDescriptor(trType, login);
		if (tr_descr != null) {
			ArrayList<ContactListElement> elements = ContactListStore.getInstance().getContactListElementsFromDB(trType, login);
			if (elements != null) {
				final String transportName = TransportManager.getTransportName(trType);
				long time = System.currentTimeMillis();
				Logger.i("Loaded CLE list from DB; transport = " + transportName + "; login = " + login + "; contactCount = " + elements.size() + "; time = "
						+ (System.currentTimeMillis() - time) + " ms");
				AvatarManager.getInstance().fillAvatarPaths(elements, trType);

				String avatar_path = (String) AvatarPathHelper.getAvatarPath(tr_descr.getLogin(), tr_descr.getTrID()).first;
				tr_descr.setAvatarPathAndCacheAvatar(avatar_path);

				MessageManager.getInstance().fillIsBlocked(elements);
				IMplusApp.getContactList().importContacts(trType, login, elements);
				Logger.i("All Contacts imported to contact list; transport = " + transportName + "; login = " + login + "; time = "
						+ (System.currentTimeMillis() - time) + " ms");
				result = true;
			}
		}
		return result;
	}

	/**
	 * Status 6 is ignored completely: nothing is stored, sent or reported to listeners.
	 */
	public void setGlobalStatus(byte newStatus, String psm, boolean doDispatch) {
		// статус 6 глобально не устанавливается
		if (newStatus != 6) {
			// Запоминаем старый статус и психо статус
			SettingsManager.setPrevGlobalPsm(currentGlobalStatusPsm);
			// The previous status and psm are saved before they are overwritten, so they keep the
			// values from before this call.
			SettingsManager.setPrevGlobalStatus(currentGlobalStatus);

			currentGlobalStatus = newStatus;
			currentGlobalStatusPsm = psm;

			SettingsManager.setLastGlobalStatus(currentGlobalStatus);
			// Нельзя запоминать сообщение если статус Invisible
			if (currentGlobalStatus != 5) {
				SettingsManager.setLastGlobalPsm(currentGlobalStatusPsm);
			}

			if (doDispatch) {
				Enumeration<TransportDescriptor> elements = transports.elements();

				while (elements.hasMoreElements()) {
					TransportDescriptor tr_desc = (TransportDescriptor) elements.nextElement();
					if (tr_desc != null && tr_desc.getState() == 1) {
						// Only descriptors in state 1 get the new status. If a descriptor cannot
						// show status 5 or 3, it is sent status 1 with the same psm.
						if ((currentGlobalStatus == 5 && !tr_desc.isSupportInvisibleStatus())
								|| (currentGlobalStatus == 3 && !tr_desc.isSupportDNDStatus())) {
							// If status not support by this transport set ONLINE
							setCurrentStatus(tr_desc.getTrID(), tr_desc.getLogin(), (byte) 1, psm);
						} else {
							// Send status change command to transport
							setCurrentStatus(tr_desc.getTrID(), tr_desc.getLogin(), currentGlobalStatus, psm);
						}
					}
				}
			}

			// Оповещаем слушателей об изменении глобального статуса и psm
			for (@SuppressWarnings("unchecked")
			final Iterator<NetListener> it = ((Vector<NetListener>) listeners.clone()).iterator(); it.hasNext();) {
				NetListener listener = it.next();

				listener.globalStatusChanged(newStatus, psm);
			}
			Logger.i("Set global status: " + ContactListElement.status2str(currentGlobalStatus) + "(" + ContactListElement.getProtocolStatus(currentGlobalStatus) + ")"
					+ " psm: "
					+ (currentGlobalStatus != 7 ? currentGlobalStatusPsm : IMplusApp.getInstance().getString(R.string.st_iamhere))
					+ " doDispatch : " + doDispatch);
		}
	}

	public byte getGlobalStatus() {
		return currentGlobalStatus;
	}

	public String getGlobalStatusPsm() {
		return currentGlobalStatusPsm;
	}

	/**
	 * Возвращает глобальный психо статус, обрезанный до заданного количества символов
	 * 
	 * @param limit
	 *            максимальное количество символов; значения не больше 1 отключают обрезку
	 * @return возвращает строку либо с постфиксом "..." , либо целую
	 */
	public String getGlobalStatusPsm(int limit) {
		String gloStat = getGlobalStatusPsm();

		// Example: psm "abcdefgh" with limit 5 gives "abcde...", so the result can be three
		// characters longer than limit. A limit of 1 or less, such as the -1 that
		// loginToTransports passes, returns the whole psm.
		if (limit > 1 && gloStat != null && gloStat.length() > limit) {
			gloStat = gloStat.substring(0, limit) + "...";
		}

		return gloStat;
	}

	/**
	 * Функция отправки подтверждения получения сообщения
	 * 
	 * @param tr
	 *            Номер транспорта
	 * @param lgn
	 *            Логин
	 * @param msgId
	 *            Идентификатор сообщения
	 */
	public void sendMsgAck(char tr, String lgn, String msgId) {
		sendSafeRequest("MsgAck tr(" + tr + ") lgn(" + lgn + ") msgId(" + msgId + ")");
	}

	/**
	 * Функция отправки сообщения
	 * 
	 * @param user
	 *            Описание пользователя
	 * @param message
	 *            Текст
	 * @param dialogID
	 *            Идентификатор диалога
	 * @param msgId
	 *            Идентификатор сообщения
	 */
	public void sendMessage(ContactListElement user, String message, String dialogID, String msgId) {
		if (user != null) {
			char tr = user.getTransport();
			StringBuilder command = new StringBuilder("Msg tr(").append(tr).append(") id(").append(ProtocolCommand.escape(user.getID())).append(") text(");

			command.append(ProtocolCommand.escape(message)).append(") lgn(").append(ProtocolCommand.escape(user.getLgn())).append(") msgId(").append(msgId).append(")");

			// Добавляем сообщение в буфер
			OutputMessagesBuffer.addMessageToBuffer(user, message, dialogID, msgId);

			// Transports other than 'A' and 'I' keep sendDlgID true. For 'A' and 'I' the dialog id
			// is added only when the dialog is found and is a conference. In every case dlgid also
			// needs conference support and a non-empty dialogID.
			boolean sendDlgID = true;
			// для транспортов 'A' и 'I' ID диалога посылается только для конференций
			String dialogKey = DialogContent.generateDialogKey(tr, user.getLgn(), dialogID);
			if (dialogKey != null && !dialogKey.equals("") && (tr == 'A' || tr == 'I')) {
				DialogContent dlgContent = DialogManager.getDialogByKey(dialogKey);
				if (dlgContent != null && dlgContent.isConference()) {
					sendDlgID = true;
				} else {
					sendDlgID = false;
				}
			}

			if (TransportDescriptor.isServiceSupportConference(tr) && sendDlgID && StringUtils.isNotEmpty(dialogID)) {
				command.append(" dlgid(").append(ProtocolCommand.escape(dialogID)).append(")");
			}

			sendSafeRequest(command.toString());
		}
	}

	/**
	 * Функция отправки всех сообщений находящихся в буфере по определенному логину и транспорту
	 * 
	 * @param trID
	 *            Идентификатор транспорта
	 * @param login
	 *            Логин
	 */
	public void sendBuffer(char trID, String login) {
		List<OutputMessage> messages = OutputMessagesBuffer.getMessageForSend(trID, login);
		for (OutputMessage msg : messages) {
			sendMessage(msg.getUser(), msg.getMessage(), msg.getDialogID(), msg.getMsgID());
			// Yields between messages so that other threads can run during a long buffer flush.
			Thread.yield();
		}
	}

	/**
	 * Отправляет команду через poster; ошибки только логируются.
	 * 
	 * @param cmd - команда протокола
	 */
	public final void sendSafeRequest(final String cmd) {
		// A missing poster or a failed send is only logged. Callers cannot tell whether the
		// command left the device.
		try {
			if (poster != null) {				
				poster.sendRequest(cmd);
			} else {
				Logger.e("poster is null or not in session state! Probably we are not connected to gate, can't send cmd: " + cmd);
			}
		} catch (Exception ioe) {
			Logger.d("error in sendSafeRequest()", ioe);
		}
	}

	public final void sendSafeCompressedRequest(final String cmd) {
		try {
			if (poster != null) {
				poster.sendCompressedRequest(cmd);
			} else {
				Logger.e("poster is null or not in session state! Probably we are not connected to gate, can't send cmd: " + cmd);
			}
		} catch (Exception ioe) {
			Logger.d("error in sendSafeCompressedRequest()", ioe);
		}
	}

	/*
	 * Переподключение
	 */
	public void relogon() {
		Logger.d("relogon()");
		// The order matters: disconnectAll(true) first moves connected descriptors to state 2, and
		// then the auto-connect starts.
		disconnectAll(true);
		startAutoConnect(false);
	}

	/*
	 * Запуск сессии работы с гейтом
	 */
	public void startGateSession() {

		if (poster == null) {
			updateConnection();
		}

		Logger.d("Start Gate Session");

		final String instID = SettingsManager.getInstID();
		final String licence = SettingsManager.getLicence();

		final int connectViaFlags = SettingsManager.getIntProperty("CONNECT_VIA", 0);
		// Any non-zero CONNECT_VIA value sets the flag, and nothing in this class clears it again.
		// It is sent as rdr() in every later Id command.
		if (connectViaFlags != 0) {
			redirectedRequest = true;
		}

		// Отсылаем регистрационный реквест если Instantion ID не задан
		if (instID == null || instID.equals("")) {
			sendRegisterRequest();
		} else if (SettingsManager.isLicenced() || licence == null || licence.equals("")) {
			// Делаем логон на сервер
			logonToServer();
			// проверяем лицензию
			LicenseManager.checkLicenseIfNeeded();
		} else {
			// Отсылаем запрос обновления регистрации если InstantionID задан, есть лицензия, но пользователь не лицензирован
			sendUpdateRegisterRequest();
		}

		IMplusApp.getConnectionToGateManager().startConnectionToGateProgress();
	}

	/**
	 * Logon on poster
	 */
	public void logonToServer() {
		sendSafeRequest(generateIDGateCmd().getText());
	}

	public Request generateIDGateCmd() {
		final String instID = SettingsManager.getInstID();
		final String imei = IMplusApp.device_imei;

		// Формируем идентификационное сообщение
		StringBuilder cmdBuf = new StringBuilder();
		cmdBuf.append("Id inst(").append(instID).append(")");
		cmdBuf.append(" imei(").append(ProtocolCommand.escape(imei)).append(") ");
		cmdBuf.append(Branch.getName());
		cmdBuf.append(" rdr(").append(redirectedRequest).append(")");
		cmdBuf.append(" cversion(").append(ProtocolCommand.escape(Utils.getApplicationVersion())).append(")");
		cmdBuf.append(" prtcl(").append("447").append(")");

		final String country = IMplusApp.getTelephonyManagerAssistant().getDeviceNetworkCountryIso();
		// country and cleHashMap are added only when they are non-empty. extOpts carries the
		// current process id.
		if (StringUtils.isNotEmpty(country)) {
			cmdBuf.append(" country(").append(Utils.urlEncoding(country)).append(")");
		}

		final String cleHashMap = createCLHashMap();
		if (StringUtils.isNotEmpty(cleHashMap)) {
			cmdBuf.append(" cleHashMap(").append(cleHashMap).append(")");
		}

		cmdBuf.append(" extOpts(pInfo=").append(android.os.Process.myPid()).append(")");

		return new Request(RequestType.STANDARD, cmdBuf.toString());
	}

	private void loginToTransports(boolean chechAvailability) {
		// Подключаемся к аккаунтам
		for (Enumeration<TransportDescriptor> t = transports.elements(); t.hasMoreElements();) {
			TransportDescriptor tr_desc = t.nextElement();
			if (tr_desc != null) {
				// Only descriptors in state 2 that are not disabled are logged in, and
				// availability is checked only when asked. 'M', 'Y' (unless japserveryahoo is set)
				// and 'F' go through their helpers; all other transports get a direct login
				// request with the full psm.
				if (tr_desc.getState() == 2 && !tr_desc.isDisable()) {
					if (!chechAvailability || isTransportAvailable(tr_desc.getTrID())) {
						char tr = tr_desc.getTrID();
						String login = tr_desc.getLogin();

						if (tr == 'M') {
							String psw = tr_desc.getString("password");
							msnAuthorizationHelper.login(login, psw);
						} else if (tr == 'Y' && !tr_desc.getBool("japserveryahoo")) {
							String psw = tr_desc.getString("password");
							yahooAuthorizationHelper.login(login, psw);
						} else if (tr == 'F') {
							facebookTokenHepler.login(login);
						} else {
							Logger.d("send request to login : " + tr + "; lgn: " + login);
							sendSafeRequest(getLoginRequest(tr, login, getGlobalStatus(), getGlobalStatusPsm(-1), null, null, null));
						}
					}
				} else if (tr_desc.getState() == 1) {
				}
			}
		}
	}

	/*
	 * Update Process Update Command
	 */
	public void processUpdateAvailable(ProtocolCommand parsedCmd, boolean isUpdateFromPush) {
		// The command is passed on only when ulevel, uversion and uurl are all present; otherwise
		// it is dropped without any message.
		if (parsedCmd.hasParam("ulevel") && parsedCmd.hasParam("uversion") && parsedCmd.hasParam("uurl")) {
			processUpdateCmd(parsedCmd, isUpdateFromPush);
		}
	}
}
