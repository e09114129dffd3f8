/*
 * Maps a single stored theme number to Android resource ids, styles and colors, so that screens
 * can pick matching assets without reading the setting themselves. init copies the integer setting
 * "activity_theme" (default 0) into the static field sTheme, and most other methods switch on that
 * cached value: 1 selects an alternative set, mostly named with _black or _bl, while 0 and any
 * other number fall to the default branch. Several methods also consult IMplusApp.isGoogleTV or a
 * boolean argument to choose among variants. Until init runs, sTheme is 0, so callers get default
 * resources, and a changed setting takes effect only after init is called again.
 */
package de.evrizo.im.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

public class ThemeUtils {
	/**
	 * Cached theme number shared by every switch in the class. Most methods give only 1 its own
	 * branch, but onActivityCreateSetSettingsTheme and getPointer also test 0 explicitly. Being
	 * static, it holds one value for the whole process.
	 */
	private static int sTheme;

	/**
	 * Returns the cached value from the last init call, not a fresh read of the stored setting.
	 */
	public static int getTheme(){
		return sTheme;
	}
	
	/**
	 * Must run before the getters for them to reflect the stored setting. A missing property
	 * yields 0, which takes the default branches.
	 */
	public static void init(){
		sTheme = SettingsManager.getIntProperty("activity_theme", 0);
	}

	/**
	 * Applies the activity theme by number: 1 gives AppTheme, and anything else gives IMplusTV
	 * when IMplusApp.isGoogleTV is set, else AppThemeWhite. Android applies a theme to views
	 * created after setTheme, so this belongs in onCreate before the content view is set.
	 */
	public static void onActivityCreateSetTheme(Activity a) {

		switch (sTheme) {
		case 1:
			a.setTheme(R.style.AppTheme);
			break;
		default:
			a.setTheme(IMplusApp.isGoogleTV ? R.style.IMplusTV : R.style.AppThemeWhite);
			break;
		}
	}

	/**
	 * Builds an inflater whose views take their attributes from a theme-specific style instead of
	 * the caller's own theme. For theme 1 this is IMplusBlack and otherwise IMplus, with IMplusTV
	 * replacing either when IMplusApp.isGoogleTV is set.
	 */
	public static LayoutInflater getInflater(Context mContext) {
		Context contextThemeWrapper;
		switch (sTheme) {
		case 1:contextThemeWrapper = new ContextThemeWrapper(mContext, IMplusApp.isGoogleTV ? R.style.IMplusTV : R.style.IMplusBlack);
		break;
		default: contextThemeWrapper = new ContextThemeWrapper(mContext, IMplusApp.isGoogleTV ? R.style.IMplusTV : R.style.IMplus);
		break;
		}
		// The string equals Context.LAYOUT_INFLATER_SERVICE. Asking the wrapper rather than
		// mContext yields an inflater bound to the themed context, so layouts inflated through it
		// see the chosen style.
		LayoutInflater localInflater = (LayoutInflater)contextThemeWrapper.getSystemService("layout_inflater");
		return localInflater;

	}
	
	/**
	 * Returns a color resource id, not a resolved color, as do the other int getters here except
	 * getWhatsNewTextColor and getHoneyCombTabTextColor. Callers still need Resources to turn the
	 * id into a color or state list.
	 */
	public static int getAccountListSelectorActive() {
		int res;
		switch (sTheme) {
		case 1:res = R.color.ver4_account_label_active_list_selector_black;
				break;
		default: res = R.color.ver4_account_label_active_list_selector;
				break;
		}
		return res;	
	}
	
	public static int getAccountListSelectorUnactive(){
		int res;
		switch (sTheme) {
		case 1:res = R.color.ver4_account_label_unactive_list_selector_black;
				break;
		default: res = R.color.ver4_account_label_unactive_list_selector;
				break;
		}
		return res;	
	}
	
	public static int getUploadFile_AudioResourceId(){
		int res;
		switch (sTheme) {
		case 1:res = R.drawable.sound_rec_black;
		break;
		default: res = R.drawable.sound_rec_white;
		break;
		}
		return res;
	}
	
	public static int getAccountListSelectorDisabled() {
		int res;
		switch (sTheme) {
		case 1:res = R.color.ver4_account_item_label_disabled_selector_black;
		break;
		default: res = R.color.ver4_account_item_label_disabled_selector;
		break;
		}
		return res;
	}
	
	public static int getAccountDisabledBackground(){
		int res;
		switch (sTheme) {
		case 1:res = R.drawable.ver4_account_disabled_black;
				break;
		default: res = R.drawable.ver4_account_disabled;
				break;
		}
		return res;
	}
	
	/**
	 * Unlike the id getters, this builds a new ColorDrawable on each call and resolves the color
	 * through IMplusApp.getInstance(), which must already exist. Each caller gets its own
	 * instance, so changing one drawable's alpha or bounds leaves the others alone.
	 */
	public static Drawable getDelimiterForContacts(){
		Drawable d;
		switch (sTheme) {
		case 1:	d = new ColorDrawable(IMplusApp.getInstance().getResources().getColor(R.color.chats_divider_bl));
				break;
		default: d = new ColorDrawable(IMplusApp.getInstance().getResources().getColor(R.color.contactdelimiter));
				break;
		}
		return d;
	}

	public static int getFirstTabSelector(){
		int res;
		switch (sTheme) {
		case 1:	res = R.drawable.ver4_tab_first_selector_black;
				break;
		default: res = R.drawable.ver4_tab_first_selector;
				break;
		}
		return res;
	}
	
	public static int getThirdTabSelector(){
		int res;
		switch (sTheme) {
		case 1:	res = R.drawable.ver4_tab_third_selector_black;
				break;
		default: res = R.drawable.ver4_tab_third_selector;
				break;
		}
		return res;
	}
	
	public static int getTabSelector(){
		int res;
		switch (sTheme) {
		case 1:	res = R.drawable.ver4_tab_drawable_black;
				break;
		default: res = R.drawable.ver4_tab_drawable;
				break;
		}
		return res;
	}
	
	/**
	 * For theme 1 the isGoogleTV flag is ignored; only the default branch has a separate variant
	 * for it. getChatMessageIncomingSelector below splits the same way.
	 */
	public static int getChatMessageOutgoingSelector() {
		int res;
		switch (sTheme) {
		case 1:res = R.drawable.ver4_chat_bg_outgoing_selector_black;
		break;
		default: res = IMplusApp.isGoogleTV ? R.drawable.ver4_chat_bg_outgoing_selector_google_tv : R.drawable.ver4_chat_bg_outgoing_selector;
		break;
		}
		return res;
	}

	public static int getChatMessageIncomingSelector() {
		int res;
		switch (sTheme) {
		case 1:res = R.drawable.ver4_chat_bg_incoming_selector_black;
		break;
		default: res = IMplusApp.isGoogleTV ? R.drawable.ver4_chat_bg_incoming_selector_google_tv : R.drawable.ver4_chat_bg_incoming_selector;
		break;
		}
		return res;
	}
	public static int getIncomingNickColor(){
		int res;
		switch (sTheme) {
		case 1:res = R.color.message_nick_incoming_bl;
				break;
		default: res = R.color.message_nick_incoming;
				break;
		}
		return res;
	}
	
	public static int getOutgoingNickColor(){
		int res;
		switch (sTheme) {
		case 1:res = R.color.message_nick_outcoming_bl;
				break;
		default: res = R.color.message_nick_outcoming;
				break;
		}
		return res;
	}
	
	public static int getMessageColor(){
		int res;
		switch (sTheme) {
		case 1:res = R.color.message_text_bl;
				break;
		default: res = R.color.message_text;
				break;
		}
		return res;
	}
	public static int getSystemMessageColor(){
		int res;
		switch (sTheme) {
		case 1: res = R.color.message_text_system_bl;
				break;
		default: res = R.color.message_text_system;
				break;
		}
		return res;
	}
	
	public static int getDefaultAvatar(){
		int res;
		switch (sTheme) {
		case 1: res = R.drawable.no_avatar_black;
				break;
		default: res = R.drawable.no_avatar;
				break;
		}
		return res;
	}
	public static int getDefaultBigAvatar()
    {
    	int res;
    	switch (sTheme) {
		case 1: res = R.drawable.no_avatar_big_black;
		 		break;
		default: res = R.drawable.no_avatar_big;
				break;
		}
    	return res;
    	
    }
    public static int getDefaultBlockedAvatar()
    {
    	int res;
    	switch (sTheme) {
    	case 1:res = R.drawable.blocked_avatar;
    		break;
		default:res = R.drawable.blocked_avatar;
		break;
		}
    	return res;
    }
    
    /**
     * Returns a style resource id rather than a drawable or color id; 1 picks CustomBlackDialog
     * and everything else CustomWhiteDialog.
     */
    public static int getDialogStyle(){
    	int res;
    	switch (sTheme) {
    	case 1: res = R.style.CustomBlackDialog;
    		break;
		default: res = R.style.CustomWhiteDialog;
			break;
		}
    	return res;
    }
    
    public static int getStatusListSelector(){
    	int int_res;
    	switch (sTheme) {
		case 1: int_res = R.drawable.ver4_status_list_selector_black;
			break;
		default: int_res = R.drawable.ver4_status_list_selector;
			break;
		}
    	return int_res;
    }
    
    public static int getTypingAnimation(){
    	int res;
    	switch (sTheme) {
		case 1:	res = R.drawable.typing_anim;
				break;
		default: res = R.drawable.typing_anim;
				break;
		}
    	return res;
    }
    
    /**
     * The result is one of four drawables from the combination of theme and flag. For example,
     * theme 1 with chatOpened true gives status_panel_selector_shadow_black, and theme 0 with
     * false gives status_panel_selector. The tablet selector getters below follow the same
     * two-by-two pattern.
     */
    public static int getStatusPanelTabletSelector(boolean chatOpened){
    	int res;
    	switch (sTheme) {
		case 1: res = chatOpened ? R.drawable.status_panel_selector_shadow_black : R.drawable.status_panel_selector_black;
				break;
		default: res = chatOpened ? R.drawable.status_panel_selector_shadow : R.drawable.status_panel_selector;
				break;
		}
    	return res;
    }
    
    public static int getTabletContactStaticSelector(boolean chatOpened) {
		int res;
		switch (sTheme) {
		case 1: res = chatOpened ? R.drawable.contact_selected_bg_sh_black : R.drawable.contact_selected_bg_black;
				break;
		default: res = chatOpened ? R.drawable.contact_selected_bg_sh : R.drawable.contact_selected_bg;
				break;
		}
		return res;
	}
    
    public static int getTabletContactSelector(boolean chatOpened) {
		int res;
		switch (sTheme) {
		case 1: res = chatOpened ? R.drawable.ver5_contact_list_selector_sh_black :R.drawable.ver5_contact_list_selector_black;
				break;
		default: res = chatOpened ? R.drawable.ver5_contact_list_selector_sh : R.drawable.ver5_contact_list_selector;
				break;
		}
		return res;
	}
    
    public static int getTabletGroupSelector(boolean chatOpened) {
		int res;
		switch (sTheme) {
		case 1: res = chatOpened ? R.drawable.ver6_groups_selector_sh_black :R.drawable.ver6_groups_selector_black;
				break;
		default: res = chatOpened ? R.drawable.ver6_groups_selector_sh : R.drawable.ver6_groups_selector;
				break;
		}
		return res;
	}
    
    /**
     * Looks up an offline icon by a one-character transport code, using two parallel tables: one
     * for theme 1 and one for the default. Matching is exact and case-sensitive, so 'a' does not
     * match 'A'. Every unlisted code falls back to status_bar_auth_request, and 'V' and '4' share
     * one icon.
     */
    public static int getTransportOfflineIcon (char tr) {
		
		int resId;
		
		switch (sTheme) {
		case 1:
			switch (tr) {
			case '1':
				resId = R.drawable.gadu_gadu_off_black;
		        break;
		    case '3':
		    	resId = R.drawable.mig33_off_black;
		        break;
		    case '9':
		    	resId = R.drawable.meinvz_off_black;
		        break;   
		    case 'A':
		    	resId = R.drawable.aim_off_black;
		        break;
		    case 'B':
		    	resId = R.drawable.beep_off_black;
		        break;
		    case 'D':
		    	resId = R.drawable.renren_off_black;
		        break;
		    case 'F':
		    	resId = R.drawable.facebook_off_black;
		        break;
		    case 'G':
		    	resId = R.drawable.gtalk_off_black;
		        break;
		    case 'H':
		    	resId = R.drawable.fetion_off_black;
		        break;
		    case 'I':
		    	resId = R.drawable.icq_off_black;
		        break;
		    case 'J':
		    	resId = R.drawable.jabber_off_black;
		        break;    
		    case 'K':
		    	resId = R.drawable.skype_off_black;
		        break;    
		    case 'M':
		    	resId = R.drawable.msn_off_black;
		        break;
		    case 'O':
		    	resId = R.drawable.ok_off_black;
		        break;
		    case 'P':
		    	resId = R.drawable.myspace_off_black;
		        break;
		    case 'R':
		    	resId = R.drawable.mail_ru_off_black;
		        break;
		    case 'U':
		    	resId = R.drawable.weibo_off_black;
		        break;
		    case 'V':
		    	resId = R.drawable.vk_off_black;
		        break;
		    case '4':
		    	resId = R.drawable.vk_off_black;
		        break;
		    case '8':
		    	resId = R.drawable.mamba_off_black;
		        break;
		    case 'X':
		    	resId = R.drawable.yandex_off_black;
		        break;    
		    case 'Y':
		    	resId = R.drawable.yahoo_off_black;
		        break;
			default:
				resId = R.drawable.status_bar_auth_request;
		        break;
			}
			// Without this break, control would fall into the default table and overwrite the
			// theme-1 result.
			break;
		default:
			switch (tr) {
			case '1':
				resId = R.drawable.gadu_gadu_off;
		        break;
		    case '3':
		    	resId = R.drawable.mig33_off;
		        break;
		    case '9':
		    	resId = R.drawable.meinvz_off;
		        break;   
		    case 'A':
		    	resId = R.drawable.aim_off;
		        break;
		    case 'B':
		    	resId = R.drawable.beep_off;
		        break;
		    case 'D':
		    	resId = R.drawable.renren_off;
		        break;
		    case 'F':
		    	resId = R.drawable.facebook_off;
		        break;
		    case 'G':
		    	resId = R.drawable.gtalk_off;
		        break;
		    case 'H':
		    	resId = R.drawable.fetion_off;
		        break;
		    case 'I':
		    	resId = R.drawable.icq_off;
		        break;
		    case 'J':
		    	resId = R.drawable.jabber_off;
		        break;    
		    case 'K':
		    	resId = R.drawable.skype_off;
		        break;    
		    case 'M':
		    	resId = R.drawable.msn_off;
		        break;
		    case 'O':
		    	resId = R.drawable.ok_off;
		        break;
		    case 'P':
		    	resId = R.drawable.myspace_off;
		        break;
		    case 'R':
		    	resId = R.drawable.mail_ru_off;
		        break;
		    case 'U':
		    	resId = R.drawable.weibo_off;
		        break;
		    case 'V':
		    	resId = R.drawable.vk_off;
		        break;
		    case '4':
		    	resId = R.drawable.vk_off;
		        break;
		    case '8':
		    	resId = R.drawable.mamba_off;
		        break;
		    case 'X':
		    	resId = R.drawable.yandex_off;
		        break;    
		    case 'Y':
		    	resId = R.drawable.yahoo_off;
		        break;
			default:
				resId = R.drawable.status_bar_auth_request;
		        break;
			}
			break;
		}
	
	    return resId;
	}
    
    /**
     * Splits by theme first and then by status number in a helper. Both helpers recognize the same
     * values: 1, 2, 3, 5 and 7.
     */
    public static int getStatusImage(int status){
    	int resId;
    	switch (sTheme) {
		case 1: resId = getStatusImageBlack(status);
				break;
		default: resId = getStatusImageIm(status);
				break;
		}
    	return resId;
    }
    
    /**
     * Status numbers other than 1, 2, 3, 5 and 7, such as 0, 4, 6 or negatives, all map to
     * offline_black.
     */
    private static int getStatusImageBlack(int status){
    	int resId;
    	switch (status) {
            case 1:
            	resId = R.drawable.online_black;
                break;
            case 2:
            	resId = R.drawable.away_black;
                break;
            case 3:
            	resId = R.drawable.dnd_black;
                break;
            case 5:
            	resId = R.drawable.invisible_black;
                break;
            case 7:
            	resId = R.drawable.location_black;
            	break;
            default:
            	resId = R.drawable.offline_black;
            	break;
        }
		return resId;
    }
    
    /**
     * Uses the same numbering as getStatusImageBlack. For example, status 7 gives location and
     * status 4 gives offline.
     */
    private static int getStatusImageIm(int status){
    	int resId;
    	switch (status) {
            case 1:
            	resId = R.drawable.online;
                break;
            case 2:
            	resId = R.drawable.away;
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
            default:
            	resId = R.drawable.offline;
            	break;
        }
		return resId;
    }

    /**
     * Starts from arrow_opened_black and then assigns one of the two arrow drawables from
     * groupOpened. The result is the same for every theme value.
     */
    public static int getGroupArrow(boolean groupOpened){
    	int res = R.drawable.arrow_opened_black;
    	switch (sTheme) {
		case 1: 
			if(groupOpened) res = R.drawable.arrow_opened_black;
			else res = R.drawable.arrow_closed_black;
			break;
		default:
			if(groupOpened) res = R.drawable.arrow_opened_black;
			else res = R.drawable.arrow_closed_black;
			break;
		}
    	return res;
    }
    
    /**
     * For theme 1, both flag states set a black drawable. In the default branch only chatOpened
     * true replaces the initial value, choosing the isGoogleTV variant when that flag is set. With
     * chatOpened false, the result stays contacts_background_empty on either device kind.
     */
    public static int getTabletContactsBackground(boolean chatOpened){
    	int res = R.drawable.contacts_background_empty;
    	switch (sTheme) {
    	case 1: 
	    	if(chatOpened) res = R.drawable.contacts_background_black;
	    	else res = R.drawable.contacts_background_empty_black;
			break;
		default: 
			if(IMplusApp.isGoogleTV){
				if(chatOpened) res = R.drawable.contacts_background_google_tv;
			}else{
				if(chatOpened) res = R.drawable.contacts_background;
			}
		break;
		}
    	return res;
    }
    
    /**
     * Picks a group-chat icon by transport code. Only 'A', 'G', 'I', 'J', 'K', 'M', 'X' and 'Y'
     * have icons, fewer than getTransportOfflineIcon handles, and every other code gets
     * status_bar_auth_request.
     */
    public static int getConferenceAvatarByTransport(char tr) {
		int resId;
    	switch (sTheme) {
		case 1: resId = getConferenceIconBlack(tr);
				break;
		default: resId = getConferenceIconIm(tr);
				break;
		}

        return resId;

    }

	/**
	 * Theme-1 table for getConferenceAvatarByTransport; its codes must stay the same as those in
	 * getConferenceIconIm for both themes to cover the same transports.
	 */
	private static int getConferenceIconBlack(char tr) {
		int resId;
		switch (tr) {
		    case 'A':
		    	resId = R.drawable.group_chat_aim_black;
		        break;
		    case 'G':
		    	resId = R.drawable.group_chat_gtalk_black;
		        break;
		    case 'I':
		    	resId = R.drawable.group_chat_icq_black;
		        break;
		    case 'J':
		    	resId = R.drawable.group_chat_jabber_black;
		        break;
		    case 'K':
		    	resId = R.drawable.group_chat_skype_black;
		        break;
		    case 'M':
		    	resId = R.drawable.group_chat_msn_black;
		        break;
		    case 'X':
		    	resId = R.drawable.group_chat_yandex_black;
		        break;
		    case 'Y':
		    	resId = R.drawable.group_chat_yahoo_black;
		        break; 
			default:
				resId = R.drawable.status_bar_auth_request;
		        break;
		}
		return resId;
	}

	private static int getConferenceIconIm(char tr) {
		int resId;
		switch (tr) {
		    case 'A':
		    	resId = R.drawable.group_chat_aim;
		        break;
		    case 'G':
		    	resId = R.drawable.group_chat_gtalk;
		        break;
		    case 'I':
		    	resId = R.drawable.group_chat_icq;
		        break;
		    case 'J':
		    	resId = R.drawable.group_chat_jabber;
		        break;
		    case 'K':
		    	resId = R.drawable.group_chat_skype;
		        break;
		    case 'M':
		    	resId = R.drawable.group_chat_msn;
		        break;
		    case 'X':
		    	resId = R.drawable.group_chat_yandex;
		        break;
		    case 'Y':
		    	resId = R.drawable.group_chat_yahoo;
		        break; 
			default:
				resId = R.drawable.status_bar_auth_request;
		        break;
		}
		return resId;
	}
	
	public static int getContactOfflineStatusImage(){
		int res;
    	switch (sTheme) {
		case 1: res = R.drawable.cl_offline_black;
			break;
		default: res = R.drawable.cl_offline;
			break;
		}
    	return res;
	}
	
	public static int getTabletBottomButtonsBackground(boolean chatOpened){
		int res;
		switch (sTheme) {
		case 1: res = chatOpened ? R.drawable.bottom_buttons_background_sh_black : R.drawable.bottom_buttons_background_black;
			break;
		default: res = chatOpened ? R.drawable.bottom_buttons_background_sh : R.drawable.bottom_buttons_background;
			break;
		}
		return res;
	}
	
	public static int getTabletBottomButton(boolean isSelected){
		int res;
		switch (sTheme) {
		case 1: res = isSelected ? R.drawable.btn_default_holo_light_pressed_black : R.drawable.btn_default_holo_light_black;
			break;
		default: res = isSelected ? R.drawable.btn_default_holo_light_pressed :  R.drawable.btn_default_holo_light;
			break;
		}
		return res;
	}
	
	/**
	 * Theme 1 takes tablet_date_text_bl while the default uses chat_date_text. getPhoneDateColor
	 * picks a different pair for the same theme values.
	 */
	public static int getChatDateColor(){
		int res;
		switch (sTheme) {
		case 1: res = R.color.tablet_date_text_bl;
			break;
		default: res = R.color.chat_date_text;
			break;
		}
		return res;
	}
	
	/**
	 * The default branch pairs beep_onl with beep_off, which is the drawable
	 * getTransportOfflineIcon returns for 'B'. Theme 1 uses separate signed and unsigned drawables
	 * instead.
	 */
	public static int getTransportBeepPanelIcon(boolean isSigned){
		int res;
		switch (sTheme) {
		case 1: res = isSigned ? R.drawable.beep_signed_black : R.drawable.beep_unsigned_black;
			break;
		default: res = isSigned ? R.drawable.beep_onl : R.drawable.beep_off;
			break;
		}
		return res;
	}
	
	/**
	 * Ignores sTheme, so both states always come from the _black drawables;
	 * getContactFavoriteStarBig does the same.
	 */
	public static int getContactFavoriteStar(boolean isFavorite){
		return isFavorite ? R.drawable.user_favorite_black : R.drawable.user_favorite_disabled_black;
	}
	
	public static int getContactFavoriteStarBig(boolean isFavorite){
		return isFavorite ? R.drawable.user_favorite_big_black : R.drawable.user_favorite_disabled_big_black;
	}
	
	/**
	 * In the default theme this reuses message_text, the same color getMessageColor returns, while
	 * theme 1 has its own date color.
	 */
	public static int getPhoneDateColor() {
		int res;
		switch (sTheme) {
		case 1: res = R.color.date_text_bl;
				break;
		default: res = R.color.message_text;
				break;
		}
		return res;
	}
	
	public static int getActiveStatusColor(){
		int res;
		switch (sTheme) {
		case 1: res = R.color.active_status_bl;
			break;
		default: res = R.color.black;
			break;
		}
		return res;
	}
	
	public static int getUnactiveStatusColor(){
		int res;
		switch (sTheme) {
		case 1: res =  R.color.ver4_template_item_text_black;
			break;
		default: res = R.color.ver4_template_item_text;
			break;
		}
		return res;
	}
	
	public static int getHighLigtColor(){
		int res;
		switch (sTheme) {
		case 1: res =  R.color.green_hl;
				break;
		default: res = R.color.blue;
				break;
		}
		return res;
	}
	
	/**
	 * Only theme 0 sets IMplusSettingsTheme. For 1 or any other value, the activity keeps the
	 * theme it already has, for instance one set by onActivityCreateSetTheme. Because 0 is tested
	 * explicitly, a stored value such as 2 gets default resources elsewhere but no settings theme
	 * here.
	 */
	public static void onActivityCreateSetSettingsTheme(Activity a){
		switch (sTheme) {
		case 0:a.setTheme(R.style.IMplusSettingsTheme);
		default:
			break;
		}
	}

	/**
	 * Returns a resolved color value, not a resource id. The result can go straight to text-color
	 * setters and must not be passed through getColor again.
	 */
	public static int getWhatsNewTextColor() {
		int color;
		switch (sTheme) {
		case 1:
			color = IMplusApp.getInstance().getResources().getColor(R.color.white);
			break;
		default:
			color = IMplusApp.getInstance().getResources().getColor(R.color.black);
			break;
		}
		return color;
	}
	
	/**
	 * Returns a one-character marker plus a trailing space, with a different marker for 0 and 1.
	 * Any other theme number gets an empty string, so callers that prefix text with it must handle
	 * the case where no marker is added.
	 */
	public static String getPointer() {
		switch (sTheme) {
		case 0:return "\u25CF ";
		case 1:return "\u25CB ";
		}
		return "";
	}
	
	/**
	 * The media placeholder getters below share this theme split, and none of them depends on
	 * isGoogleTV.
	 */
	public static int getMediaImageFailed() {
		int res;
		switch (sTheme) {
		case 1:	res =  R.drawable.image_img_black;
			break;
		default: res = R.drawable.image_img_white;
			break;
		}
		return res;
	}
	
	public static int getMediaVideoFailed() {
		int res;
		switch (sTheme) {
		case 1:	res =  R.drawable.video_img_black;
			break;
		default: res = R.drawable.video_img_white;
			break;
		}
		return res;
		
	}
	
	public static int getMediaLoading() {
		int res;
		switch (sTheme) {
		case 1:	res =  R.drawable.blank_img_black;
			break;
		default: res = R.drawable.blank_img_white;
			break;
		}
		return res;
		
	}
	
	public static int getOTRTextfieldIndicatorIcon() {
		int res;
		switch (sTheme) {
		case 1:res =  R.drawable.textfield_otr_black;
			break;
		default:res =  R.drawable.textfield_otr_white;
			break;
		}
		return res;
	}

	public static int getOTRMessageIndicatorIcon() {
		int res;
		switch (sTheme) {
		case 1:	res =  R.drawable.timestamp_otr_black;
			break;
		default: res = R.drawable.timestamp_otr_white;
			break;
		}
		return res;
	}
	
	/**
	 * Like getWhatsNewTextColor, this resolves the color immediately through the application
	 * resources and returns the color value. IMplusApp.getInstance() must therefore be available.
	 */
	public static int getHoneyCombTabTextColor()
	{
		int color;
		switch (sTheme) {
		case 1: color = IMplusApp.getInstance().getResources().getColor(R.color.white);
				break;
		default: color = IMplusApp.getInstance().getResources().getColor(R.color.black);
		}
		return color;
	}
	
	public static int getRageButton(){
		int res;
		switch (sTheme) {
		case 1: res = R.drawable.newdialog_rage_btn_black;
				break;
		default: res = R.drawable.newdialog_rage_btn;
				break;
		}
		return res;
	}
	
	public static int getSmileButton(){
		int res;
		switch (sTheme) {
		case 1: res = R.drawable.newdialog_smiles_btn_black;
				break;
		default: res = R.drawable.newdialog_smiles_btn;
				break;
		}
		return res;
	}
	
	public static int getItemInShopButton(){
		int res;
		switch (sTheme) {
		case 1: res = R.drawable.ver6_iap_gray_button_black;
				break;
		default: res = R.drawable.ver6_iap_gray_button;
				break;
		}
		return res;
	}
	
	/**
	 * Lets a caller supply both ids and get blackId back only for theme 1, or whiteId for every
	 * other value; for example, theme 0 returns whiteId. The ids are returned unchecked.
	 */
	public static int getOfflineContactsButton(int blackId, int whiteId){
		int res;
		switch (sTheme) {
		case 1: res = blackId;
				break;
		default: res = whiteId;
				break;
		}
		return res;
	}
}
