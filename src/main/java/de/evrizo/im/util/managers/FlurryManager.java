package de.evrizo.im.util.managers;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/** Wrapper for FlurryAgent */
public class FlurryManager {

	/** flag showing current state (on/off) of client stats collection */
	private static boolean isClientStatsCollecting = false;

	/**
	 * init FlurryAgent parameters according to user wants to collect stats or
	 * no (set by param).
	 * 
	 * @param enabled
	 *            need to log events or not
	 */
	public static void initFlurry(boolean enabled) {
		// The builder runs on every init. The flag set below gates every session and event call
		// except endFlurrySession.
		new FlurryAgent.Builder().withLogEnabled(enabled).build(IMplusApp.getInstance(), "YOUR_FLURRY_API_KEY");

		isClientStatsCollecting = enabled;
		FlurryAgent.setLogLevel(0);
		FlurryAgent.setLogEnabled(enabled);
		FlurryAgent.setLogEvents(enabled);
		FlurryAgent.setReportLocation(false);

		Logger.d("FLURRY>> (https) logging enabled: " + enabled);
		// Demographics are sent only while collecting. An empty gender or a zero birthday means
		// the value is not set, and it is skipped.
		if (enabled) {
			// set user gender and age in analytic stats

			String gender = SettingsManager.getStringProperty("ads-fb-gender", StringUtils.EMPTY);
			if (StringUtils.isNotEmpty(gender)) {
				Logger.d("FLURRY>> setting gender: " + gender);
				FlurryAgent.setGender(convertGenderForFlurry(gender));
			}

			long birthdayMilis = SettingsManager.getLongProperty("ads-fb-birthday", 0);
			// Zero is the default for an unset birthday, so a birthday stored as exactly 0 is
			// never sent.
			if (birthdayMilis != 0) {
				Date birthdayDate = new Date(birthdayMilis);
				long age = Utils.getAgeFromBirthdate(birthdayDate);

				Logger.d("FLURRY>> setting age: " + age);
				FlurryAgent.setAge((int) age);
			}
		}
	}

	/**
	 * @param gender
	 * @return byte acceptable in Flurry
	 */
	private static byte convertGenderForFlurry(String gender) {
		// The match ignores case: "Male" gives 1, "FEMALE" gives 2, and any other value gives 0.
		if ("male".equalsIgnoreCase(gender)) {
			return (byte) 1;
		} else {
			if ("female".equalsIgnoreCase(gender)) {
				return (byte) 2;
			}
		}
		return (byte) 0;
	}

	/**
	 * starts flurry session for the given context
	 * 
	 * @param context
	 * @param incPageView
	 */
	public static void startOrContinueFlurrySession(Context context, boolean incPageView) {
		// Does nothing when stats are off. Any Throwable from the SDK is logged and swallowed so
		// that the calling screen's lifecycle continues.
		if (isClientStatsCollecting) {
			try {
				FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
				if (incPageView) {
					FlurryAgent.onPageView();
				}
			} catch (Throwable t) {
				Logger.w("FLURRY>> Can't start Flurry session for: " + context.getClass().getSimpleName(),
						t);
			}
		}
	}

	/**
	 * ends flurry session for the given context
	 * 
	 * @param context
	 */
	public static void endFlurrySession(Context context) {
		try {
			// Not gated by the flag, so a session started while collecting can still be ended
			// after initFlurry(false).
			FlurryAgent.onEndSession(context);
		} catch (Throwable t) {
			Logger.w("FLURRY>> Can't end Flurry session for: " + context.getClass().getSimpleName(), t);
		}
	}

	/**
	 * Log action with default params
	 * 
	 * @param actionId
	 * @param sourceId
	 */
	public static void logAction(String actionId, String sourceId) {
		if (isClientStatsCollecting) {
			// Both ids are required. If either is empty, the event is dropped with a warning.
			if (StringUtils.isEmpty(sourceId) || StringUtils.isEmpty(actionId)) {
				Logger.w("FLURRY>> logAction() with empty params; actionId=" + actionId + ";  sourceId="
						+ sourceId);
			} else {
				FlurryAgent.onEvent(actionId, getActionParams(sourceId));
			}
		}
	}

	/**
	 * Log action with default params and additional params specific for action
	 * 
	 * @param actionId
	 * @param sourceId
	 * @param params
	 *            specific for that action
	 */
	public static void logAction(String actionId, String sourceId, Map<String, String> params) {
		if (isClientStatsCollecting) {
			if (StringUtils.isEmpty(sourceId) || StringUtils.isEmpty(actionId)) {
				Logger.w("FLURRY>> logAction() with empty params; actionId=" + actionId + ";  sourceId="
						+ sourceId);
			} else {
				FlurryAgent.onEvent(actionId, getActionParams(sourceId, params));
			}
		}
	}

	/**
	 * reports event with given id, and with no parameters
	 * 
	 * @param eventID
	 */
	public static void logEvent(String eventID) {
		logEvent(eventID, (Map<String, String>) null);
	}

	/**
	 * reports event with given id and one parameter pair
	 * 
	 * @param eventID
	 * @param paramKey
	 *            key != null
	 * @param paramValue
	 *            value could be null
	 */

	public static void logEvent(String eventID, String paramKey, String paramValue) {
		// An empty key drops the event. A null value is sent as the text "null", so ("k", null)
		// sends {k="null"}.
		if (StringUtils.isEmpty(paramKey)) {
			Logger.w("FLURRY>> logEvent() called with empty key for eventID:" + eventID);
		} else {
			String val = paramValue == null ? "null" : paramValue;
			Map<String, String> params = new HashMap<String, String>(1);
			params.put(paramKey, val);
			logEvent(eventID, params);
		}
	}

	/**
	 * reports event with given id and parameters
	 * 
	 * @param eventID
	 *            event id
	 * @param params
	 *            event params
	 */
	public static void logEvent(String eventID, Map<String, String> params) {
		// Every logEvent overload ends here, so all of them do nothing while stats are off.
		if (isClientStatsCollecting) {
			if (params == null) {
				FlurryAgent.onEvent(eventID);
			} else {
				FlurryAgent.onEvent(eventID, params);
			}
		}
	}

	/**
	 * generates Map with some default parameters
	 * 
	 * @param sourceId
	 *            source screen/operation id of the event
	 * @return
	 */
	private static Map<String, String> getActionParams(String sourceId) {
		// These defaults capture app state at the moment the event is logged.
		Map<String, String> params = new HashMap<String, String>();
		params.put("source", sourceId);
		params.put("accounts-total", String.valueOf(IMplusApp.getTotalAccountsCount()));
		params.put("accounts-connected", String.valueOf(IMplusApp.getConnectedAccountsCount()));
		// cle open count
		params.put("chats-opened", String.valueOf(IMplusApp.getOpenedChatsCount()));
		// group chats count
		params.put("group-chats", String.valueOf(IMplusApp.getOpenedGroupChatsCount()));
		params.put("orientation", IMplusApp.getCurrentOrientationStr());
		params.put("beep-activated", String.valueOf(IMplusApp.getTransport()
				.isBeepAccountExist()));
		params.put("tabletUI", String.valueOf(IMplusApp.isTabletUI()));
		return params;
	}

	/**
	 * Generates map for defaults like sourceID (screen from see action) and
	 * specified for this action
	 * 
	 * @param sourceId
	 * @param params
	 * @return
	 */
	private static Map<String, String> getActionParams(String sourceId, Map<String, String> params) {
		Map<String, String> ret = getActionParams(sourceId);
		// Action params override defaults with the same key; a "source" entry in params replaces
		// sourceId. params must not be null, because HashMap.putAll throws NullPointerException
		// for it.
		ret.putAll(params);
		return ret;
	}

}
