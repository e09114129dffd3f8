/*
 * Maps a chat-service character code and a numeric status id to Android drawable and string
 * resource ids, and loads drawables through the application's Resources. The int-returning lookups
 * are plain switch tables with no state, while the Drawable-returning methods pass such an id to
 * IMplusApp.getInstance().getResources(), so the application object must exist before they run.
 * The lookups do not agree on what counts as online: the same status can give an online icon in
 * one method and an offline icon in another, and unknown input always falls to a default instead
 * of throwing. The only shared state is the blocked icon, which is decoded once when the class is
 * initialized.
 */
package de.evrizo.im.util.managers;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.implusfull.R;

/**
 * Status ids used below: 1 - online, 2 - away, 3 - dnd, 4 - n/a, 5 - invisible,
 * 6 - offline, 7 - location, 8 - on mobile.
 */
public class ResourceManager {

    /**
     * A literal rather than an R.string id, so unlike the texts chosen by getPsmByStatus it is not
     * resolved through the resource system and does not follow the device language.
     */
    public static final String DEFAULT_STATUS_MSG = "On Android with IM+";
    /**
     * Decoded from the app resources during static initialization, so IMplusApp.getInstance() must
     * already return the application when this class is first initialized; every caller then
     * shares this one BitmapDrawable instance.
     */
    public static final BitmapDrawable STATUS_BLOCKED_ICON = new BitmapDrawable(BitmapFactory.decodeResource(IMplusApp.getInstance()
            .getResources(), R.drawable.lock_icon));

    /**
     * Private so no instances are made; every member is static and reached through the class name.
     */
    private ResourceManager() {

    }// ResourceManager

    /**
     * @param resId - drawable id.
     * @return - drawable by resource id.
     */
    public static Drawable getImageById(int resId) {
        // Resources.getDrawable throws Resources.NotFoundException when resId is not a drawable in
        // this package, so callers must pass an id from R.drawable.
        return IMplusApp.getInstance().getResources().getDrawable(resId);
    }// getImageById

    /**
     * Returns drawable by transport and status.
     * 
     * @param tr - desired transport id
     * @param status - desired status id
     * @return Drawable object for transport-status combination
     */
    public static Drawable getImageByStatus(char tr, int status) {
        // The id lookup never fails, so an unknown transport still yields a drawable: for example
        // tr 'Z' gives the status_bar_auth_request icon, and 'A' with status 2 gives aim_off.
        int resId = getImageResIdByStatus(tr, status);
        return IMplusApp.getInstance().getResources().getDrawable(resId);
    }// getImageByStatus

    public static Drawable getImageByGlobalStatus(int status) {
        int resId;
        // Only statuses 1, 2, 3, 5 and 7 have their own icon here; unlike getContactStatusImage,
        // this table has no separate icon for n/a or on mobile.
        switch (status) {
            case 2:
                resId = R.drawable.away;
                break;
            case 1:
                resId = R.drawable.online;
                break;
            case 3:
                resId = R.drawable.dnd;
                break;
            case 5:
                resId = R.drawable.invisible;
                break;
            case 7:
                resId = R.drawable.location;
                break;
            // Catches 4, 6, 8 and any id outside 1 to 8, so an unknown status shows as offline
            // here, whereas getContactStatusImage and getPsmByStatus treat unknown ids as online.
            default:
                resId = R.drawable.offline;
        }
        return IMplusApp.getInstance().getResources().getDrawable(resId);
    }// getImageByGlobalStatus

    /**
     * Chooses a per-service online or offline icon, where each service has its own list of
     * statuses that count as online; anything not listed uses that service's default branch, which
     * is the offline icon for every service except 'B'. Unknown transport characters give the auth
     * request icon whatever the status is.
     */
    public static int getImageResIdByStatus(char tr, int status) {
        int resId;
        switch (tr) {
            case 'A':
                // AIM
                // ----------------
                switch (status) {
                    case 1:
                    case 8:
                        resId = R.drawable.aim_onl;
                        break;
                    case 6:
                        resId = R.drawable.aim_off;
                        break;
                    // Status 2 (away) lands here, so 'A' with 2 gives aim_off, while
                    // getTransportIconByStatus returns aim_onl for the same pair.
                    default:
                        resId = R.drawable.aim_off;
                }
                break;
            case 'B':
                // BEEP
                // ----------------
                switch (status) {
                    case 1:
                        resId = R.drawable.beep_onl;
                        break;
                    case 6:
                        resId = R.drawable.beep_off;
                        break;
                    // The one service whose default is the online icon: 'B' with status 2, 3 or an
                    // unknown id such as 0 gives beep_onl, and only 6 gives beep_off.
                    default:
                        resId = R.drawable.beep_onl;
                }
                break;
            case 'F':
                // Facebook
                // ----------------
                switch (status) {
                    case 1:
                    case 7:
                        resId = R.drawable.facebook_onl;
                        break;
                    case 6:
                    // Dnd, n/a and invisible are listed with offline, and away (2) and on mobile
                    // (8) reach the default, so they all show facebook_off.
                    case 3:
                    case 4:
                    case 5:
                        resId = R.drawable.facebook_off;
                        break;
                    default:
                        resId = R.drawable.facebook_off;
                }
                break;
            case 'G':
                // GTALK
                // ----------------
                switch (status) {
                    case 1:
                    // Invisible (5) counts as online for 'G', so the user's own invisible contact
                    // still shows gtalk_onl.
                    case 5:
                    case 7:
                        resId = R.drawable.gtalk_onl;
                        break;
                    case 6:
                        resId = R.drawable.gtalk_off;
                        break;
                    default:
                        resId = R.drawable.gtalk_off;
                }
                break;
            case 'I':
                // ICQ
                // ----------------
                switch (status) {
                    case 6:
                        resId = R.drawable.icq_off;
                        break;
                    case 1:
                        resId = R.drawable.icq_onl;
                        break;
                    // Status 8 for 'I' returns the generic offline drawable, not icq_off, so the
                    // icon loses its service look for that status.
                    case 8:
                        resId = R.drawable.offline;
                        break;
                    default:
                        resId = R.drawable.icq_off;
                }

                break;
            case 'J':
                // JABBER
                // ----------------
                switch (status) {
                    case 1:
                    case 7:
                        resId = R.drawable.jabber_onl;
                        break;
                    case 6:
                        resId = R.drawable.jabber_off;
                        break;
                    default:
                        resId = R.drawable.jabber_off;
                }

                break;
            case 'M':
                // MSN
                // ----------------
                switch (status) {
                    case 1:
                    case 7:
                        resId = R.drawable.msn_onl;
                        break;
                    case 6:
                        resId = R.drawable.msn_off;
                        break;
                    default:
                        resId = R.drawable.msn_off;
                }

                break;
            case 'R':
                // Mail.Ru
                // ----------------
                switch (status) {
                    // For 'R' only status 1 is online; location (7) and on mobile (8) reach the
                    // default and give mail_ru_off. 'V' and 'X' below follow the same rule.
                    case 1:
                        resId = R.drawable.mail_ru_onl;
                        break;
                    case 6:
                        resId = R.drawable.mail_ru_off;
                        break;
                    default:
                        resId = R.drawable.mail_ru_off;
                }

                break;

            case 'V':
                // Vkontakte
                // ----------------
                switch (status) {
                    case 1:
                        resId = R.drawable.vk_onl;
                        break;
                    case 6:
                        resId = R.drawable.vk_off;
                        break;
                    default:
                        resId = R.drawable.vk_off;
                }

                break;

            case 'X':
                // Yandex Online
                switch (status) {
                    case 1:
                        resId = R.drawable.yandex_onl;
                        break;
                    case 6:
                        resId = R.drawable.yandex_off;
                        break;
                    default:
                        resId = R.drawable.yandex_off;
                }

                break;

            case 'P':
                // MySpace
                // ----------------
                switch (status) {
                    case 1:
                    // 'P' treats dnd (3) as online, while away (2) and n/a (4) fall to
                    // myspace_off.
                    case 3:
                    case 7:
                        resId = R.drawable.myspace_onl;
                        break;
                    case 6:
                        resId = R.drawable.myspace_off;
                        break;
                    default:
                        resId = R.drawable.myspace_off;
                }

                break;
            case 'K':
                // Skype
                // ----------------
                switch (status) {
                    // Every listed status except 6 is online, but 8 is not listed, so 'K' with
                    // status 8 or an unknown id such as 0 falls to skype_off.
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        resId = R.drawable.skype_onl;
                        break;
                    case 6:
                        resId = R.drawable.skype_off;
                        break;
                    default:
                        resId = R.drawable.skype_off;
                }

                break;
            case 'Y':
                // Yahoo
                // ----------------
                switch (status) {
                    case 1:
                    case 7:
                    // 'Y' treats on mobile (8) as online, unlike 'F', 'J' and 'M', which give
                    // their offline icon for 8.
                    case 8:
                        resId = R.drawable.yahoo_onl;
                        break;
                    case 6:
                        resId = R.drawable.yahoo_off;
                        break;
                    default:
                        resId = R.drawable.yahoo_off;
                }

                break;
            default:
                // Reached for any character not handled above, including the characters that only
                // getShortcutIconByTransport knows, such as 'O' or '4'.
                resId = R.drawable.status_bar_auth_request;
        }// switch

        return resId;
    }

    /**
     * A two-way rule for the same thirteen services as getImageResIdByStatus: status 6 gives the
     * offline icon and every other value, including unknown ids, gives the online icon, so 'A'
     * with 2 gives aim_onl here.
     */
    public static final int getTransportIconByStatus(char tr, int status) {
        int resId;
        switch (tr) {
            case 'A':
                // ----AIM-----
                switch (status) {
                    case 6:
                        resId = R.drawable.aim_off;
                        break;
                    default:
                        resId = R.drawable.aim_onl;
                }
                break;
            case 'B':
                // -----BEEP----
                switch (status) {
                    case 6:
                        resId = R.drawable.beep_off;
                        break;
                    default:
                        resId = R.drawable.beep_onl;
                }

                break;
            case 'F':

                // -----FACEBOOK----
                switch (status) {
                    case 6:
                        resId = R.drawable.facebook_off;
                        break;
                    default:
                        resId = R.drawable.facebook_onl;
                }
                break;
            case 'G':

                // -----GTALK----
                switch (status) {
                    case 6:
                        resId = R.drawable.gtalk_off;
                        break;
                    default:
                        resId = R.drawable.gtalk_onl;
                }
                break;
            case 'I':

                // -----ICQ----
                switch (status) {
                    case 6:
                        resId = R.drawable.icq_off;
                        break;
                    default:
                        resId = R.drawable.icq_onl;
                }
                break;
            case 'J':
                // -----JABBER----
                switch (status) {
                    case 6:
                        resId = R.drawable.jabber_off;
                        break;
                    default:
                        resId = R.drawable.jabber_onl;
                }
                break;
            case 'M':
                // -----MSN----
                switch (status) {
                    case 6:
                        resId = R.drawable.msn_off;
                        break;
                    default:
                        resId = R.drawable.msn_onl;
                }
                break;
            case 'R':
                // -----Mail.Ru----
                switch (status) {
                    case 6:
                        resId = R.drawable.mail_ru_off;
                        break;
                    default:
                        resId = R.drawable.mail_ru_onl;
                }
                break;
            case 'V':
                // -----Vkontakte----
                switch (status) {
                    case 6:
                        resId = R.drawable.vk_off;
                        break;
                    default:
                        resId = R.drawable.vk_onl;
                }
                break;

            case 'X':
                // -----Yandex----
                switch (status) {
                    case 6:
                        resId = R.drawable.yandex_off;
                        break;
                    default:
                        resId = R.drawable.yandex_onl;
                }
                break;

            case 'P':
                // -----MySpace----
                switch (status) {
                    case 6:
                        resId = R.drawable.myspace_off;
                        break;
                    default:
                        resId = R.drawable.myspace_onl;
                }
                break;
            case 'K':
                // -----Skype----
                switch (status) {
                    case 6:
                        resId = R.drawable.skype_off;
                        break;
                    default:
                        resId = R.drawable.skype_onl;
                }
                break;
            case 'Y':
                // -----Yahoo----
                switch (status) {
                    case 6:
                        resId = R.drawable.yahoo_off;
                        break;
                    default:
                        resId = R.drawable.yahoo_onl;
                }
                break;
            default:
                // Unknown transports give the same auth request icon as in getImageResIdByStatus,
                // so a caller cannot tell an unknown service from one that has an icon.
                resId = R.drawable.status_bar_auth_request;
        }

        return resId;
    }

    /**
     * Return message for standard status
     * 
     * @param status - global status id
     */
    public static int getPsmByStatus(int status) {
        // Holds an R.string id, not the text itself; callers resolve it through Resources.
        // Location (7) has no entry and, like any unknown id, ends at st_online.
        int psm;

        switch (status) {
            case 1:
                psm = R.string.st_online;
                break;
            case 2:
                psm = R.string.st_away;
                break;
            case 5:
                psm = R.string.st_invisible;
                break;
            case 3:
                psm = R.string.st_dnd;
                break;
            case 4:
                psm = R.string.st_na;
                break;
            case 6:
                psm = R.string.st_offline;
                break;
            case 8:
                psm = R.string.st_onmobile;
                break;
            default:
                psm = R.string.st_online;
        }// switch

        return psm;
    }// getPsmByStatus

    /**
     * Picks a contact-list icon from the status alone, without the service; away (2) and n/a (4)
     * share cl_away, and unknown ids such as 0 or 9 give cl_online rather than cl_offline.
     */
    public static int getContactStatusImage(int status) {
        int resId;
        switch (status) {
            case 1:
                resId = R.drawable.cl_online;
                break;
            case 7:
                resId = R.drawable.cl_location;
                break;
            case 5:
                resId = R.drawable.cl_invisible;
                break;
            case 2:
            case 4:
                resId = R.drawable.cl_away;
                break;
            case 3:
                resId = R.drawable.cl_dnd;
                break;
            case 8:
                resId = R.drawable.cl_onmobile;
                break;

            case 6:
                resId = R.drawable.cl_offline;
                break;

            default:
                resId = R.drawable.cl_online;
        }
        return resId;
    }// getContactStatusImage

    /**
     * Always returns the online icon of the service, because a conference icon does not depend on
     * status. Only nine characters are handled: 'B', 'R', 'V' and 'X' have status icons elsewhere
     * but get the auth request icon here.
     */
    public static int getConferenceIconByTransport(char tr) {
        int resId;
        switch (tr) {
            case 'A':
                resId = R.drawable.aim_onl;
                break;
            case 'M':
                resId = R.drawable.msn_onl;
                break;
            case 'P':
                resId = R.drawable.myspace_onl;
                break;
            case 'G':
                resId = R.drawable.gtalk_onl;
                break;
            case 'I':
                resId = R.drawable.icq_onl;
                break;
            case 'J':
                resId = R.drawable.jabber_onl;
                break;
            case 'F':
                resId = R.drawable.facebook_onl;
                break;
            case 'Y':
                resId = R.drawable.yahoo_onl;
                break;
            case 'K':
                resId = R.drawable.skype_onl;
                break;
            default:
                resId = R.drawable.status_bar_auth_request;
        }
        return resId;
    }// getConferenceIconByTransport
    /**
     * The service icon for a chat shortcut; services without one get their online icon.
     */
    public static int getShortcutIconByTransport(char tr) {
        int resId;
        switch (tr) {
            case 'Y':
                resId = R.drawable.icon_yahoo;
                break;
            case 'I':
                resId = R.drawable.icon_icq;
                break;
            case 'A':
                resId = R.drawable.icon_aim;
                break;
            case 'G':
                resId = R.drawable.icon_google;
                break;
            // Two characters share the icon_vk image, so both codes give the same shortcut icon.
            case '4':
            case 'V':
                resId = R.drawable.icon_vk;
                break;
            case 'R':
                resId = R.drawable.icon_mail_ru;
                break;
            case 'J':
                resId = R.drawable.icon_jabber;
                break;
            case 'O':
                resId = R.drawable.icon_ok;
                break;
            case 'X':
                resId = R.drawable.icon_ya;
                break;
            case 'D':
                resId = R.drawable.icon_renren;
                break;
            case 'U':
                resId = R.drawable.icon_weibo;
                break;
            case '3':
                resId = R.drawable.icon_mig33;
                break;
            case 'B':
                resId = R.drawable.icon_beep;
                break;
            case 'H':
                resId = R.drawable.icon_fetion;
                break;
            case '9':
                resId = R.drawable.icon_meinvz;
                break;
            case '1':
                resId = R.drawable.icon_gadugadu;
                break;
            default:
                // The fallback gives 'M', 'P', 'F' and 'K' their online icons; any other
                // character, for example 'Z', gets the auth request icon from
                // getConferenceIconByTransport.
                resId = getConferenceIconByTransport(tr);
        }
        return resId;
    }
}// ResourceManager
