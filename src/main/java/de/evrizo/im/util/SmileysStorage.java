/*
 * Stores emoticon tables for several messaging transports and hands them out by a one-character
 * transport code. Each table is an array of two-string rows: a smiley name followed by the text
 * code that stands for it. Two parallel families, the smile_desc_* and desc_smile_* arrays, are
 * registered under the Boolean keys true and false, and the rage-face array sits in both.
 * initStorage must run once before the getters; it fills the nested Hashtable of tables and the
 * rage-face code-to-image-address table, guarded by a loaded flag. getSmileysSetKey turns the
 * transport character into a set key, falling back to "DEFAULT", and fillResources separately maps
 * names to Android drawable ids.
 */
package de.evrizo.im.util;

import de.evrizo.implusfull.R;

import java.util.Hashtable;

/**
 * Smileys mapping storage
 */
public class SmileysStorage {
	
	/**
	 * Rows for the "YAHOO" set in the desc_smile_* family, which loadSmileyMaps registers under
	 * the false key and getDescToSmileByTransport returns for transport 'Y'. Each row is name then
	 * code, the same shape as every table here. In Java source ":\\" is the two characters colon
	 * and backslash, "\\M/" is backslash, M, slash, and ":-\"" ends in a double quote. Unlike
	 * smile_desc_YAHOO, this table has no "/:-)" or "-)" rows. Trace: the row {"baring_teeth",
	 * ":D"} yields the name "baring_teeth", which fillResources maps to
	 * R.drawable.smiley_baring_teeth.
	 */
	private static String[][] desc_smile_YAHOO = {
		{"ablush", ":$"},
		{"ablush", ":\\"},
		{"amused", ":)"},
		{"amused", ":-)"},
		{"angel", "(A)"},
		{"angel", "O:-)"},
		{"angry", "X("},
		{"angry", "X-("},
		{"angry", "X-)"},
		{"badill", "(:|"},
		{"badill", "+O("},
		{"beer", "*BEER*"},
		{"broken_heart", "=(("},
		{"call", ":-C"},
		{"clap", "=D>"},
		{"clever", ":-B"},
		{"clown", ":O)"},
		{"confused", ":-/"},
		{"cool", "B-)"},
		{"cowboy", "<):)"},
		{"crying", ":(("},
		{"day_dreaming", "8->"},
		{"devil", "(6)"},
		{"devil", ">:)"},
		{"donotchat", "[-("},
		{"dont_see", "X_X"},
		{"drooling", "=P~"},
		{"dull", "8-}"},
		{"eyebrow", "/:)"},
		{"eyelashes", ";;)"},
		{"fingerdown", ":-Q"},
		{"fingerup", ":-BD"},
		{"heart", "(L)"},
		{"hello", "(H)"},
		{"hello", ":-H"},
		{"hug", ">:D<"},
		{"hurry", ":!!"},
		{"hypnotized", "@-)"},
		{"inlove", ":X"},
		{"kiss", ":-*"},
		{"laughing", ":))"},
		{"laughing", ":-))"},
		{"baring_teeth", ":-D"},
		{"baring_teeth", ":D"},
		{"liar", ":^O"},
		{"lips", "(K)"},
		{"loser", "L-)"},
		{"nail_biting", ":-SS"},
		{"on_phone", ":)]"},
		{"party", "*DANCE*"},
		{"party", "<:-P"},
		{"puke", ":-&"},
		{"rock_on", "\\M/"},
		{"rofl", "=))"},
		{"rollig_eyes", "8-|"},
		{"rose", "@}->--"},
		{"sad", ":("},
		{"sigh", ":-<"},
		{"silent", ":-$"},
		{"sleepy", "|-)"},
		{"sleepy", "I-)"},
		{"smug", ":->"},
		{"straight", ":|"},
		{"surprised", ":-O"},
		{"talk_hand", "=;"},
		{"think", ":-?"},
		{"timeout", ":-T"},
		{"tongueout", ":-P"},
		{"tongueout", ">:P"},
		{"waiting", ":-W"},
		{"wasntme", "^#(^"},
		{"whew", "#:-S"},
		{"whew", "#-O"},
		{"wink", ";)"},
		{"wits_end", "~X("},
		{"worried", ":-S"},
		{"worried", ":-S"},
		{"listeningmusic", ":-\""}
	};
	
	/**
	 * Rows for the "ICQ" set, returned for transport 'I'; smile_desc_ICQ holds the same rows in
	 * the same order, so both getters give equal content for this transport. Several names here
	 * have no drawable of their own and reach one through aliases in fillResources: "blinking"
	 * gives R.drawable.smiley_wink, "lol" gives smiley_rofl and "nothingtosay" gives
	 * smiley_stright. Codes such as "*THUMBS UP*" and "*IN LOVE*" contain a space and are still a
	 * single code string.
	 */
	private static String[][] desc_smile_ICQ = {
		{"surprised", "=-O"},
		{"angel", "O:-)"},
		{"nothingtosay", ":-$"},
		{"sad", ":-("},
		{"smile", ":-)"},
		{"blinking", ";-)"},
		{"cool", "8-)"},
		{"tongueout", ":-P"},
		{"listeningmusic", "[:-}"},
		{"laughing", "*JOKINGLY*"},
		{"fallingasleep", "*TIRED*"},
		{"crying", ":'-("},
		{"gross", ":-!"},
		{"kiss", "*KISSING*"},
		{"stop", "*STOP*"},
		{"kiss", ":-{}"},
		{"blushing", ":-["},
		{"devil", "]:->"},
		{"rose", "@}->--"},
		{"cantchat", ":-X"},
		{"bomb", "@="},
		{"mad", ":-\\"},
		{"thumbsup", "*THUMBS UP*"},
		{"drinking", "*DRINK*"},
		{"lol", ":-D"},
		{"inlove", "*IN LOVE*"}
	};
	
	/**
	 * Rows for the "ODN" set, returned for transport 'O'. Many pictures are keyed by upper-case
	 * letters in parentheses, such as "(LO)" or "(CC)". The same code can carry different names
	 * across sets: "(H)" is "cool" here, "hello" in the YAHOO table and "heart" in the SKYPE
	 * table, so the set picked by getSmileysSetKey decides which drawable that text leads to.
	 * smile_desc_ODN has three codes this table lacks: "(SR)", ":-@" and "(PL)".
	 */
	private static String[][] desc_smile_ODN = {
		{"amused", ":-)"},
		{"sad", ":-("},
		{"wink", ";-)"},
		{"laughing", ":-D"},
		{"evil", "^O)"},
		{"worried", ":-S"},
		{"eyebrow", "*-)"},
		{"annoyed", ":-|"},
		{"angry", "8OI"},
		{"crying", ":'("},
		{"tongueout", ":-P"},
		{"ablush", ":-$"},
		{"surprised", ":-O"},
		{"yawn", "|-)"},
		{"wasntme", "(CH)"},
		{"inlove", "(LO)"},
		{"sleepy", "|-("},
		{"cool", "(H)"},
		{"nail_biting", "(HU)"},
		{"wondering", "(TR)"},
		{"wits_end", "(MD)"},
		{"happy", "(FR)"},
		{"think", "(DT)"},
		{"fingerup", "(Y)"},
		{"fingerdown", "(N)"},
		{"heart", "(L)"},
		{"broken_heart", "(U)"},
		{"lips", "(K)"},
		{"rose", "(F)"},
		{"star", "(*)"},
		{"cake", "(^)"},
		{"beer", "(B)"},
		{"cocktail", "(D)"},
		{"coffee", "(CC)"},
		{"pizza", "(PI)"},
		{"money", "($)"},
		{"music", "(NT)"},
		{"email", "(E)"},
		{"moon", "(S)"}
	};
	
	/**
	 * Rows for the "YANDEX" set, returned for transport 'X'. Many codes are upper-case words
	 * between colons, such as ":SUN:" or ":TELEPHONE:", and thumbs are "(+1)" and "(-1)". One name
	 * can own several codes, as "devil" owns ">:->" and "]:->". The reverse also happens across
	 * sets: ">:-)" is named "angry" here, while the AOL and DEFAULT tables name it "devil", so the
	 * same typed text leads to smiley_angry or smiley_devil depending on the transport.
	 */
	private static String[][] desc_smile_YANDEX = {
		{"amused", ":-)"},
		{"wink", ";-)"},
		{"tongueout", ":-P"},
		{"rose", "@}->--"},
		{"cool", "B-)"},
		{"surprised", ":-O"},
		{"disappointed", ":-$"},
		{"laughing", ":-D"},
		{"sad", ":-("},
		{"crying", ":'-("},
		{"yawn", ":-@"},
		{"ablush", ":-["},
		{"donotchat", ":-X"},
		{"confused", "O_O"},
		{"angry", ">:-)"},
		{"devil", ">:->"},
		{"devil", "]:->"},
		{"worried", ";-("},
		{"angel", "O:-)"},
		{"inlove", "<3"},
		{"kiss", ":-*"},
		{"broken_heart", ":BROKENHEART:"},
		{"money", ":MONEY:"},
		{"straight", ":-|"},
		{"wait", ":WAIT:"},
		{"call", ":TELEPHONE:"},
		{"fingerup", "(+1)"},
		{"fingerdown", "(-1)"},
		{"bayan", "[:]||[:]"},
		{"cake", ":CAKE:"},
		{"coffee", ":COFFEE:"},
		{"beer", "|~|D"},
		{"sun", ":SUN:"},
		{"wet", ":WET:"},
		{"rain", ":RAIN:"},
		{"cold", ":COLD:"},
		{"bomb", "@="},
		{"star", ":STAR:"},
		{"moon", ":MOON:"},
		{"earth", ":EARTH:"},
		{"music", "[:-}"},
		{"lamp", ":IDEA:"}
	};
	
	/**
	 * Rows for the "AOL" set, returned for transport 'A'. Phrase codes such as "*THUMBS DOWN*" and
	 * "*THUMBS UP*" carry the names "fingerdown" and "fingerup", which fillResources maps to
	 * smiley_fingerdown and smiley_fingerup. "8-)" is named "hello" here, so for this transport it
	 * resolves to R.drawable.smiley_hello rather than the smiley_cool it gets under ICQ.
	 * smile_desc_AOL holds the same rows, only in another order.
	 */
	private static String[][] desc_smile_AOL = {
		{"ablush", ":-["},
		{"amused", ":-)"},
		{"angel", "O:-)"},
		{"angry", ">:-O"},
		{"angry", ">:O"},
		{"badill", ":-&"},
		{"beer", "*BEER*"},
		{"clever", ":-B"},
		{"crying", ":'("},
		{"devil", ">:-)"},
		{"devil", "]:->"},
		{"donotchat", ":-X"},
		{"fingerdown", "*THUMBS DOWN*"},
		{"fingerup", "*THUMBS UP*"},
		{"heart", "<3"},
		{"hello", "8-)"},
		{"laughing", ":-D"},
		{"lips", ":-*"},
		{"party", "<:-P"},
		{"rose", "@}->--"},
		{"sad", ":-("},
		{"straight", ":-|"},
		{"surprised", "=-O"},
		{"tongueout", ":-P"},
		{"wink", ";-)"},
		{"worried", ":-S"},
		{"yawn", "*YAWN*"}
	};
	
	/**
	 * Rows for the "FACEBOOK" set, returned for transport 'F'. Variants of one face get one row
	 * each: "smile" has ":-)", ":)", ":]" and "=)", and "surprised" lists upper-case ":-O"/":O"
	 * and lower-case ":-o"/":o" as separate strings, so letter case is part of every code. "smile"
	 * has no drawable of the same name; fillResources maps it to R.drawable.smiley_amused.
	 * smile_desc_FACEBOOK matches this table row for row, except that its second "angry" code is
	 * ">:-(" where this one has ">:O".
	 */
	private static String[][] desc_smile_FACEBOOK = {
		{"angel", "O:-)"},
		{"angel", "O:)"},
		{"angry", ">:("},
		{"angry", ">:O"},
		{"devil", "3:-)"},
		{"devil", "3:)"},
		{"smile", ":-)"},
		{"smile", ":)"},
		{"smile", ":]"},
		{"smile", "=)"},
		{"sad", ":-("},
		{"sad", ":("},
		{"sad", ":["},
		{"sad", "=("},
		{"surprised", ":-O"},
		{"surprised", ":O"},
		{"surprised", ":-o"},
		{"surprised", ":o"},
		{"laughing", ":-D"},
		{"laughing", ":D"},
		{"laughing", "=D"},
		{"tongueout", ":-P"},
		{"tongueout", ":P"},
		{"tongueout", "=P"},
		{"wink", ";-)"},
		{"wink", ";)"},
		{"kiss", ":-*"},
		{"kiss", ":*"},
		{"clever", "8-)"},
		{"clever", "8)"},
		{"clever", "B-)"},
		{"clever", "B)"},
		{"cool", "8-|"},
		{"cool", "8|"},
		{"cool", "B-|"},
		{"cool", "B|"},
		{"confused", "o.O"},
		{"confused", "O.o"},
		{"crying", ":'("},
		{"heart", "<3"},
		{"fingerup", "(y)"}
	};
	
	/**
	 * Rows for the "VKONTAKTE" set, the target of both transport characters '4' and 'V'; twelve
	 * rows in all. Here ":-\\" (colon, hyphen, backslash) is named "confused", while the ICQ table
	 * names the same text "mad" and the MSN_JABBER table "annoyed"; fillResources sends those
	 * names to smiley_confused, smiley_annoyed and smiley_annoyed respectively, so two of the
	 * three sets show the same picture for it.
	 */
	private static String[][] desc_smile_VKONTAKTE = {
		{"amused", ":-)"},
		{"wink", ";-)"},
		{"laughing", ":D"},
		{"sad", ":-("},
		{"tongueout", ":-P"},
		{"crying", ":'("},
		{"confused", ":-\\"},
		{"surprised", "=-O"},
		{"donotchat", ":-X"},
		{"ablush", ":-["},
		{"kiss", ":-*"},
		{"rose", "@}->--"}
	};
	
	/**
	 * Rows for the "DEFAULT" set, which getSmileysSetKey returns for any transport character it
	 * does not list, lower-case letters such as 'a' included. Many faces appear both with and
	 * without a nose, as ":)" and ":-)" or ":D" and ":-D". It also has codes found in few other
	 * sets, such as "</3" named "broken_heart" and ">.<" named "wince", which fillResources maps
	 * to R.drawable.smiley_wince.
	 */
	private static String[][] desc_smile_DEFAULT = {
		{"ablush", ":-["},
		{"amused", ":)"},
		{"amused", ":-)"},
		{"angel", "O:-)"},
		{"angry", ">:O"},
		{"angry", ">:-O"},
		{"angry", "X("},
		{"angry", "X-("},
		{"badill", ":-&"},
		{"beer", "*BEER*"},
		{"broken_heart", "</3"},
		{"clever", ":-B"},
		{"confused", ":/"},
		{"crying", ":'-("},
		{"crying", ":'("},
		{"devil", "]:->"},
		{"devil", "}:)"},
		{"devil", ">:-)"},
		{"donotchat", ":-#"},
		{"donotchat", ":-X"},
		{"fingerdown", "*THUMBS DOWN*"},
		{"fingerup", "*THUMBS UP*"},
		{"heart", "*HEART*"},
		{"heart", "<3"},
		{"hello", "8-)"},
		{"hello", "B-)"},
		{"laughing", ":D"},
		{"laughing", ":-D"},
		{"lips", ":*"},
		{"lips", ":-*"},
		{"party", "*DANCE*"},
		{"party", "<:O)"},
		{"party", "<:-P"},
		{"rose", "@}->--"},
		{"sad", ":("},
		{"sad", ":-("},
		{"straight", ":-/"},
		{"surprised", ":O"},
		{"surprised", ":-O"},
		{"surprised", "=-O"},
		{"surprised", "=O"},
		{"tongueout", ":P"},
		{"tongueout", ":-P"},
		{"wince", ">.<"},
		{"wink", ";)"},
		{"wink", ";-)"},
		{"worried", ":S"},
		{"worried", ":-S"},
		{"yawn", "*YAWN*"}
	};
	
	/**
	 * Rows for the "GOOGLE" set, returned for transport 'G'; smile_desc_GOOGLE holds the same
	 * thirteen rows in the same order. Letter case matters: this set writes angry as lower-case
	 * "x-(" and surprised as ":-o", which are different strings from the upper-case "X-(" and
	 * ":-O" rows of the YAHOO table.
	 */
	private static String[][] desc_smile_GOOGLE = {
		{"amused", ":)"},
		{"amused", ":-)"},
		{"laughing", ":D"},
		{"wink", ";)"},
		{"crying", ":'("},
		{"surprised", ":-o"},
		{"confused", ":-/"},
		{"angry", "x-("},
		{"sad", ":("},
		{"cool", "B-)"},
		{"tongueout", ":P"},
		{"heart", "<3"},
		{"straight", ":-|"},
	};
	/**
	 * Rows for the "MSN_JABBER" set, reached by both 'J' and 'M'. Word codes are lower case here,
	 * such as "(lol)", "(brb)" and "(fm)", while smile_desc_MSN_JABBER writes "(LOL)", "(BRB)" and
	 * "(FM)" and has "(ROTFL)" where this table has "(rofl)", so the family a caller reads changes
	 * the exact strings it gets. ":]" means "inlove" in this set and resolves to smiley_inlove,
	 * whereas the FACEBOOK table names it "smile" and the MAMBA table "rofl".
	 */
	private static String[][] desc_smile_MSN_JABBER = {
		{"ablush", ":$"},
		{"alien", ":8)"},
		{"amused", ":)"},
		{"angel", "(A)"},
		{"angry", ":@"},
		{"annoyed", ":-\\"},
		{"badill", "+o("},
		{"baring_teeth", "8o|"},
		{"beer", "(B)"},
		{"clever", "8-|"},
		{"confused", ";-\\"},
		{"cool", "(H)"},
		{"crying", ":'("},
		{"devil", "(6)"},
		{"donotchat", ":-#"},
		{"dull", ":^)"},
		{"envy", "(V)"},
		{"fingerdown", "(N)"},
		{"fingerup", "(Y)"},
		{"flirt_male", "(fm)"},
		{"freezing", ":'|"},
		{"ghost", "(BOO)"},
		{"groucho", "(jk)"},
		{"heart", "(L)"},
		{"inlove", ":]"},
		{"kiss", "(ff)"},
		{"laughing", "(lol)"},
		{"laughing", ":D"},
		{"lips", "(K)"},
		{"ninja", "(J)"},
		{"party", "<o)"},
		{"princess", ":}"},
		{"punch", "*|"},
		{"rofl", "(rofl)"},
		{"rose", "(F)"},
		{"sad", ":("},
		{"secret", ":-*"},
		{"sleepy", "|-)"},
		{"smirk", "^o)"},
		{"straight", ":|"},
		{"surprised", ":O"},
		{"surprised", ":-O"},
		{"think", "*-)"},
		{"tongueout", ":P"},
		{"vampire", ":["},
		{"wait", "(brb)"},
		{"wasntme", "8-)"},
		{"wink", ";)"},
		{"worried", ":S"},
		{"worried", ":-S"},
	};
	
	/**
	 * Rows for the "SKYPE" set, reached by both 'K' and 'B'. Most codes are lower-case words in
	 * parentheses, such as "(blush)" or "(cash)"; smile_desc_SKYPE spells the same words in upper
	 * case, "(BLUSH)" and "(CASH)". Trace: the row {"money", "(cash)"} yields "money", which
	 * fillResources maps to R.drawable.smiley_money. Single letters in parentheses are upper case
	 * in both families, so "(H)" named "heart" and "(F)" named "rose" read the same in either
	 * table.
	 */
	private static String[][] desc_smile_SKYPE = {
		{"ablush", "(blush)"},
		{"ablush", ":$"},
		{"amused", ":)"},
		{"amused", ":-)"},
		{"angel", "(angel)"},
		{"angry", "(angry)"},
		{"angry", ":@"},
		{"badill", "(:|"},
		{"badill", "(sweat)"},
		{"bandit", "(bandit)"},
		{"beer", "(beer)"},
		{"bow", "(bow)"},
		{"broken_heart", "(U)"},
		{"cake", "(^)"},
		{"call", "(call)"},
		{"chuckle", "(chuckle)"},
		{"clap", "(clap)"},
		{"clever", "(nerd)"},
		{"clever", "8-|"},
		{"clock", "(O)"},
		{"cocktail", "(D)"},
		{"coffee", "(coffee)"},
		{"cool", "8-)"},
		{"crying", ";("},
		{"dance", "(dance)"},
		{"dance", "\\O/"},
		{"devil", "(devil)"},
		{"doh", "(doh)"},
		{"donotchat", ":X"},
		{"dull", "|-("},
		{"email", "(e)"},
		{"emo", "(emo)"},
		{"envy", "(envy)"},
		{"evil", "]:)"},
		{"facepalm", "(facepalm)"},
		{"film", "(~)"},
		{"fingerdown", "(N)"},
		{"fingerscrossed", "(yn)"},
		{"fingerup", "(Y)"},
		{"flex", "(flex)"},
		{"handshake", "(handshake)"},
		{"happy", "(happy)"},
		{"heart", "(H)"},
		{"heart", "(inlove)"},
		{"heidy", "(heidy)"},
		{"hello", "(wave)"},
		{"highfive", "(highfive)"},
		{"hug", "(hug)"},
		{"hurry", "(waiting)"},
		{"kiss", ":*"},
		{"lalala", "(lalala)"},
		{"laughing", ":D"},
		{"makeup", "(makeup)"},
		{"mm", "(mm)"},
		{"money", "(cash)"},
		{"music", "(music)"},
		{"ninja", "(ninja)"},
		{"nod", "(nod)"},
		{"party", "(party)"},
		{"phone", "(mp)"},
		{"pizza", "(pi)"},
		{"puke", "(puke)"},
		{"punch", "(punch)"},
		{"rain", "(rain)"},
		{"rofl", "(rofl)"},
		{"rose", "(F)"},
		{"sad", ":("},
		{"shake", "(shake)"},
		{"skype", "(skype)"},
		{"sleepy", "|-)"},
		{"smirk", "(smirk)"},
		{"star", "(*)"},
		{"straight", ":|"},
		{"sun", "(sun)"},
		{"surprised", ":O"},
		{"talk", "(talk)"},
		{"think", "(think)"},
		{"tmi", "(tmi)"},
		{"tongueout", ":P"},
		{"tumbleweed", "(tumbleweed)"},
		{"wait", "(wait)"},
		{"wasntme", "(wasntme)"},
		{"whew", "(whew)"},
		{"wink", ";)"},
		{"wondering", ":^)"},
		{"worried", "(worry)"},
		{"worried", ":S"},
		{"yawn", "(yawn)"}
	};
	
	/**
	 * Rows for the "MYSPACE" set, returned for transport 'P'. Most codes are upper-case words
	 * between asterisks, and the word does not have to match the row name: "*WORRIED*" is named
	 * "sad", while "worried" here is "*FRAZZLED*". So the name that reaches fillResources for
	 * "*WORRIED*" is "sad", giving R.drawable.smiley_sad. ":\\" is the two characters colon and
	 * backslash.
	 */
	private static String[][] desc_smile_MYSPACE = {
		{"ablush", ":-["},
		{"ablush", "*BLUSH*"},
		{"ablush", ":\\"},
		{"amused", "*HAPPY*"},
		{"angel", "O:-)"},
		{"angry", "*MAD*"},
		{"badill", ":-&"},
		{"beer", "*BEER*"},
		{"clever", "*GEEK*"},
		{"clever", "*NERD*"},
		{"crying", ":(("},
		{"crying", "*CRYING*"},
		{"devil", "*DEVIL*"},
		{"donotchat", ":-X"},
		{"fingerdown", "*THUMBS DOWN*"},
		{"fingerup", "*THUMBS UP*"},
		{"heart", "*HEART*"},
		{"hello", "B-)"},
		{"laughing", "*BIGSMILE*"},
		{"laughing", "*LAUGH*"},
		{"lips", "*KISS*"},
		{"party", "<:-P"},
		{"rose", "@}->--"},
		{"sad", ":{"},
		{"sad", "*SIDEFROWN*"},
		{"sad", "*WORRIED*"},
		{"straight", "*STRAIGHT*"},
		{"surprised", "*SCARED*"},
		{"tongueout", "*TONGUE*"},
		{"wink", "*WINK*"},
		{"worried", "*FRAZZLED*"},
		{"yawn", "*YAWN*"}
	};
	
	/**
	 * Rows for the "RENREN" set, returned for transport 'D'. Every code is a string of Unicode
	 * escapes wrapped in parentheses, and smile_desc_RENREN holds the same rows in the same order.
	 * Many of these escaped codes reappear unchanged in the ALL tables, so transport '$' covers
	 * them too. Names such as "sick", "chuckle" and "mm" have their own drawables in
	 * fillResources.
	 */
	private static String[][] desc_smile_RENREN = {
		{"amused", "(\u0435\u0455\u00ae\u0437\u00ac\u2018)"},
		{"sad", "(\u0439\u0459\u0455\u0438\u0457\u2021)"},
		{"angel", "(\u0435\u00ae\u0456\u0437\u0455\u045b)"},
		{"rofl", "(\u0435\u00a4\u00a7\u0437\u00ac\u2018)"},
		{"fingerscrossed", "(\u0435\u040f\u0407\u0437\u20ac\u00b1)"},
		{"crying", "(\u0435\u201c\u00ad)"},
		{"angry", "(\u0437\u201d\u045f\u0436\u00b0\u201d)"},
		{"clever", "(\u0434\u2116\u00a6\u0435\u2018\u2020\u0435\u00ad\u0452)"},
		{"tongueout", "(\u0438\u00b0\u0453\u0437\u0459\u00ae)"},
		{"sick", "(\u0437\u201d\u045f\u0437\u2014\u2026)"},
		{"wink", "(\u0435\u00b0\u0491\u0435\u00b0\u00ac)"},
		{"whew", "(\u0436\u00b1\u2014)"},
		{"surprised", "(\u0436\u0453\u0409\u0436\u0403\u0452)"},
		{"doh", "(\u0435\u203a\u00a7)"},
		{"puke", "(\u0435\u0452\u0452)"},
		{"cool", "(\u0439\u2026\u00b7)"},
		{"flirt_male", "(\u0436\u00b5\u0403\u0435\u040f\u0408\u0436\u00b0\u0491)"},
		{"dull", "(\u0436\u2122\u2022)"},
		{"heart", "(\u0438\u2030\u0406)"},
		{"wasntme", "(\u0436\u00b7\ufffd\u0436\u00b0\u201d)"},
		{"lips", "(\u0435\u0452\u00bb)"},
		{"donotchat", "(\u0434\u0405\u040f\u0435\ufffd\u0491)"},
		{"pizza", "(\u0435\u0452\u0453\u0439\u0490\u00ad)"},
		{"mm", "(\u0435\u040f\u0408\u0437\u0405\u00a9)"},
		{"laughing", "(\u0438\u00b0\u201e\u0437\u00ac\u2018)"},
		{"sleepy", "(\u0435\u040f\u2116\u0436\u00b0\u201d)"},
		{"drooling", "(\u0438\u20ac\u201d)"},
		{"chuckle", "(\u0435\u0403\u00b7\u0437\u00ac\u2018)"},
		{"yawn", "(\u0435\u203a\u00b0)"},
		{"shake", "(\u0434\u0451\u040c)"},
		{"talk", "(\u0436\u0453\u0409\u0438\u00ae\u00b6)"}
	};
	
	/**
	 * Rows for the set stored under the key "MIG33" and returned for transport '3'; the map key
	 * differs from the field name, so lookups must use "MIG33". Several names in this set reach
	 * existing pictures through aliases in fillResources: "veryhappy" gives smiley_laughing,
	 * "cheeky" gives smiley_tongueout, "nerd" gives smiley_clever, "disgust" gives smiley_worried
	 * and "curious" gives smiley_smirk. In source, ":\">" is colon, double quote, greater-than.
	 */
	private static String[][] desc_smile_MIG = {
		{"angry", ":@"},
		{"annoyed", "8-)"},
		{"cheeky", ":p"},
		{"cool", "B-)"},
		{"crying", ":'("},
		{"curious", "^o)"},
		{"disgust", ":S"},
		{"happy", ":)"},
		{"kiss", ":-*"},
		{"inlove", ":x"},
		{"nerd", "8-|"},
		{"sad", ":("},
		{"surprised", ":-O"},
		{"blushing", ":\">"},
		{"silent", ":-#"},
		{"sleepy", "|-)"},
		{"straight-faced", ":-|"},
		{"veryhappy", ":D"},
		{"wink", ";)"}
	};
	
	/**
	 * Rows for the "MAMBA" set, returned for transport '8'; smile_desc_MAMBA holds the same rows
	 * in the same order. Word codes are lower case between asterisks, so "*beer*" here and
	 * "*BEER*" in the AOL table are different strings. ":]" is named "rofl" in this set, giving
	 * R.drawable.smiley_rofl, and "love" reaches R.drawable.smiley_inlove through its alias in
	 * fillResources.
	 */
	private static String[][] desc_smile_MAMBA = {
		{"happy", ":)"},
		{"sad", ":("},
		{"wink", ";)"},
		{"confused", ":/"},
		{"surprised", "O_O"},
		{"surprised", ":O"},
		{"crying", ";("},
		{"rofl", ":]"},
		{"angry", "*angry*"},
		{"sleepy", "*sleep*"},
		{"beer", "*beer*"},
		{"laughing", ":D"},
		{"rose", "*flower*"},
		{"love", "*love*"},
		{"cool", "8)"},
		{"party", "*party*"},
	};
	
	/**
	 * Rows for the "WEIBO" set, returned for transport 'U'. Every code is a string of Unicode
	 * escapes in square brackets, and smile_desc_WEIBO holds the same rows in the same order. Two
	 * different codes share the name "sad". The names "shy", "shutup", "loveyou", "tear" and
	 * "bell" are aliases in fillResources for smiley_ablush, smiley_donotchat, smiley_inlove,
	 * smiley_crying and smiley_clock.
	 */
	private static String[][] desc_smile_WEIBO = {
		{"happy", "[\u0435\u2018\u00b5\u0435\u2018\u00b5]"},
		{"laughing", "[\u0435\ufffd\u00bb\u0435\ufffd\u00bb]"},
		{"rofl", "[\u0435\u201c\u20ac\u0435\u201c\u20ac]"},
		{"surprised", "[\u0435\u0452\u0453\u0439\u00a9\u0459]"},
		{"shy", "[\u0435\u00ae\u0456\u0437\u0455\u045b]"},
		{"wink", "[\u0436\u201c\u00a0\u0437\u045a\u0458]"},
		{"shutup", "[\u0439\u2013\u2030\u0435\ufffd\u0491]"},
		{"loveyou", "[\u0436\u201e\u203a\u0434\u0405\u00a0]"},
		{"tear", "[\u0436\u00b7\u0459]"},
		{"chuckle", "[\u0435\u0403\u00b7\u0437\u00ac\u2018]"},
		{"kiss", "[\u0438\u00a6\u0404\u0438\u00a6\u0404]"},
		{"sick", "[\u0437\u201d\u045f\u0437\u2014\u2026]"},
		{"silent", "[\u0435\u2122\u201c]"},
		{"angry", "[\u0436\u0402\u2019]"},
		{"thinking", "[\u0436\u0402\u045c\u0438\u0402\u0453]"},
		{"sleepy", "[\u0435\u203a\u00b0]"},
		{"disappointed", "[\u0435\u00a4\u00b1\u0436\u045a\u203a]"},
		{"cool", "[\u0439\u2026\u00b7]"},
		{"sad", "[\u0436\u201a\u0406\u0435\u201a\u00b7]"},
		{"heart", "[\u0435\u0457\u0453]"},
		{"cake", "[\u0438\u203a\u2039\u0437\u0456\u2022]"},
		{"sad", "[\u0435\u201a\u00b7\u0435\u0457\u0453]"},
		{"fingerdown", "[\u0435\u0458\u00b1]"},
		{"fingerup", "[\u0438\u0491\u0409]"},
		{"bell", "[\u0439\u0452\ufffd]"}
	};
	
	/**
	 * Rows for the "FETION" set, returned for transport 'H'; smile_desc_FETION holds the same rows
	 * in the same order. Letters inside codes are lower case, as in ":d", ":p", "(h)" and "(f)",
	 * which are not the ":D", "(H)" and "(F)" strings of other sets. Many names are aliases in
	 * fillResources: "awarmsmile" maps to smiley_rofl, "teeth" to smiley_baring_teeth, "eyeroll"
	 * to smiley_rollig_eyes, "great" to smiley_fingerup and "fool" to smiley_dull.
	 */
	private static String[][] desc_smile_FETION = {
		{"laughing", ":d"},
		{"wink", ";)"},
		{"naughty", ">:)"},
		{"smile", ":)"},
		{"surprised", ":-o"},
		{"tongueout", ":p"},
		{"awarmsmile", "(h)"},
		{"angry", ":@"},
		{"sad", ":("},
		{"cry", ":'("},
		{"sick", ":&"},
		{"teeth", "8o|"},
		{"sleepy", "|-)"},
		{"confidentiality", ":-#"},
		{"eyeroll", "8-)"},
		{"clock", "(o)"},
		{"heart", "(I)"},
		{"brokenheart", "(u)"},
		{"star", "(*)"},
		{"sun", "(#)"},
		{"rose", "(f)"},
		{"cake", "(^)"},
		{"coffee", "(c)"},
		{"disappointed", ":|"},
		{"confused", ":-/"},
		{"worried", ":s"},
		{"cocktail", ")-|"},
		{"angel", "o:-)"},
		{"thinking", ":?"},
		{"great", "(y)"},
		{"fool", ":b"},
		{"cool", "b)"},
	};
	
	/**
	 * Rows for the "MEINVZ" set, returned for transport '9'. Besides short faces it uses
	 * lower-case words between colons, such as ":kuss:" or ":sonne:", each a separate code.
	 * "heartless", "sunglasses", "giggling" and "hmm" are aliases in fillResources for
	 * smiley_broken_heart, smiley_cool, smiley_chuckle and smiley_wondering. smile_desc_MEINVZ
	 * lists these faces in another order, with ":P" moved near the end.
	 */
	private static String[][] desc_smile_MEINVZ = {
		{"smile", ":)"},
		{"laugting", ":D"},
		{"wink", ";)"},
		{"cry", ":(("},
		{"sad", ":("},
		{"tongueout", ":P"},
		{"bored", ":|"},
		{"blushing", ":*>"},
		{"inlove", ":x"},
		{"surprised", ":O"},
		{"worried", ":s"},
		{"sleepy", "|-)"},
		{"sick", ":&"},
		{"confused", ":^("},
		{"hmm", ":hmm:"},
		{"angry", "x("},
		{"kiss", ":kuss:"},
		{"sun", ":sonne:"},
		{"devil", ":teufel:"},
		{"angel", ":engel:"},
		{"heart", ":herz:"},
		{"heartless", ":herzlos:"},
		{"hug", ":umarmung:"},
		{"cake", ":torte:"},
		{"coffee", ":tasse:"},
		{"sunglasses", ":brille:"},
		{"party", ":party:"},
		{"giggling", ":hihi:"},
		{"alien", ":alien:"},
		{"emo", ":emo:"}
	};
	
	/**
	 * Rows for the "GADUGADU" set, returned for transport '1'; smile_desc_GADUGADU holds the same
	 * rows in the same order. Apart from five short faces, the codes are words in angle brackets
	 * such as "<haha>" or "<okok>". Through fillResources, "stress" maps to smiley_nail_biting,
	 * "ok" to smiley_nod and "listeningmusic" to smiley_dance.
	 */
	private static String[][] desc_smile_GADUGADU = {
		{"smile", ":)"},
		{"sad", ":("},
		{"wink", ";)"},
		{"tongueout", ":P"},
		{"angry", ":["},
		{"laughing", "<haha>"},
		{"rofl", "<rotfl>"},
		{"stress","<stres>"},
		{"donotchat","<milczek>"},
		{"ok", "<okok>"},
		{"kiss", "<buziak>"},
		{"rose", "<kwiatek>"},
		{"listeningmusic","<muza>"},
		{"thinking", "<my\u0415\u203ali>"}
	};
	
	/**
	 * Rows returned for transport '$' under the key "ALL_SMILES", pooled from the per-network
	 * tables, so a single code can carry several names. "8-)" appears as "annoyed", "clever",
	 * "cool", "eyeroll", "hello" and "wasntme", and ":D" as "laughing", "rofl" and "veryhappy".
	 * This class keeps all of those rows and does not choose between them. Rows are sorted neither
	 * by name nor by code length. The comma after the last row is allowed in a Java array
	 * initializer and adds no element.
	 */
	private static String[][] desc_smile_ALL = {
		{"ablush", ":\\"},
		{"ablush", ":-$"},
		{"ablush", ":-["},
		{"ablush", "(BLUSH)"},
		{"ablush", ":$"},
		{"ablush", "*BLUSH*"},
		{"ablush", "[\u0435\u00ae\u0456\u0437\u0455\u045b]"},
		{"alien", ":8)"},
		{"alien", ":alien:"},
		{"amused", ":)"},
		{"amused", ":-)"},
		{"amused", "*HAPPY*"},
		{"amused", "(\u0435\u0455\u00ae\u0437\u00ac\u2018)"},
		{"angel", "O:-)"},
		{"angel", "(A)"},
		{"angel", "O:)"},
		{"angel", "(ANGEL)"},
		{"angel", "(\u0435\u00ae\u0456\u0437\u0455\u045b)"},
		{"angel", "o:-)"},
		{"angel", ":engel:"},
		{"angry", "X-("},
		{"angry", "X-)"},
		{"angry", "X("},
		{"angry", "8OI"},
		{"angry", ">:-)"},
		{"angry", ">:-O"},
		{"angry", ">:O"},
		{"angry", ">:("},
		{"angry", "X-("},
		{"angry", "X("},
		{"angry", "x-("},
		{"angry", ":@"},
		{"angry", "(ANGRY)"},
		{"angry", "*MAD*"},
		{"angry", "(\u0437\u201d\u045f\u0436\u00b0\u201d)"},
		{"angry", "*angry*"},
		{"angry", "[\u0436\u0402\u2019]"},
		{"angry", ":["},
		{"angry", "x("},
		{"annoyed", "(SR)"},
		{"annoyed", ":-@"},
		{"annoyed", ":-|"},
		{"annoyed", ":-\\"},
		{"annoyed", "8-)"},
		{"awarmsmile", "(h)"},
		{"badill", "(:|"},
		{"badill", "+O("},
		{"badill", ":-&"},
		{"badill", "(SWEAT)"},
		{"bandit", "(BANDIT)"},
		{"baring_teeth", "8O|"},
		{"bayan", "[:]||[:]"},
		{"beer", "*BEER*"},
		{"beer", "(B)"},
		{"beer", "|~|D"},
		{"beer", "(BEER)"},
		{"beer", "*beer*"},
		{"clock", "[\u0439\u0452\ufffd]"},
		{"blinking", ";-)"},
		{"blushing", ":-["},
		{"blushing", ":\">"},
		{"blushing", ":*>"},
		{"bomb", "@="},
		{"bored", ":|"},
		{"bow", "(BOW)"},
		{"broken_heart", "=(("},
		{"broken_heart", "(U)"},
		{"broken_heart", ":BROKENHEART:"},
		{"broken_heart", "</3"},
		{"broken_heart", "(u)"},
		{"cake", "(^)"},
		{"cake", ":CAKE:"},
		{"cake", "[\u0438\u203a\u2039\u0437\u0456\u2022]"},
		{"cake", ":torte:"},
		{"cake", "(^)"},
		{"call", ":-C"},
		{"call", ":TELEPHONE:"},
		{"call", "(CALL)"},
		{"cantchat", ":-X"},
		{"cheeky", ":p"},
		{"chuckle", "(CHUCKLE)"},
		{"chuckle", "(\u0435\u0403\u00b7\u0437\u00ac\u2018)"},
		{"chuckle", "[\u0435\u0403\u00b7\u0437\u00ac\u2018]"},
		{"clap", "=D>"},
		{"clap", "(CLAP)"},
		{"clever", ":-B"},
		{"clever", "8-)"},
		{"clever", "8)"},
		{"clever", "B-)"},
		{"clever", "B)"},
		{"clever", "8-|"},
		{"clever", "(NERD)"},
		{"clever", "*GEEK*"},
		{"clever", "*NERD*"},
		{"clever", "(\u0434\u2116\u00a6\u0435\u2018\u2020\u0435\u00ad\u0452)"},
		{"clock", "(O)"},
		{"clock", "(o)"},
		{"clown", ":O)"},
		{"cocktail", "(D)"},
		{"cocktail", ")-|"},
		{"coffee", "(CC)"},
		{"coffee", ":COFFEE:"},
		{"coffee", "(c)"},
		{"coffee", ":tasse:"},
		{"cold", ":COLD:"},
		{"confidentiality", ":-#"},
		{"confused", ":-/"},
		{"confused", "O_O"},
		{"confused", "o.O"},
		{"confused", "O.o"},
		{"confused", ":-\\"},
		{"confused", ":/"},
		{"confused", ":-/"},
		{"confused", ":h\u0413\u00a4:"},
		{"cool", "B-)"},
		{"cool", "8-)"},
		{"cool", "(H)"},
		{"cool", "[\u0439\u2026\u00b7]"},
		{"cool", "8-|"},
		{"cool", "8|"},
		{"cool", "B-|"},
		{"cool", "B|"},
		{"cool", "(H)"},
		{"cool", "(\u0439\u2026\u00b7)"},
		{"cool", "b)"},
		{"cool", "8)"},
		{"cowboy", "<):)"},
		{"crying", ":(("},
		{"crying", ":'("},
		{"crying", ":'-("},
		{"crying", ";("},
		{"crying", "*CRYING*"},
		{"crying", ";("},
		{"dance", "(DANCE)"},
		{"dance", "\\O/"},
		{"day_dreaming", "8->"},
		{"devil", "(6)"},
		{"devil", ">:)"},
		{"devil", ">:-)"},
		{"devil", "]:->"},
		{"devil", "3:-)"},
		{"devil", "3:)"},
		{"devil", "}:)"},
		{"devil", "(6)"},
		{"devil", "(DEVIL)"},
		{"devil", "*DEVIL*"},
		{"devil", ":teufel:"},
		{"disappointed", ":-$"},
		{"disappointed", ":|"},
		{"disappointed", "[\u0435\u00a4\u00b1\u0436\u045a\u203a]"},
		{"disgust", ":S"},
		{"doh", "(\u0435\u203a\u00a7)"},
		{"doh", "(DOH)"},
		{"donotchat", ":X"},
		{"donotchat", ":-X"},
		{"donotchat", "(\u0434\u0405\u040f\u0435\ufffd\u0491)"},
		{"donotchat", "[-("},
		{"donotchat", ":-#"},
		{"donotchat", "<milczek>"},
		{"crying", "(\u0435\u201c\u00ad)"},
		{"dont_see", "X_X"},
		{"drinking", "*DRINK*"},
		{"drooling", "=P~"},
		{"dull", "|-("},
		{"dull", "8-}"},
		{"dull", "(\u0436\u2122\u2022)"},
		{"dull", ":^)"},
		{"earth", ":EARTH:"},
		{"email", "(E)"},
		{"emo", "(EMO)"},
		{"emo", ":emo:"},
		{"envy", "(V)"},
		{"envy", "(ENVY)"},
		{"evil", "^O)"},
		{"evil", "(SC"},
		{"eyebrow", "/:)"},
		{"eyebrow", "*-)"},
		{"eyelashes", ";;)"},
		{"eyeroll", "8-)"},
		{"facepalm", "(FACEPALM)"},
		{"fallingasleep", "*TIRED*"},
		{"fingerdown", ":-Q"},
		{"fingerdown", "(N)"},
		{"fingerdown", "(-1)"},
		{"cool", "B-)"},
		{"fingerdown", "*THUMBS DOWN*"},
		{"fingerdown", "(N)"},
		{"fingerdown", "[\u0435\u0458\u00b1]"},
		{"fingerscrossed", "(YN)"},
		{"fingerup", ":-BD"},
		{"fingerup", "(Y)"},
		{"fingerup", "(+1)"},
		{"fingerup", "*THUMBS UP*"},
		{"fingerup", "(y)"},
		{"fingerup", "[\u0438\u0491\u0409]"},
		{"flex", "(FLEX)"},
		{"flirt_male", "(\u0436\u00b5\u0403\u0435\u040f\u0408\u0436\u00b0\u0491)"},
		{"email", "(E)"},
		{"flirt_male", "(FM)"},
		{"fool", ":b"},
		{"freezing", ":'|"},
		{"ghost", "(BOO)"},
		{"giggling", ":hihi:"},
		{"fingerup", "(y)"},
		{"sick", ":-!"},
		{"groucho", "(JK)"},
		{"handshake", "(HANDSHAKE)"},
		{"happy", "(HAPPY)"},
		{"happy", "(FR)"},
		{"happy", ":)"},
		{"heart", "(H)"},
		{"heart", "*HEART*"},
		{"heart", "<3"},
		{"evil", "]:)"},
		{"heart", "<3"},
		{"heart", "(INLOVE)"},
		{"heart", "(L)"},
		{"heart", ":herz:"},
		{"heart", "(I)"},
		{"broken_heart", ":herzlos:"},
		{"heidy", "(HEIDY)"},
		{"hello", "B-)"},
		{"hello", "(H)"},
		{"film", "(~)"},
		{"hello", ":-H"},
		{"hello", "8-)"},
		{"highfive", "(HIGHFIVE)"},
		{"hmm", ":hmm:"},
		{"fingerdown", "(N)"},
		{"hug", "(HUG)"},
		{"hug", ">:D<"},
		{"hug", ":umarmung:"},
		{"hurry", ":!!"},
		{"hurry", "(WAITING)"},
		{"hypnotized", "@-)"},
		{"hypnotized", "-)"},
		{"confused", ":/"},
		{"inlove", ":]"},
		{"inlove", ":X"},
		{"inlove", "*IN LOVE*"},
		{"inlove", "(LO)"},
		{"inlove", "<3"},
		{"inlove", ":x"},
		{"kiss", "(FF)"},
		{"kiss", ":kuss:"},
		{"kiss", ":-*"},
		{"kiss", "[\u0438\u00a6\u0404\u0438\u00a6\u0404]"},
		{"kiss", "<buziak>"},
		{"kiss", ":-{}"},
		{"kiss", ":*"},
		{"kiss", "*KISSING*"},
		{"fingerup", "(Y)"},
		{"lalala", "(LALALA)"},
		{"lamp", ":IDEA:"},
		{"laughing", ":d"},
		{"laughing", ":D"},
		{"laughing", "<haha>"},
		{"laughing", ":))"},
		{"laughing", ":D"},
		{"laughing", "(\u0438\u00b0\u201e\u0437\u00ac\u2018)"},
		{"laughing", "[\u0435\ufffd\u00bb\u0435\ufffd\u00bb]"},
		{"lips", ":*"},
		{"lips", "*KISS*"},
		{"lips", ":-*"},
		{"listeningmusic", "<muza>"},
		{"listeningmusic", "[:-}"},
		{"lol", ":-D"},
		{"makeup", "(MAKEUP)"},
		{"mm", "(MM)"},
		{"money", "(CASH)"},
		{"money", "($)"},
		{"moon", "(S)"},
		{"laughing", "(LOL)"},
		{"hello", "(WAVE)"},
		{"music", "(MUSIC)"},
		{"music", "[:-}"},
		{"nerd", "8-|"},
		{"ninja", "(J)"},
		{"ninja", "(NINJA)"},
		{"nothingtosay", ":-$"},
		{"ok", "<okok>"},
		{"on_phone", ":)]"},
		{"party", "<:-P"},
		{"party", "*DANCE*"},
		{"party", "<:O)"},
		{"party", "(PARTY)"},
		{"party", "<:-P"},
		{"party", "*party*"},
		{"party", ":party:"},
		{"party", "<:-P"},
		{"phone", "(MP)"},
		{"pizza", "(PI)"},
		{"pizza", "(\u0435\u0452\u0453\u0439\u0490\u00ad)"},
		{"pizza", "(PL)"},
		{"punch", "(PUNCH)"},
		{"rain", ":RAIN:"},
		{"rofl", ":D"},
		{"rofl", "(ROTFL)"},
		{"rofl", "=))"},
		{"rofl", ":]"},
		{"rofl", "(\u0435\u00a4\u00a7\u0437\u00ac\u2018)"},
		{"rofl", "(ROFL)"},
		{"rollig_eyes", "8-|"},
		{"rose", "@}->--"},
		{"rose", "(f)"},
		{"rose", "(F)"},
		{"rose", "<kwiatek>"},
		{"sad", ":["},
		{"party", "<:-P"},
		{"sad", "*WORRIED*"},
		{"rose", "(F)"},
		{"sad", "*SIDEFROWN*"},
		{"sad", "[\u0436\u201a\u0406\u0435\u201a\u00b7]"},
		{"sad", ":-("},
		{"shake", "(SHAKE)"},
		{"sick", ":&"},
		{"silent", ":-#"},
		{"skype", "(SKYPE)"},
		{"fingerscrossed", "(\u0435\u040f\u0407\u0437\u20ac\u00b1)"},
		{"sleepy", "|-)"},
		{"sleepy", "*sleep*"},
		{"sleepy", "I-)"},
		{"smile", ":]"},
		{"smile", ":-)"},
		{"party", "<:O)"},
		{"party", "<O)"},
		{"star", "(*)"},
		{"star", ":STAR:"},
		{"straight", ":-|"},
		{"stress", "<stres>"},
		{"straight", ":-|"},
		{"straight", ":-|"},
		{"straight", ":|"},
		{"sun", "(#)"},
		{"sun", ":sonne:"},
		{"sunglasses", ":brille:"},
		{"surprised", "=-O"},
		{"surprised", ":-o"},
		{"surprised", "[\u0435\u0452\u0453\u0439\u00a9\u0459]"},
		{"surprised", "O_O"},
		{"princess", ":}"},
		{"surprised", ":o"},
		{"heart", "(\u0438\u2030\u0406)"},
		{"laughing", ":D"},
		{"surprised", ":O"},
		{"surprised", ":-O"},
		{"talk", "(\u0436\u0453\u0409\u0438\u00ae\u00b6)"},
		{"talk", "(TALK)"},
		{"talk_hand", "=;"},
		{"rose", "@}->--"},
		{"thinking", "*-)"},
		{"thinking", ":-?"},
		{"thinking", "(THINK)"},
		{"laughing", "*BIGSMILE*"},
		{"curious", "^o)"},
		{"rain", "(RAIN)"},
		{"thinking", "<mysli>"},
		{"thinking", "[\u0436\u0402\u045c\u0438\u0402\u0453]"},
		{"drooling", "(\u0438\u20ac\u201d)"},
		{"thinking", ":?"},
		{"thumbsup", "*THUMBS UP*"},
		{"thinking", "(DT)"},
		{"happy", ":)"},
		{"timeout", ":-T"},
		{"tmi", "(TMI)"},
		{"rose", "(F)"},
		{"straight", ":-/"},
		{"sad", ":("},
		{"tongueout", ":p"},
		{"tongueout", ":-P"},
		{"tongueout", ":P"},
		{"tongueout", "=P"},
		{"tongueout", ">:P"},
		{"tongueout", "(\u0438\u00b0\u0453\u0437\u0459\u00ae)"},
		{"tongueout", "*TONGUE*"},
		{"smirk", "(SMIRK)"},
		{"sad", ":{"},
		{"inlove", ":x"},
		{"sad", "(\u0439\u0459\u0455\u0438\u0457\u2021)"},
		{"tumbleweed", "(TUMBLEWEED)"},
		{"vampire", ":["},
		{"lips", "(\u0435\u0452\u00bb)"},
		{"veryhappy", ":D"},
		{"happy", "[\u0435\u2018\u00b5\u0435\u2018\u00b5]"},
		{"wait", ":WAIT:"},
		{"wait", "(WAIT)"},
		{"mm", "(\u0435\u040f\u0408\u0437\u0405\u00a9)"},
		{"waiting", ":-W"},
		{"wasntme", "^#(^"},
		{"wasntme", "(\u0436\u00b7\ufffd\u0436\u00b0\u201d)"},
		{"sleepy", "(\u0435\u040f\u2116\u0436\u00b0\u201d)"},
		{"wasntme", "8-)"},
		{"wasntme", "(WASNTME)"},
		{"wet", ":WET:"},
		{"whew", "(WHEW)"},
		{"whew", "(\u0436\u00b1\u2014)"},
		{"surprised", "(\u0436\u0453\u0409\u0436\u0403\u0452)"},
		{"whew", "#:-S"},
		{"whew", "#-O"},
		{"wince", ">.<"},
		{"sleepy", "[\u0435\u203a\u00b0]"},
		{"cantchat", "[\u0439\u2013\u2030\u0435\ufffd\u0491]"},
		{"silent", "[\u0435\u2122\u201c]"},
		{"sick", "[\u0437\u201d\u045f\u0437\u2014\u2026]"},
		{"straight", "*STRAIGHT*"},
		{"smug", ":->"},
		{"rofl", "[\u0435\u201c\u20ac\u0435\u201c\u20ac]"},
		{"sun", ":SUN:"},
		{"smirk", "^O)"},
		{"wink", ";)"},
		{"wink", ";-)"},
		{"wink", "(\u0435\u00b0\u0491\u0435\u00b0\u00ac)"},
		{"smile", "=)"},
		{"smile", ":)"},
		{"teeth", "8o|"},
		{"stop", "*STOP*"},
		{"sleepy", "|-("},
		{"sad", "[\u0435\u201a\u00b7\u0435\u0457\u0453]"},
		{"sleepy", "|-)"},
		{"silent", ":-$"},
		{"sigh", ":-<"},
		{"sick", "(\u0437\u201d\u045f\u0437\u2014\u2026)"},
		{"naughty", ">:)"},
		{"crying", "[\u0436\u00b7\u0459]"},
		{"shake", "(\u0434\u0451\u040c)"},
		{"rock_on", "\\M/"},
		{"sad", "=("},
		{"rofl", "<rotfl>"},
		{"wasntme", "(CH)"},
		{"wait", "(BRB)"},
		{"punch", "*|"},
		{"wink", "[\u0436\u201c\u00a0\u0437\u045a\u0458]"},
		{"wits_end", "~X("},
		{"puke", "(PUKE)"},
		{"puke", ":-&"},
		{"puke", "(\u0435\u0452\u0452)"},
		{"sun", "(SUN)"},
		{"heart", "[\u0435\u0457\u0453]"},
		{"wink", "*WINK*"},
		{"wits_end", "(MD)"},
		{"wondering", ":^)"},
		{"worried", ":-S"},
		{"wondering", "(TR)"},
		{"nod", "(NOD)"},
		{"worried", ":S"},
		{"worried", "*FRAZZLED*"},
		{"surprised", "=O"},
		{"nail_biting", "(HU)"},
		{"nail_biting", ":-SS"},
		{"surprised", "*SCARED*"},
		{"money", ":MONEY:"},
		{"music", "(NT)"},
		{"mad", ":-\\"},
		{"inlove", "[\u0436\u201e\u203a\u0434\u0405\u00a0]"},
		{"inlove", "*love*"},
		{"moon", ":MOON:"},
		{"loser", "L-)"},
		{"lips", "(K)"},
		{"worried", "(WORRY)"},
		{"party", "*DANCE*"},
		{"liar", ":^O"},
		{"worried", ";-("},
		{"laughing", "=D"},
		{"laughing", ":-D"},
		{"laughing", "*LAUGH*"},
		{"laughing", "*JOKINGLY*"},
		{"yawn", ":-@"},
		{"yawn", "(\u0435\u203a\u00b0)"},
		{"yawn", "(YAWN)"},
		{"worried", ":s"},
		{"rose", "*flower*"},
		{"yawn", "|-)"},
		{"yawn", "*YAWN*"},
	};
	
	/**
	 * Rows for the "YAHOO" set in the smile_desc_* family, registered under the true key and
	 * returned by getSmileToDescByTransport for 'Y'. The shape is the same name-then-code as
	 * desc_smile_YAHOO, but blank lines split the rows into runs. The first run holds longer codes
	 * such as "*DANCE*", "@}->--" and ":-SS", and the last run holds short ones such as ":)" and
	 * ";)". No method of this class walks the rows, so the order reaches callers unchanged. This
	 * table adds "/:-)" and "-)".
	 */
	private static String[][] smile_desc_YAHOO = {
		{"party", "*DANCE*"},
		{"beer", "*BEER*"},
		{"rose", "@}->--"},
		{"angel", "O:-)"},
		{"cowboy", "<):)"},
		{"fingerup", ":-BD"},
		{"hug", ">:D<"},
		{"nail_biting", ":-SS"},
		{"party", "<:-P"},
		{"rock_on", "\\M/"},
		{"wasntme", "^#(^"},
		{"whew", "#:-S"},
		
		{"angel", "(A)"},
		{"angry", "X-("},
		{"angry", "X-)"},
		{"badill", "(:|"},
		{"badill", "+O("},
		{"broken_heart", "=(("},
		{"call", ":-C"},
		{"clap", "=D>"},
		{"clever", ":-B"},
		{"clown", ":O)"},
		{"confused", ":-/"},
		{"cool", "B-)"},
		{"crying", ":(("},
		{"day_dreaming", "8->"},
		{"devil", "(6)"},
		{"devil", ">:)"},
		{"donotchat", "[-("},
		{"dont_see", "X_X"},
		{"drooling", "=P~"},
		{"dull", "8-}"},
		{"eyebrow", "/:)"},
		{"eyebrow", "/:-)"},
		{"eyelashes", ";;)"},
		{"fingerdown", ":-Q"},
		{"heart", "(L)"},
		{"hello", "(H)"},
		{"hello", ":-H"},
		{"hurry", ":!!"},
		{"hypnotized", "@-)"},
		{"kiss", ":-*"},
		{"laughing", ":))"},
		{"laughing", ":-))"},
		{"liar", ":^O"},
		{"lips", "(K)"},
		{"loser", "L-)"},
		{"on_phone", ":)]"},
		{"puke", ":-&"},
		{"rofl", "=))"},
		{"rollig_eyes", "8-|"},
		{"sigh", ":-<"},
		{"silent", ":-$"},
		{"sleepy", "|-)"},
		{"sleepy", "I-)"},
		{"smug", ":->"},
		{"surprised", ":-O"},
		{"think", ":-?"},
		{"timeout", ":-T"},
		{"tongueout", ":-P"},
		{"tongueout", ">:P"},
		{"waiting", ":-W"},
		{"whew", "#-O"},
		{"wits_end", "~X("},
		{"worried", ":-S"},
		{"worried", ":-S"},
		
		{"ablush", ":$"},
		{"ablush", ":\\"},
		{"amused", ":)"},
		{"amused", ":-)"},
		{"angry", "X("},
		{"inlove", ":X"},
		{"baring_teeth", ":D"},
		{"baring_teeth", ":-D"},
		{"sad", ":("},
		{"straight", ":|"},
		{"talk_hand", "=;"},
		{"wink", ";)"},
		{"wink", ";-)"},
		{"hypnotized", "-)"},
		{"listeningmusic", ":-\""},
		
	};
	
	/**
	 * Rows for the "ICQ" set under the true key; they equal desc_smile_ICQ row for row in the same
	 * order. Because they are two separate array literals, getSmileToDescByTransport('I') and
	 * getDescToSmileByTransport('I') return distinct array objects with equal content. The
	 * trailing comma adds no element.
	 */
	private static String[][] smile_desc_ICQ = {
		{"surprised", "=-O"},
		{"angel", "O:-)"},
		{"nothingtosay", ":-$"},
		{"sad", ":-("},
		{"smile", ":-)"},
		{"blinking", ";-)"},
		{"cool", "8-)"},
		{"tongueout", ":-P"},
		{"listeningmusic", "[:-}"},
		{"laughing", "*JOKINGLY*"},
		{"fallingasleep", "*TIRED*"},
		{"crying", ":'-("},
		{"gross", ":-!"},
		{"kiss", "*KISSING*"},
		{"stop", "*STOP*"},
		{"kiss", ":-{}"},
		{"blushing", ":-["},
		{"devil", "]:->"},
		{"rose", "@}->--"},
		{"cantchat", ":-X"},
		{"bomb", "@="},
		{"mad", ":-\\"},
		{"thumbsup", "*THUMBS UP*"},
		{"drinking", "*DRINK*"},
		{"lol", ":-D"},
		{"inlove", "*IN LOVE*"},
	};
	
	
	/**
	 * Rows for the "ODN" set under the true key, in two runs. The first run holds all the
	 * four-character parenthesized codes, such as "(CH)", "(SR)" and "(PL)"; every code in the
	 * second run is three characters long, such as ":-)" or "(H)". ":-@" is named "annoyed" here,
	 * while in the YANDEX tables it is "yawn".
	 */
	private static String[][] smile_desc_ODN = {
		{"wasntme", "(CH)"},
		{"inlove", "(LO)"},
		{"annoyed", "(SR)"},
		{"nail_biting", "(HU)"},
		{"wondering", "(TR)"},
		{"wits_end", "(MD)"},
		{"happy", "(FR)"},
		{"think", "(DT)"},
		{"coffee", "(CC)"},
		{"pizza", "(PI)"},
		{"pizza", "(PL)"},
		{"music", "(NT)"},
		
		{"amused", ":-)"},
		{"sad", ":-("},
		{"wink", ";-)"},
		{"laughing", ":-D"},
		{"annoyed", ":-@"},
		{"evil", "^O)"},
		{"worried", ":-S"},
		{"eyebrow", "*-)"},
		{"annoyed", ":-|"},
		{"angry", "8OI"},
		{"crying", ":'("},
		{"tongueout", ":-P"},
		{"ablush", ":-$"},
		{"surprised", ":-O"},
		{"yawn", "|-)"},
		{"sleepy", "|-("},
		{"cool", "(H)"},
		{"evil", "(SC"},
		{"fingerup", "(Y)"},
		{"fingerdown", "(N)"},
		{"heart", "(L)"},
		{"broken_heart", "(U)"},
		{"lips", "(K)"},
		{"rose", "(F)"},
		{"star", "(*)"},
		{"cake", "(^)"},
		{"beer", "(B)"},
		{"cocktail", "(D)"},
		{"money", "($)"},
		{"email", "(E)"},
		{"moon", "(S)"},
	};
	
	/**
	 * Rows for the "YANDEX" set under the true key, ordered so that code length never grows from
	 * one row to the next. The table starts with ":BROKENHEART:" at thirteen characters and
	 * ":TELEPHONE:" at eleven, passes through the six-character colon words and the four-character
	 * faces, and ends with the two-character "<3" and "@=". The rows otherwise match
	 * desc_smile_YANDEX's codes.
	 */
	private static String[][] smile_desc_YANDEX = {
		{"broken_heart", ":BROKENHEART:"},
		{"call", ":TELEPHONE:"},
		{"bayan", "[:]||[:]"},
		{"coffee", ":COFFEE:"},
		{"money", ":MONEY:"},
		{"earth", ":EARTH:"},
		{"rose", "@}->--"},
		{"wait", ":WAIT:"},
		{"cake", ":CAKE:"},
		{"rain", ":RAIN:"},
		{"cold", ":COLD:"},
		{"star", ":STAR:"},
		{"moon", ":MOON:"},
		{"lamp", ":IDEA:"},
		{"sun", ":SUN:"},
		{"wet", ":WET:"},
		{"crying", ":'-("},
		{"angry", ">:-)"},
		{"devil", ">:->"},
		{"devil", "]:->"},
		{"angel", "O:-)"},
		{"fingerup", "(+1)"},
		{"fingerdown", "(-1)"},
		{"beer", "|~|D"},
		{"music", "[:-}"},
		
		{"amused", ":-)"},
		{"wink", ";-)"},
		{"tongueout", ":-P"},
		{"cool", "B-)"},
		{"surprised", ":-O"},
		{"disappointed", ":-$"},
		{"laughing", ":-D"},
		{"sad", ":-("},
		{"yawn", ":-@"},
		{"ablush", ":-["},
		{"donotchat", ":-X"},
		{"confused", "O_O"},
		{"worried", ";-("},
		{"kiss", ":-*"},
		{"straight", ":-|"},
		{"inlove", "<3"},
		{"bomb", "@="},
	};
	
	/**
	 * The same rows as desc_smile_AOL, reordered into two runs. The first run holds every code of
	 * four or more characters, from "*THUMBS DOWN*" (thirteen) down to "<:-P" (four). The second
	 * run holds those of three or fewer, ending with "<3".
	 */
	private static String[][] smile_desc_AOL = {
		{"fingerdown", "*THUMBS DOWN*"},
		{"fingerup", "*THUMBS UP*"},
		{"beer", "*BEER*"},
		{"rose", "@}->--"},
		{"yawn", "*YAWN*"},
		{"angel", "O:-)"},
		{"angry", ">:-O"},
		{"devil", ">:-)"},
		{"devil", "]:->"},
		{"party", "<:-P"},
		
		{"ablush", ":-["},
		{"amused", ":-)"},
		{"angry", ">:O"},
		{"badill", ":-&"},
		{"clever", ":-B"},
		{"crying", ":'("},
		{"donotchat", ":-X"},
		{"hello", "8-)"},
		{"laughing", ":-D"},
		{"lips", ":-*"},
		{"sad", ":-("},
		{"straight", ":-|"},
		{"surprised", "=-O"},
		{"tongueout", ":-P"},
		{"wink", ";-)"},
		{"worried", ":-S"},
		{"heart", "<3"},
	};
	
	/**
	 * Rows for the "FACEBOOK" set under the true key, with no blank-line runs. Rows are grouped by
	 * name rather than code length, so the two-character ":)" follows the three-character ":-)".
	 * The thumbs code is lower-case "(y)", a different string from the "(Y)" used by the
	 * MSN_JABBER and SKYPE sets.
	 */
	private static String[][] smile_desc_FACEBOOK = {
		{"angel", "O:-)"},
		{"angel", "O:)"},
		{"angry", ">:("},
		{"angry", ">:-("},
		{"devil", "3:-)"},
		{"devil", "3:)"},
		{"smile", ":-)"},
		{"smile", ":)"},
		{"smile", ":]"},
		{"smile", "=)"},
		{"sad", ":-("},
		{"sad", ":("},
		{"sad", ":["},
		{"sad", "=("},
		{"surprised", ":-O"},
		{"surprised", ":O"},
		{"surprised", ":-o"},
		{"surprised", ":o"},
		{"laughing", ":-D"},
		{"laughing", ":D"},
		{"laughing", "=D"},
		{"tongueout", ":-P"},
		{"tongueout", ":P"},
		{"tongueout", "=P"},
		{"wink", ";-)"},
		{"wink", ";)"},
		{"kiss", ":-*"},
		{"kiss", ":*"},
		{"clever", "8-)"},
		{"clever", "8)"},
		{"clever", "B-)"},
		{"clever", "B)"},
		{"cool", "8-|"},
		{"cool", "8|"},
		{"cool", "B-|"},
		{"cool", "B|"},
		{"confused", "o.O"},
		{"confused", "O.o"},
		{"crying", ":'("},
		{"heart", "<3"},
		{"fingerup", "(y)"}
	};
	
	/**
	 * The same twelve rows as desc_smile_VKONTAKTE, reordered so that "@}->--" leads and the
	 * two-character ":D" comes last; this table is returned for both '4' and 'V'.
	 */
	private static String[][] smile_desc_VKONTAKTE = {
		{"rose", "@}->--"},
		{"confused", ":-\\"},
		{"amused", ":-)"},
		{"wink", ";-)"},
		{"sad", ":-("},
		{"tongueout", ":-P"},
		{"crying", ":'("},
		{"surprised", "=-O"},
		{"donotchat", ":-X"},
		{"ablush", ":-["},
		{"kiss", ":-*"},
		{"laughing", ":D"}
	};
	
	/**
	 * Rows for the "DEFAULT" set under the true key, in three runs by code length. The first run
	 * holds codes of four or more characters, from "*THUMBS DOWN*" to "<:-P"; the second only
	 * three-character codes such as ":-P"; the third only two-character codes such as ":P". So
	 * "<:-P", which contains ":-P", sits two runs ahead of ":P". Any unlisted transport character
	 * leads here.
	 */
	private static String[][] smile_desc_DEFAULT = {
		{"fingerdown", "*THUMBS DOWN*"},
		{"fingerup", "*THUMBS UP*"},
		{"heart", "*HEART*"},
		{"party", "*DANCE*"},
		{"beer", "*BEER*"},
		{"rose", "@}->--"},
		{"yawn", "*YAWN*"},
		{"angel", "O:-)"},
		{"angry", ">:-O"},
		{"crying", ":'-("},
		{"devil", "]:->"},
		{"devil", ">:-)"},
		{"party", "<:O)"},
		{"party", "<:-P"},
		
		{"ablush", ":-["},
		{"amused", ":-)"},
		{"angry", ">:O"},
		{"angry", "X-("},
		{"badill", ":-&"},
		{"broken_heart", "</3"},
		{"clever", ":-B"},
		{"crying", ":'("},
		{"devil", "}:)"},
		{"donotchat", ":-#"},
		{"donotchat", ":-X"},
		{"hello", "8-)"},
		{"hello", "B-)"},
		{"laughing", ":-D"},
		{"lips", ":-*"},
		{"sad", ":-("},
		{"straight", ":-/"},
		{"surprised", ":-O"},
		{"surprised", "=-O"},
		{"tongueout", ":-P"},
		{"wince", ">.<"},
		{"wink", ";-)"},
		{"worried", ":-S"},
		
		{"amused", ":)"},
		{"angry", "X("},
		{"confused", ":/"},
		{"heart", "<3"},
		{"laughing", ":D"},
		{"lips", ":*"},
		{"sad", ":("},
		{"surprised", ":O"},
		{"surprised", "=O"},
		{"tongueout", ":P"},
		{"wink", ";)"},
		{"worried", ":S"}
	};
	
	
	/**
	 * Rows for the "GOOGLE" set under the true key, equal to desc_smile_GOOGLE row for row; the
	 * trailing comma adds no element.
	 */
	private static String[][] smile_desc_GOOGLE = {
		{"amused", ":)"},
		{"amused", ":-)"},
		{"laughing", ":D"},
		{"wink", ";)"},
		{"crying", ":'("},
		{"surprised", ":-o"},
		{"confused", ":-/"},
		{"angry", "x-("},
		{"sad", ":("},
		{"cool", "B-)"},
		{"tongueout", ":P"},
		{"heart", "<3"},
		{"straight", ":-|"},
	};
	
	/**
	 * Rows for the "MSN_JABBER" set under the true key, in three runs. The first run gathers
	 * upper-case parenthesized words such as "(ROTFL)", "(LOL)" and "(BRB)" together with a few
	 * face codes. Every code in the middle run is three characters long, such as "(A)" or ":-S",
	 * and every code in the last run is two characters, such as ":$", ":]" and ":S".
	 */
	private static String[][] smile_desc_MSN_JABBER = {
		{"rofl", "(ROTFL)"},
		{"ghost", "(BOO)"},
		{"laughing", "(LOL)"},
		{"wait", "(BRB)"},
		{"annoyed", ":-\\"},
		{"confused", ";-\\"},
		{"flirt_male", "(FM)"},
		{"groucho", "(JK)"},
		{"kiss", "(FF)"},
		{"party", "<:O)"},
		
		{"alien", ":8)"},
		{"angel", "(A)"},
		{"badill", "+O("},
		{"baring_teeth", "8O|"},
		{"beer", "(B)"},
		{"clever", "8-|"},
		{"cool", "(H)"},
		{"crying", ":'("},
		{"devil", "(6)"},
		{"donotchat", ":-#"},
		{"dull", ":^)"},
		{"envy", "(V)"},
		{"fingerdown", "(N)"},
		{"fingerup", "(Y)"},
		{"freezing", ":'|"},
		{"heart", "(L)"},
		{"lips", "(K)"},
		{"ninja", "(J)"},
		{"party", "<O)"},
		{"rose", "(F)"},
		{"secret", ":-*"},
		{"sleepy", "|-)"},
		{"smirk", "^O)"},
		{"surprised", ":-O"},
		{"think", "*-)"},
		{"worried", ":-S"},
		
		{"ablush", ":$"},
		{"amused", ":)"},
		{"angry", ":@"},
		{"inlove", ":]"},
		{"laughing", ":D"},
		{"princess", ":}"},
		{"punch", "*|"},
		{"sad", ":("},
		{"straight", ":|"},
		{"surprised", ":O"},
		{"tongueout", ":P"},
		{"vampire", ":["},
		{"wink", ";)"},
		{"worried", ":S"},
	};
	
	
	/**
	 * Rows for the "SKYPE" set under the true key, spelled in upper case, with runs that shrink in
	 * code length. The first run holds parenthesized words of eight or more characters, led by
	 * "(TUMBLEWEED)" at twelve. The second holds only seven-character ones such as "(BLUSH)", and
	 * the third only six-character ones such as "(BEER)". After a mixed run of shorter words, the
	 * last two runs hold short faces such as "(U)" and ":$".
	 */
	private static String[][] smile_desc_SKYPE = {
		{"tumbleweed", "(TUMBLEWEED)"},
		{"handshake", "(HANDSHAKE)"},
		{"facepalm", "(FACEPALM)"},
		{"highfive", "(HIGHFIVE)"},
		{"chuckle", "(CHUCKLE)"},
		{"hurry", "(WAITING)"},
		{"wasntme", "(WASNTME)"},
		{"bandit", "(BANDIT)"},
		{"coffee", "(COFFEE)"},
		{"heart", "(INLOVE)"},
		{"lalala", "(LALALA)"},
		{"makeup", "(MAKEUP)"},
		
		{"ablush", "(BLUSH)"},
		{"angel", "(ANGEL)"},
		{"angry", "(ANGRY)"},
		{"badill", "(SWEAT)"},
		{"dance", "(DANCE)"},
		{"devil", "(DEVIL)"},
		{"happy", "(HAPPY)"},
		{"heidy", "(HEIDY)"},
		{"music", "(MUSIC)"},
		{"ninja", "(NINJA)"},
		{"party", "(PARTY)"},
		{"punch", "(PUNCH)"},
		{"shake", "(SHAKE)"},
		{"skype", "(SKYPE)"},
		{"smirk", "(SMIRK)"},
		{"think", "(THINK)"},
		{"worried", "(WORRY)"},
		
		{"beer", "(BEER)"},
		{"call", "(CALL)"},
		{"clap", "(CLAP)"},
		{"clever", "(NERD)"},
		{"envy", "(ENVY)"},
		{"flex", "(FLEX)"},
		{"hello", "(WAVE)"},
		{"money", "(CASH)"},
		{"puke", "(PUKE)"},
		{"rain", "(RAIN)"},
		{"rofl", "(ROFL)"},
		{"talk", "(TALK)"},
		{"wait", "(WAIT)"},
		{"whew", "(WHEW)"},
		{"yawn", "(YAWN)"},
		
		{"bow", "(BOW)"},
		{"doh", "(DOH)"},
		{"emo", "(EMO)"},
		{"hug", "(HUG)"},
		{"nod", "(NOD)"},
		{"sun", "(SUN)"},
		{"tmi", "(TMI)"},
		{"dance", "\\O/"},
		{"fingerscrossed", "(YN)"},
		{"mm", "(MM)"},
		{"phone", "(MP)"},
		{"pizza", "(PI)"},
		
		{"badill", "(:|"},
		{"broken_heart", "(U)"},
		{"cake", "(^)"},
		{"clever", "8-|"},
		{"clock", "(O)"},
		{"cocktail", "(D)"},
		{"cool", "8-)"},
		{"dull", "|-("},
		{"email", "(E)"},
		{"evil", "]:)"},
		{"film", "(~)"},
		{"fingerdown", "(N)"},
		{"fingerup", "(Y)"},
		{"heart", "(H)"},
		{"rose", "(F)"},
		{"rose", "(F)"},
		{"sleepy", "|-)"},
		{"star", "(*)"},
		{"wondering", ":^)"},
		
		{"ablush", ":$"},
		{"amused", ":)"},
		{"amused", ":-)"},
		{"angry", ":@"},
		{"crying", ";("},
		{"donotchat", ":X"},
		{"donotchat", ":X"},
		{"kiss", ":*"},
		{"laughing", ":D"},
		{"sad", ":("},
		{"straight", ":|"},
		{"surprised", ":O"},
		{"tongueout", ":P"},
		{"wink", ";)"},
		{"worried", ":S"},
	};
	
	/**
	 * Rows for the "MYSPACE" set under the true key, in runs whose code lengths never grow. The
	 * first run holds codes of eight or more characters such as "*WORRIED*". The following runs
	 * hold seven, then six, then four to five characters. Next comes a run of three-character
	 * codes such as ":-X", and the last run holds the two-character ":\\" and ":{".
	 */
	private static String[][] smile_desc_MYSPACE = {
		{"fingerdown", "*THUMBS DOWN*"},
		{"fingerup", "*THUMBS UP*"},
		{"sad", "*SIDEFROWN*"},
		{"laughing", "*BIGSMILE*"},
		{"straight", "*STRAIGHT*"},
		{"worried", "*FRAZZLED*"},
		{"sad", "*WORRIED*"},
		{"crying", "*CRYING*"},
		{"surprised", "*SCARED*"},
		{"tongueout", "*TONGUE*"},
		
		{"ablush", "*BLUSH*"},
		{"amused", "*HAPPY*"},
		{"devil", "*DEVIL*"},
		{"heart", "*HEART*"},
		{"laughing", "*LAUGH*"},
		
		{"beer", "*BEER*"},
		{"clever", "*GEEK*"},
		{"clever", "*NERD*"},
		{"lips", "*KISS*"},
		{"rose", "@}->--"},
		{"wink", "*WINK*"},
		{"yawn", "*YAWN*"},
		
		{"angry", "*MAD*"},
		{"angel", "O:-)"},
		{"party", "<:-P"},
		
		{"ablush", ":-["},
		{"badill", ":-&"},
		{"crying", ":(("},
		{"donotchat", ":-X"},
		{"hello", "B-)"},
		
		{"ablush", ":\\"},
		{"sad", ":{"},
	};
	
	
	/**
	 * Rows for the "RENREN" set under the true key, equal to desc_smile_RENREN row for row; the
	 * blank line only splits them into two runs.
	 */
	private static String[][] smile_desc_RENREN = {
		{"amused", "(\u0435\u0455\u00ae\u0437\u00ac\u2018)"},
		{"sad", "(\u0439\u0459\u0455\u0438\u0457\u2021)"},
		{"angel", "(\u0435\u00ae\u0456\u0437\u0455\u045b)"},
		{"rofl", "(\u0435\u00a4\u00a7\u0437\u00ac\u2018)"},
		{"fingerscrossed", "(\u0435\u040f\u0407\u0437\u20ac\u00b1)"},
		
		{"crying", "(\u0435\u201c\u00ad)"},
		{"angry", "(\u0437\u201d\u045f\u0436\u00b0\u201d)"},
		{"clever", "(\u0434\u2116\u00a6\u0435\u2018\u2020\u0435\u00ad\u0452)"},
		{"tongueout", "(\u0438\u00b0\u0453\u0437\u0459\u00ae)"},
		{"sick", "(\u0437\u201d\u045f\u0437\u2014\u2026)"},
		{"wink", "(\u0435\u00b0\u0491\u0435\u00b0\u00ac)"},
		{"whew", "(\u0436\u00b1\u2014)"},
		{"surprised", "(\u0436\u0453\u0409\u0436\u0403\u0452)"},
		{"doh", "(\u0435\u203a\u00a7)"},
		{"puke", "(\u0435\u0452\u0452)"},
		{"cool", "(\u0439\u2026\u00b7)"},
		{"flirt_male", "(\u0436\u00b5\u0403\u0435\u040f\u0408\u0436\u00b0\u0491)"},
		{"dull", "(\u0436\u2122\u2022)"},
		{"heart", "(\u0438\u2030\u0406)"},
		{"wasntme", "(\u0436\u00b7\ufffd\u0436\u00b0\u201d)"},
		{"lips", "(\u0435\u0452\u00bb)"},
		{"donotchat", "(\u0434\u0405\u040f\u0435\ufffd\u0491)"},
		{"pizza", "(\u0435\u0452\u0453\u0439\u0490\u00ad)"},
		{"mm", "(\u0435\u040f\u0408\u0437\u0405\u00a9)"},
		{"laughing", "(\u0438\u00b0\u201e\u0437\u00ac\u2018)"},
		{"sleepy", "(\u0435\u040f\u2116\u0436\u00b0\u201d)"},
		{"drooling", "(\u0438\u20ac\u201d)"},
		{"chuckle", "(\u0435\u0403\u00b7\u0437\u00ac\u2018)"},
		{"yawn", "(\u0435\u203a\u00b0)"},
		{"shake", "(\u0434\u0451\u040c)"},
		{"talk", "(\u0436\u0453\u0409\u0438\u00ae\u00b6)"}
	};
	
	/**
	 * Rows for the "MAMBA" set under the true key, equal to desc_smile_MAMBA row for row.
	 */
	private static String[][] smile_desc_MAMBA = {
		{"happy", ":)"},
		{"sad", ":("},
		{"wink", ";)"},
		{"confused", ":/"},
		{"surprised", "O_O"},
		{"surprised", ":O"},
		{"crying", ";("},
		{"rofl", ":]"},
		{"angry", "*angry*"},
		{"sleepy", "*sleep*"},
		{"beer", "*beer*"},
		{"laughing", ":D"},
		{"rose", "*flower*"},
		{"love", "*love*"},
		{"cool", "8)"},
		{"party", "*party*"},
	};
	
	/**
	 * Rows for the "WEIBO" set under the true key, equal to desc_smile_WEIBO row for row.
	 */
	private static String[][] smile_desc_WEIBO = {
		{"happy", "[\u0435\u2018\u00b5\u0435\u2018\u00b5]"},
		{"laughing", "[\u0435\ufffd\u00bb\u0435\ufffd\u00bb]"},
		{"rofl", "[\u0435\u201c\u20ac\u0435\u201c\u20ac]"},
		{"surprised", "[\u0435\u0452\u0453\u0439\u00a9\u0459]"},
		{"shy", "[\u0435\u00ae\u0456\u0437\u0455\u045b]"},
		{"wink", "[\u0436\u201c\u00a0\u0437\u045a\u0458]"},
		{"shutup", "[\u0439\u2013\u2030\u0435\ufffd\u0491]"},
		{"loveyou", "[\u0436\u201e\u203a\u0434\u0405\u00a0]"},
		{"tear", "[\u0436\u00b7\u0459]"},
		{"chuckle", "[\u0435\u0403\u00b7\u0437\u00ac\u2018]"},
		{"kiss", "[\u0438\u00a6\u0404\u0438\u00a6\u0404]"},
		{"sick", "[\u0437\u201d\u045f\u0437\u2014\u2026]"},
		{"silent", "[\u0435\u2122\u201c]"},
		{"angry", "[\u0436\u0402\u2019]"},
		{"thinking", "[\u0436\u0402\u045c\u0438\u0402\u0453]"},
		{"sleepy", "[\u0435\u203a\u00b0]"},
		{"disappointed", "[\u0435\u00a4\u00b1\u0436\u045a\u203a]"},
		{"cool", "[\u0439\u2026\u00b7]"},
		{"sad", "[\u0436\u201a\u0406\u0435\u201a\u00b7]"},
		{"heart", "[\u0435\u0457\u0453]"},
		{"cake", "[\u0438\u203a\u2039\u0437\u0456\u2022]"},
		{"sad", "[\u0435\u201a\u00b7\u0435\u0457\u0453]"},
		{"fingerdown", "[\u0435\u0458\u00b1]"},
		{"fingerup", "[\u0438\u0491\u0409]"},
		{"bell", "[\u0439\u0452\ufffd]"}
	};
	
	/**
	 * Rows for the set stored as "MIG33" under the true key, equal to desc_smile_MIG row for row;
	 * the trailing comma adds no element.
	 */
	private static String[][] smile_desc_MIG = {
		{"angry", ":@"},
		{"annoyed", "8-)"},
		{"cheeky", ":p"},
		{"cool", "B-)"},
		{"crying", ":'("},
		{"curious", "^o)"},
		{"disgust", ":S"},
		{"happy", ":)"},
		{"kiss", ":-*"},
		{"inlove", ":x"},
		{"nerd", "8-|"},
		{"sad", ":("},
		{"surprised", ":-O"},
		{"blushing", ":\">"},
		{"silent", ":-#"},
		{"sleepy", "|-)"},
		{"straight-faced", ":-|"},
		{"veryhappy", ":D"},
		{"wink", ";)"},
	};
	
	
	/**
	 * Rows for the "FETION" set under the true key, equal to desc_smile_FETION row for row, with
	 * blank lines splitting them into four runs.
	 */
	private static String[][] smile_desc_FETION = {
		{"laughing", ":d"},
		{"wink", ";)"},
		{"naughty", ">:)"},
		{"smile", ":)"},
		{"surprised", ":-o"},
		{"tongueout", ":p"},
		{"awarmsmile", "(h)"},
		
		{"angry", ":@"},
		{"sad", ":("},
		{"cry", ":'("},
		{"sick", ":&"},
		{"teeth", "8o|"},
		{"sleepy", "|-)"},
		{"confidentiality", ":-#"},
		{"eyeroll", "8-)"},
		
		{"clock", "(o)"},
		{"heart", "(I)"},
		{"brokenheart", "(u)"},
		{"star", "(*)"},
		{"sun", "(#)"},
		{"rose", "(f)"},
		{"cake", "(^)"},
		{"coffee", "(c)"},
		
		{"disappointed", ":|"},
		{"confused", ":-/"},
		{"worried", ":s"},
		{"cocktail", ")-|"},
		{"angel", "o:-)"},
		{"thinking", ":?"},
		{"great", "(y)"},
		{"fool", ":b"},
		{"cool", "b)"},
	};
	
	/**
	 * Rows for the "MEINVZ" set under the true key. The faces match desc_smile_MEINVZ, but the
	 * order differs, with ":P" placed after ":party:" in the last run.
	 */
	private static String[][] smile_desc_MEINVZ = {
		{"smile", ":)"},
		{"laughing", ":D"},
		{"wink", ";)"},
		{"cry", ":(("},
		{"sad", ":("},
		{"bored", ":|"},
		{"blushing", ":*>"},
		{"inlove", ":x"},
		{"surprised", ":O"},
		{"sleepy", "|-)"},
		{"sick", ":&"},
		{"confused", ":^("},
		{"hmm", ":hmm:"},
		{"angry", "x("},
		{"kiss", ":kuss:"},
		{"sun", ":sonne:"},
		{"worried", ":s"},
		{"devil", ":teufel:"},
		{"angel", ":engel:"},
		{"heart", ":herz:"},
		{"heartless", ":herzlos:"},
		{"hug", ":umarmung:"},
		{"cake", ":torte:"},
		{"coffee", ":tasse:"},
		{"sunglasses", ":brille:"},
		
		{"party", ":party:"},
		{"tongueout", ":P"},
		{"giggling", ":hihi:"},
		{"alien", ":alien:"},
		{"emo", ":emo:"},
	};
	
	/**
	 * Rows for the "GADUGADU" set under the true key, equal to desc_smile_GADUGADU row for row.
	 */
	private static String[][] smile_desc_GADUGADU = {
		{"smile", ":)"},
		{"sad", ":("},
		{"wink", ";)"},
		{"tongueout", ":P"},
		{"angry", ":["},
		{"laughing", "<haha>"},
		{"rofl", "<rotfl>"},
		{"stress","<stres>"},
		{"donotchat","<milczek>"},
		{"ok", "<okok>"},
		{"kiss", "<buziak>"},
		{"rose", "<kwiatek>"},
		{"listeningmusic","<muza>"},
		{"thinking", "<my\u0415\u203ali>"}
	};
	
	
	/**
	 * Pooled rows for transport '$' under the true key; as in desc_smile_ALL, a single code such
	 * as "8-)" or ":D" appears under several names, and which row applies is not decided here.
	 */
	private static String[][] smile_desc_ALL = {
		{"ablush", ":\\"},
		{"ablush", ":-$"},
		{"ablush", ":-["},
		{"ablush", "(BLUSH)"},
		{"ablush", ":$"},
		{"ablush", "*BLUSH*"},
		{"ablush", "[\u0435\u00ae\u0456\u0437\u0455\u045b]"},
		{"alien", ":8)"},
		{"alien", ":alien:"},
		{"amused", ":)"},
		{"amused", ":-)"},
		{"amused", "*HAPPY*"},
		{"amused", "(\u0435\u0455\u00ae\u0437\u00ac\u2018)"},
		{"angel", "O:-)"},
		{"angel", "(A)"},
		{"angel", "O:)"},
		{"angel", "(ANGEL)"},
		{"angel", "(\u0435\u00ae\u0456\u0437\u0455\u045b)"},
		{"angel", "o:-)"},
		{"angel", ":engel:"},
		{"angry", "X-("},
		{"angry", "X-)"},
		{"angry", "X("},
		{"angry", "8OI"},
		{"angry", ">:-)"},
		{"angry", ">:-O"},
		{"angry", ">:O"},
		{"angry", ">:("},
		{"angry", "X-("},
		{"angry", "X("},
		{"angry", "x-("},
		{"angry", ":@"},
		{"angry", "(ANGRY)"},
		{"angry", "*MAD*"},
		{"angry", "(\u0437\u201d\u045f\u0436\u00b0\u201d)"},
		{"angry", "*angry*"},
		{"angry", "[\u0436\u0402\u2019]"},
		{"angry", ":["},
		{"angry", "x("},
		{"annoyed", "(SR)"},
		{"annoyed", ":-@"},
		{"annoyed", ":-|"},
		{"annoyed", ":-\\"},
		{"annoyed", "8-)"},
		{"awarmsmile", "(h)"},
		{"badill", "(:|"},
		{"badill", "+O("},
		{"badill", ":-&"},
		{"badill", "(SWEAT)"},
		{"bandit", "(BANDIT)"},
		{"baring_teeth", "8O|"},
		{"bayan", "[:]||[:]"},
		{"beer", "*BEER*"},
		{"beer", "(B)"},
		{"beer", "|~|D"},
		{"beer", "(BEER)"},
		{"beer", "*beer*"},
		{"clock", "[\u0439\u0452\ufffd]"},
		{"blinking", ";-)"},
		{"blushing", ":-["},
		{"blushing", ":\">"},
		{"blushing", ":*>"},
		{"bomb", "@="},
		{"bored", ":|"},
		{"bow", "(BOW)"},
		{"broken_heart", "=(("},
		{"broken_heart", "(U)"},
		{"broken_heart", ":BROKENHEART:"},
		{"broken_heart", "</3"},
		{"broken_heart", "(u)"},
		{"cake", "(^)"},
		{"cake", ":CAKE:"},
		{"cake", "[\u0438\u203a\u2039\u0437\u0456\u2022]"},
		{"cake", ":torte:"},
		{"cake", "(^)"},
		{"call", ":-C"},
		{"call", ":TELEPHONE:"},
		{"call", "(CALL)"},
		{"cantchat", ":-X"},
		{"cheeky", ":p"},
		{"chuckle", "(CHUCKLE)"},
		{"chuckle", "(\u0435\u0403\u00b7\u0437\u00ac\u2018)"},
		{"chuckle", "[\u0435\u0403\u00b7\u0437\u00ac\u2018]"},
		{"clap", "=D>"},
		{"clap", "(CLAP)"},
		{"clever", ":-B"},
		{"clever", "8-)"},
		{"clever", "8)"},
		{"clever", "B-)"},
		{"clever", "B)"},
		{"clever", "8-|"},
		{"clever", "(NERD)"},
		{"clever", "*GEEK*"},
		{"clever", "*NERD*"},
		{"clever", "(\u0434\u2116\u00a6\u0435\u2018\u2020\u0435\u00ad\u0452)"},
		{"clock", "(O)"},
		{"clock", "(o)"},
		{"clown", ":O)"},
		{"cocktail", "(D)"},
		{"cocktail", ")-|"},
		{"coffee", "(CC)"},
		{"coffee", ":COFFEE:"},
		{"coffee", "(c)"},
		{"coffee", ":tasse:"},
		{"cold", ":COLD:"},
		{"confidentiality", ":-#"},
		{"confused", ":-/"},
		{"confused", "O_O"},
		{"confused", "o.O"},
		{"confused", "O.o"},
		{"confused", ":-\\"},
		{"confused", ":/"},
		{"confused", ":-/"},
		{"confused", ":h\u0413\u00a4:"},
		{"cool", "B-)"},
		{"cool", "8-)"},
		{"cool", "(H)"},
		{"cool", "[\u0439\u2026\u00b7]"},
		{"cool", "8-|"},
		{"cool", "8|"},
		{"cool", "B-|"},
		{"cool", "B|"},
		{"cool", "(H)"},
		{"cool", "(\u0439\u2026\u00b7)"},
		{"cool", "b)"},
		{"cool", "8)"},
		{"cowboy", "<):)"},
		{"crying", ":(("},
		{"crying", ":'("},
		{"crying", ":'-("},
		{"crying", ";("},
		{"crying", "*CRYING*"},
		{"crying", ";("},
		{"dance", "(DANCE)"},
		{"dance", "\\O/"},
		{"day_dreaming", "8->"},
		{"devil", "(6)"},
		{"devil", ">:)"},
		{"devil", ">:-)"},
		{"devil", "]:->"},
		{"devil", "3:-)"},
		{"devil", "3:)"},
		{"devil", "}:)"},
		{"devil", "(6)"},
		{"devil", "(DEVIL)"},
		{"devil", "*DEVIL*"},
		{"devil", ":teufel:"},
		{"disappointed", ":-$"},
		{"disappointed", ":|"},
		{"disappointed", "[\u0435\u00a4\u00b1\u0436\u045a\u203a]"},
		{"disgust", ":S"},
		{"doh", "(\u0435\u203a\u00a7)"},
		{"doh", "(DOH)"},
		{"donotchat", ":X"},
		{"donotchat", ":-X"},
		{"donotchat", "(\u0434\u0405\u040f\u0435\ufffd\u0491)"},
		{"donotchat", "[-("},
		{"donotchat", ":-#"},
		{"donotchat", "<milczek>"},
		{"crying", "(\u0435\u201c\u00ad)"},
		{"dont_see", "X_X"},
		{"drinking", "*DRINK*"},
		{"drooling", "=P~"},
		{"dull", "|-("},
		{"dull", "8-}"},
		{"dull", "(\u0436\u2122\u2022)"},
		{"dull", ":^)"},
		{"earth", ":EARTH:"},
		{"email", "(E)"},
		{"emo", "(EMO)"},
		{"emo", ":emo:"},
		{"envy", "(V)"},
		{"envy", "(ENVY)"},
		{"evil", "^O)"},
		{"evil", "(SC"},
		{"eyebrow", "/:)"},
		{"eyebrow", "*-)"},
		{"eyelashes", ";;)"},
		{"eyeroll", "8-)"},
		{"facepalm", "(FACEPALM)"},
		{"fallingasleep", "*TIRED*"},
		{"fingerdown", ":-Q"},
		{"fingerdown", "(N)"},
		{"fingerdown", "(-1)"},
		{"cool", "B-)"},
		{"fingerdown", "*THUMBS DOWN*"},
		{"fingerdown", "(N)"},
		{"fingerdown", "[\u0435\u0458\u00b1]"},
		{"fingerscrossed", "(YN)"},
		{"fingerup", ":-BD"},
		{"fingerup", "(Y)"},
		{"fingerup", "(+1)"},
		{"fingerup", "*THUMBS UP*"},
		{"fingerup", "(y)"},
		{"fingerup", "[\u0438\u0491\u0409]"},
		{"flex", "(FLEX)"},
		{"flirt_male", "(\u0436\u00b5\u0403\u0435\u040f\u0408\u0436\u00b0\u0491)"},
		{"email", "(E)"},
		{"flirt_male", "(FM)"},
		{"fool", ":b"},
		{"freezing", ":'|"},
		{"ghost", "(BOO)"},
		{"giggling", ":hihi:"},
		{"fingerup", "(y)"},
		{"sick", ":-!"},
		{"groucho", "(JK)"},
		{"handshake", "(HANDSHAKE)"},
		{"happy", "(HAPPY)"},
		{"happy", "(FR)"},
		{"happy", ":)"},
		{"heart", "(H)"},
		{"heart", "*HEART*"},
		{"heart", "<3"},
		{"evil", "]:)"},
		{"heart", "<3"},
		{"heart", "(INLOVE)"},
		{"heart", "(L)"},
		{"heart", ":herz:"},
		{"heart", "(I)"},
		{"broken_heart", ":herzlos:"},
		{"heidy", "(HEIDY)"},
		{"hello", "B-)"},
		{"hello", "(H)"},
		{"film", "(~)"},
		{"hello", ":-H"},
		{"hello", "8-)"},
		{"highfive", "(HIGHFIVE)"},
		{"hmm", ":hmm:"},
		{"fingerdown", "(N)"},
		{"hug", "(HUG)"},
		{"hug", ">:D<"},
		{"hug", ":umarmung:"},
		{"hurry", ":!!"},
		{"hurry", "(WAITING)"},
		{"hypnotized", "@-)"},
		{"hypnotized", "-)"},
		{"confused", ":/"},
		{"inlove", ":]"},
		{"inlove", ":X"},
		{"inlove", "*IN LOVE*"},
		{"inlove", "(LO)"},
		{"inlove", "<3"},
		{"inlove", ":x"},
		{"kiss", "(FF)"},
		{"kiss", ":kuss:"},
		{"kiss", ":-*"},
		{"kiss", "[\u0438\u00a6\u0404\u0438\u00a6\u0404]"},
		{"kiss", "<buziak>"},
		{"kiss", ":-{}"},
		{"kiss", ":*"},
		{"kiss", "*KISSING*"},
		{"fingerup", "(Y)"},
		{"lalala", "(LALALA)"},
		{"lamp", ":IDEA:"},
		{"laughing", ":d"},
		{"laughing", ":D"},
		{"laughing", "<haha>"},
		{"laughing", ":))"},
		{"laughing", ":D"},
		{"laughing", "(\u0438\u00b0\u201e\u0437\u00ac\u2018)"},
		{"laughing", "[\u0435\ufffd\u00bb\u0435\ufffd\u00bb]"},
		{"lips", ":*"},
		{"lips", "*KISS*"},
		{"lips", ":-*"},
		{"listeningmusic", "<muza>"},
		{"listeningmusic", "[:-}"},
		{"lol", ":-D"},
		{"makeup", "(MAKEUP)"},
		{"mm", "(MM)"},
		{"money", "(CASH)"},
		{"money", "($)"},
		{"moon", "(S)"},
		{"laughing", "(LOL)"},
		{"hello", "(WAVE)"},
		{"music", "(MUSIC)"},
		{"music", "[:-}"},
		{"nerd", "8-|"},
		{"ninja", "(J)"},
		{"ninja", "(NINJA)"},
		{"nothingtosay", ":-$"},
		{"ok", "<okok>"},
		{"on_phone", ":)]"},
		{"party", "<:-P"},
		{"party", "*DANCE*"},
		{"party", "<:O)"},
		{"party", "(PARTY)"},
		{"party", "<:-P"},
		{"party", "*party*"},
		{"party", ":party:"},
		{"party", "<:-P"},
		{"phone", "(MP)"},
		{"pizza", "(PI)"},
		{"pizza", "(\u0435\u0452\u0453\u0439\u0490\u00ad)"},
		{"pizza", "(PL)"},
		{"punch", "(PUNCH)"},
		{"rain", ":RAIN:"},
		{"rofl", ":D"},
		{"rofl", "(ROTFL)"},
		{"rofl", "=))"},
		{"rofl", ":]"},
		{"rofl", "(\u0435\u00a4\u00a7\u0437\u00ac\u2018)"},
		{"rofl", "(ROFL)"},
		{"rollig_eyes", "8-|"},
		{"rose", "@}->--"},
		{"rose", "(f)"},
		{"rose", "(F)"},
		{"rose", "<kwiatek>"},
		{"sad", ":["},
		{"party", "<:-P"},
		{"sad", "*WORRIED*"},
		{"rose", "(F)"},
		{"sad", "*SIDEFROWN*"},
		{"sad", "[\u0436\u201a\u0406\u0435\u201a\u00b7]"},
		{"sad", ":-("},
		{"shake", "(SHAKE)"},
		{"sick", ":&"},
		{"silent", ":-#"},
		{"skype", "(SKYPE)"},
		{"fingerscrossed", "(\u0435\u040f\u0407\u0437\u20ac\u00b1)"},
		{"sleepy", "|-)"},
		{"sleepy", "*sleep*"},
		{"sleepy", "I-)"},
		{"smile", ":]"},
		{"smile", ":-)"},
		{"party", "<:O)"},
		{"party", "<O)"},
		{"star", "(*)"},
		{"star", ":STAR:"},
		{"straight", ":-|"},
		{"stress", "<stres>"},
		{"straight", ":-|"},
		{"straight", ":-|"},
		{"straight", ":|"},
		{"sun", "(#)"},
		{"sun", ":sonne:"},
		{"sunglasses", ":brille:"},
		{"surprised", "=-O"},
		{"surprised", ":-o"},
		{"surprised", "[\u0435\u0452\u0453\u0439\u00a9\u0459]"},
		{"surprised", "O_O"},
		{"princess", ":}"},
		{"surprised", ":o"},
		{"heart", "(\u0438\u2030\u0406)"},
		{"laughing", ":D"},
		{"surprised", ":O"},
		{"surprised", ":-O"},
		{"talk", "(\u0436\u0453\u0409\u0438\u00ae\u00b6)"},
		{"talk", "(TALK)"},
		{"talk_hand", "=;"},
		{"rose", "@}->--"},
		{"thinking", "*-)"},
		{"thinking", ":-?"},
		{"thinking", "(THINK)"},
		{"laughing", "*BIGSMILE*"},
		{"curious", "^o)"},
		{"rain", "(RAIN)"},
		{"thinking", "<mysli>"},
		{"thinking", "[\u0436\u0402\u045c\u0438\u0402\u0453]"},
		{"drooling", "(\u0438\u20ac\u201d)"},
		{"thinking", ":?"},
		{"thumbsup", "*THUMBS UP*"},
		{"thinking", "(DT)"},
		{"happy", ":)"},
		{"timeout", ":-T"},
		{"tmi", "(TMI)"},
		{"rose", "(F)"},
		{"straight", ":-/"},
		{"sad", ":("},
		{"tongueout", ":p"},
		{"tongueout", ":-P"},
		{"tongueout", ":P"},
		{"tongueout", "=P"},
		{"tongueout", ">:P"},
		{"tongueout", "(\u0438\u00b0\u0453\u0437\u0459\u00ae)"},
		{"tongueout", "*TONGUE*"},
		{"smirk", "(SMIRK)"},
		{"sad", ":{"},
		{"inlove", ":x"},
		{"sad", "(\u0439\u0459\u0455\u0438\u0457\u2021)"},
		{"tumbleweed", "(TUMBLEWEED)"},
		{"vampire", ":["},
		{"lips", "(\u0435\u0452\u00bb)"},
		{"veryhappy", ":D"},
		{"happy", "[\u0435\u2018\u00b5\u0435\u2018\u00b5]"},
		{"wait", ":WAIT:"},
		{"wait", "(WAIT)"},
		{"mm", "(\u0435\u040f\u0408\u0437\u0405\u00a9)"},
		{"waiting", ":-W"},
		{"wasntme", "^#(^"},
		{"wasntme", "(\u0436\u00b7\ufffd\u0436\u00b0\u201d)"},
		{"sleepy", "(\u0435\u040f\u2116\u0436\u00b0\u201d)"},
		{"wasntme", "8-)"},
		{"wasntme", "(WASNTME)"},
		{"wet", ":WET:"},
		{"whew", "(WHEW)"},
		{"whew", "(\u0436\u00b1\u2014)"},
		{"surprised", "(\u0436\u0453\u0409\u0436\u0403\u0452)"},
		{"whew", "#:-S"},
		{"whew", "#-O"},
		{"wince", ">.<"},
		{"sleepy", "[\u0435\u203a\u00b0]"},
		{"cantchat", "[\u0439\u2013\u2030\u0435\ufffd\u0491]"},
		{"silent", "[\u0435\u2122\u201c]"},
		{"sick", "[\u0437\u201d\u045f\u0437\u2014\u2026]"},
		{"straight", "*STRAIGHT*"},
		{"smug", ":->"},
		{"rofl", "[\u0435\u201c\u20ac\u0435\u201c\u20ac]"},
		{"sun", ":SUN:"},
		{"smirk", "^O)"},
		{"wink", ";)"},
		{"wink", ";-)"},
		{"wink", "(\u0435\u00b0\u0491\u0435\u00b0\u00ac)"},
		{"smile", "=)"},
		{"smile", ":)"},
		{"teeth", "8o|"},
		{"stop", "*STOP*"},
		{"sleepy", "|-("},
		{"sad", "[\u0435\u201a\u00b7\u0435\u0457\u0453]"},
		{"sleepy", "|-)"},
		{"silent", ":-$"},
		{"sigh", ":-<"},
		{"sick", "(\u0437\u201d\u045f\u0437\u2014\u2026)"},
		{"naughty", ">:)"},
		{"crying", "[\u0436\u00b7\u0459]"},
		{"shake", "(\u0434\u0451\u040c)"},
		{"rock_on", "\\M/"},
		{"sad", "=("},
		{"rofl", "<rotfl>"},
		{"wasntme", "(CH)"},
		{"wait", "(BRB)"},
		{"punch", "*|"},
		{"wink", "[\u0436\u201c\u00a0\u0437\u045a\u0458]"},
		{"wits_end", "~X("},
		{"puke", "(PUKE)"},
		{"puke", ":-&"},
		{"puke", "(\u0435\u0452\u0452)"},
		{"sun", "(SUN)"},
		{"heart", "[\u0435\u0457\u0453]"},
		{"wink", "*WINK*"},
		{"wits_end", "(MD)"},
		{"wondering", ":^)"},
		{"worried", ":-S"},
		{"wondering", "(TR)"},
		{"nod", "(NOD)"},
		{"worried", ":S"},
		{"worried", "*FRAZZLED*"},
		{"surprised", "=O"},
		{"nail_biting", "(HU)"},
		{"nail_biting", ":-SS"},
		{"surprised", "*SCARED*"},
		{"money", ":MONEY:"},
		{"music", "(NT)"},
		{"mad", ":-\\"},
		{"inlove", "[\u0436\u201e\u203a\u0434\u0405\u00a0]"},
		{"inlove", "*love*"},
		{"moon", ":MOON:"},
		{"loser", "L-)"},
		{"lips", "(K)"},
		{"worried", "(WORRY)"},
		{"party", "*DANCE*"},
		{"liar", ":^O"},
		{"worried", ";-("},
		{"laughing", "=D"},
		{"laughing", ":-D"},
		{"laughing", "*LAUGH*"},
		{"laughing", "*JOKINGLY*"},
		{"yawn", ":-@"},
		{"yawn", "(\u0435\u203a\u00b0)"},
		{"yawn", "(YAWN)"},
		{"worried", ":s"},
		{"rose", "*flower*"},
		{"yawn", "|-)"},
		{"yawn", "*YAWN*"}
	};

	/**
	 * Rage-face rows, stored in both families under the key "RAGE_FACES" and returned for
	 * transport '#'. The first column is a display name with capitals and spaces, such as "Troll
	 * Face", and the second is an asterisk-wrapped code such as "*troll_face*". Every code in this
	 * array is a key of rageFacesUrlMaping, and every display name is a key in fillResources. So
	 * this row gives both R.drawable.rage_face_troll_face and an image address.
	 */
	private static String[][] ragefaces = {
		{"True Story", "*true_story*"},
		{"Troll Face", "*troll_face*"},
		{"gasp", "*gasp*"},
		{"Scared Yao", "*scared_yao*"},
		{"Cuteness Overload", "*cuteness_overload*"},
		{"Lol", "*lol*"},
		{"Smile", "*smile*"},
		{"Jackie Chan", "*jackie_chan*"},
		{"Trololol", "*trololol*"},
		{"Are You Kidding?", "*are_you_kidding*"},
		{"Not Bad", "*not_bad*"},
		{"Epic Win", "*epic_win*"},
		{"F_ck Yeah", "*f_ck_yeah*"},
		{"Dark Stare", "*dark_stare*"},
		{"Forever Alone", "*forever_alone*"},
		{"Y U NO", "*Y_U_NO*"},
		{"Desk Flip", "*desk_flip*"},
		{"No", "*NO*"},
		{"Kitteh Smile", "*kitteh_smile*"},
		{"Mother Of God", "*mother_of_god*"},
		{"Dude Come On", "*dude_come_on*"},
		{"You Don't Say?", "*you_dont_say?*"},
		{"GTFO", "*GTFO*"},
		{"Poker Face", "*poker_face*"},
		{"Sweet Jesus", "*sweet_jesus*"},
		{"Sad", "*sad*"},
		{"Hmm...", "*hmm...*"},
		{"Very Happy", "*very_happy*"},
		{"OMG", "*OMG*"},
		{"Freddie Mercury", "*freddie_mercury*"},
		{"Whyyyyy", "*Whyyyyy*"},
		{"FFFFUUUU", "*FFFFUUUU*"},
		{"Derpina", "*Derpina*"},
		{"Sad Crying", "*sad_crying*"},
		{"All The Things", "*all_the_things*"},
		{"Questioning", "*questioning*"},
		{"Okay", "*Okay*"},
		{"Oh God Why", "*oh_god_why*"},
		{"Feel Like A Sir", "*feel_like_a_sir*"}
	};
	
	/**
	 * Key for the smile_desc_* family. Autoboxing turns it into Boolean.TRUE, and Hashtable
	 * compares keys with equals, so any boxed true finds the same entry.
	 */
	private final boolean SMILE_DESCR = true;
	/**
	 * Key for the desc_smile_* family, boxed to Boolean.FALSE; being the only other Boolean value,
	 * it keeps the two families apart, and allSmileysMaps never holds more than these two entries.
	 */
	private final boolean DESCR_SMILE = false;
	
	/**
	 * Rage-face code to image-address table. It is created empty here and filled only by
	 * initStorage. getRageFacesUrlMaping hands out this same object, so a holder obtained before
	 * initialization sees the entries appear once initStorage runs.
	 */
	private final Hashtable<String, String> rageFacesUrlMaping;
	/**
	 * The outer key picks the family (true for smile_desc_*, false for desc_smile_*), the inner
	 * key is a set name such as "SKYPE", and the value is the row array. It is empty until
	 * initStorage runs; afterwards each inner table has the same 21 keys, so every key
	 * getSmileysSetKey can return is present in both.
	 */
	private final Hashtable<Boolean, Hashtable<String, String[][]>> allSmileysMaps;
	/**
	 * True once both stores are filled. After construction it is read and written only inside the
	 * synchronized initStorage, which limits loading to a single pass per instance.
	 */
	private boolean smilesLoaded;
	
	/**
	 * Only allocates empty tables and loads no data. A new instance needs initStorage before
	 * either array getter: otherwise allSmileysMaps.get returns null and the following get throws
	 * NullPointerException.
	 */
	public SmileysStorage() {
		rageFacesUrlMaping = new Hashtable<String, String>();
		allSmileysMaps = new Hashtable<Boolean, Hashtable<String, String[][]>>();
		smilesLoaded = false;
	}
	
	/**
	 * Loads both stores once per instance. Because the method is synchronized, two threads calling
	 * it together cannot both see the flag as false and load twice; a later call sees smilesLoaded
	 * true and returns at once.
	 */
	public synchronized void initStorage() {
		if (!smilesLoaded) {
			
			// Neither load reads what the other writes, so their order does not matter.
			loadSmileyMaps();
			
			loadRageFacesUrlMaping();
			
			// Set only after both loads return, so a load that throws leaves the flag false and
			// the next call tries again.
			smilesLoaded = true;
		}
	}
	
	/**
	 * Builds one set-name-to-array table per family and stores each in allSmileysMaps. The arrays
	 * are stored by reference, so the getters return the static arrays themselves. A write into a
	 * returned row would therefore be seen by every SmileysStorage instance.
	 */
	private void loadSmileyMaps() {
		Hashtable<String, String[][]> smiles = new Hashtable<String, String[][]>();
		smiles.put("AOL", smile_desc_AOL);
		smiles.put("YAHOO", smile_desc_YAHOO);
		smiles.put("ICQ", smile_desc_ICQ);
		smiles.put("MYSPACE", smile_desc_MYSPACE);
		smiles.put("SKYPE", smile_desc_SKYPE);
		smiles.put("FACEBOOK", smile_desc_FACEBOOK);
		smiles.put("GOOGLE", smile_desc_GOOGLE);
		smiles.put("MSN_JABBER", smile_desc_MSN_JABBER);
		smiles.put("VKONTAKTE", smile_desc_VKONTAKTE);
		smiles.put("YANDEX", smile_desc_YANDEX);
		smiles.put("DEFAULT", smile_desc_DEFAULT);
		smiles.put("ODN", smile_desc_ODN);
		smiles.put("RENREN", smile_desc_RENREN);
		// The key is "MIG33", the value getSmileysSetKey returns for '3', not the field name.
		smiles.put("MIG33", smile_desc_MIG);
		smiles.put("MAMBA", smile_desc_MAMBA);
		smiles.put("WEIBO", smile_desc_WEIBO);
		smiles.put("FETION", smile_desc_FETION);
		smiles.put("MEINVZ", smile_desc_MEINVZ);
		smiles.put("GADUGADU", smile_desc_GADUGADU);
		// Pooled table reached through the '$' transport character.
		smiles.put("ALL_SMILES", smile_desc_ALL);
		// The rage-face array goes into this family as well; both families hold the same array
		// object under "RAGE_FACES".
		smiles.put("RAGE_FACES", ragefaces);
		// Stored under true, the entry getSmileToDescByTransport reads.
		allSmileysMaps.put(SMILE_DESCR, smiles);
		
		// Second family, given the same 21 keys so that every set name resolves in either family.
		Hashtable<String, String[][]> smiles1 = new Hashtable<String, String[][]>();
		smiles1.put("AOL", desc_smile_AOL);
		smiles1.put("YAHOO", desc_smile_YAHOO);
		smiles1.put("ICQ", desc_smile_ICQ);
		smiles1.put("MYSPACE", desc_smile_MYSPACE);
		smiles1.put("SKYPE", desc_smile_SKYPE);
		smiles1.put("FACEBOOK", desc_smile_FACEBOOK);
		smiles1.put("GOOGLE", desc_smile_GOOGLE);
		smiles1.put("MSN_JABBER", desc_smile_MSN_JABBER);
		smiles1.put("VKONTAKTE", desc_smile_VKONTAKTE);
		smiles1.put("YANDEX", desc_smile_YANDEX);
		smiles1.put("DEFAULT", desc_smile_DEFAULT);
		smiles1.put("ODN", desc_smile_ODN);
		smiles1.put("RENREN", desc_smile_RENREN);
		smiles1.put("MIG33", desc_smile_MIG);
		smiles1.put("MAMBA", desc_smile_MAMBA);
		smiles1.put("WEIBO", desc_smile_WEIBO);
		smiles1.put("FETION", desc_smile_FETION);
		smiles1.put("MEINVZ", desc_smile_MEINVZ);
		smiles1.put("GADUGADU", desc_smile_GADUGADU);
		smiles1.put("ALL_SMILES", desc_smile_ALL);
		smiles1.put("RAGE_FACES", ragefaces);
		// Stored under false, the entry getDescToSmileByTransport reads.
		allSmileysMaps.put(DESCR_SMILE, smiles1);
	}
	
	/**
	 * Fills the code-to-image-address table with one entry per rage-face code. Keys are the
	 * asterisk-wrapped codes from the second column of ragefaces, not the display names, and
	 * String keys are case-sensitive. "*NO*" and "*GTFO*" are upper case, so a lower-case "*no*"
	 * finds nothing, and Hashtable.get returns null for it.
	 */
	private void loadRageFacesUrlMaping () {
		// Each key must match its ragefaces code character for character, asterisks included, or
		// the code has no image address.
		rageFacesUrlMaping.put("*true_story*","http://faces.chatapp.example/true_story.png");
		rageFacesUrlMaping.put("*troll_face*", "http://faces.chatapp.example/troll_face.png");
		rageFacesUrlMaping.put("*gasp*", "http://faces.chatapp.example/gasp.png");
		rageFacesUrlMaping.put("*scared_yao*", "http://faces.chatapp.example/scared.png");
		rageFacesUrlMaping.put("*cuteness_overload*", "http://faces.chatapp.example/cuteness_overload.png");
		rageFacesUrlMaping.put("*lol*", "http://faces.chatapp.example/lol.png");
		rageFacesUrlMaping.put("*smile*", "http://faces.chatapp.example/smile.png");
		rageFacesUrlMaping.put("*jackie_chan*", "http://faces.chatapp.example/jackie_chan.png");
		rageFacesUrlMaping.put("*trololol*", "http://faces.chatapp.example/trololol.png");
		rageFacesUrlMaping.put("*are_you_kidding*", "http://faces.chatapp.example/are_you_kidding.png");
		rageFacesUrlMaping.put("*not_bad*", "http://faces.chatapp.example/not_bad.png");
		rageFacesUrlMaping.put("*epic_win*", "http://faces.chatapp.example/epic_win.png");
		rageFacesUrlMaping.put("*f_ck_yeah*", "http://faces.chatapp.example/f_ck_yeah.png");
		rageFacesUrlMaping.put("*dark_stare*", "http://faces.chatapp.example/dark_stare.png");
		rageFacesUrlMaping.put("*forever_alone*", "http://faces.chatapp.example/forever_alone.png");
		rageFacesUrlMaping.put("*Y_U_NO*", "http://faces.chatapp.example/y_u_no.png");
		rageFacesUrlMaping.put("*desk_flip*", "http://faces.chatapp.example/desk_flip.png");
		rageFacesUrlMaping.put("*NO*", "http://faces.chatapp.example/no.png");
		rageFacesUrlMaping.put("*kitteh_smile*", "http://faces.chatapp.example/kitteh_smile.png");
		rageFacesUrlMaping.put("*mother_of_god*", "http://faces.chatapp.example/mother_of_god.png");
		rageFacesUrlMaping.put("*dude_come_on*", "http://faces.chatapp.example/dude_come_on.png");
		rageFacesUrlMaping.put("*you_dont_say?*", "http://faces.chatapp.example/you_dont_say.png");
		rageFacesUrlMaping.put("*GTFO*", "http://faces.chatapp.example/gtfo.png");
		rageFacesUrlMaping.put("*poker_face*", "http://faces.chatapp.example/poker_face.png");
		rageFacesUrlMaping.put("*sweet_jesus*", "http://faces.chatapp.example/sweet_jesus.png");
		rageFacesUrlMaping.put("*sad*", "http://faces.chatapp.example/sad.png");
		rageFacesUrlMaping.put("*hmm...*", "http://faces.chatapp.example/hmm.png");
		rageFacesUrlMaping.put("*very_happy*", "http://faces.chatapp.example/happy.png");
		rageFacesUrlMaping.put("*OMG*", "http://faces.chatapp.example/omg.png");
		rageFacesUrlMaping.put("*freddie_mercury*", "http://faces.chatapp.example/freddie_mercury.png");
		rageFacesUrlMaping.put("*Whyyyyy*", "http://faces.chatapp.example/whyyy.png");
		rageFacesUrlMaping.put("*FFFFUUUU*", "http://faces.chatapp.example/fffuuu.png");
		rageFacesUrlMaping.put("*Derpina*", "http://faces.chatapp.example/derpina.png");
		rageFacesUrlMaping.put("*sad_crying*", "http://faces.chatapp.example/crying.png");
		rageFacesUrlMaping.put("*all_the_things*", "http://faces.chatapp.example/all_the_things.png");
		rageFacesUrlMaping.put("*questioning*", "http://faces.chatapp.example/questioning.png");
		rageFacesUrlMaping.put("*Okay*", "http://faces.chatapp.example/okay.png");
		rageFacesUrlMaping.put("*oh_god_why*", "http://faces.chatapp.example/oh_god_why.png");
		rageFacesUrlMaping.put("*feel_like_a_sir*", "http://faces.chatapp.example/feel_like_a_sir.png");
	}

	/**
	 * Returns the live table, not a copy, so changes made by a caller alter what this instance
	 * holds; before initStorage it is empty.
	 */
	public Hashtable<String, String> getRageFacesUrlMaping() {
		return rageFacesUrlMaping;
	}
	
	/**
	 * Builds a new name-to-drawable-id table on every call, without reading any other field, so it
	 * works before initStorage and each caller owns its result. Keys are the names from the first
	 * column of the row arrays; for a name not listed, Hashtable.get returns null. Rage-face
	 * display names stay separate from smiley names because String keys are case-sensitive: "Sad"
	 * gives rage_face_sad while "sad" gives smiley_sad.
	 */
	public Hashtable<String, Integer> fillResources() {
		Hashtable<String, Integer> ret = new Hashtable<String, Integer>();
		
		// "amuse" and "amused" both give smiley_amused, and the alias block below adds "smile" to
		// the same picture.
		ret.put("amuse",R.drawable.smiley_amused);
		ret.put("ablush",R.drawable.smiley_ablush);
		ret.put("amused",R.drawable.smiley_amused);
		ret.put("angel",R.drawable.smiley_angel);
		ret.put("angry",R.drawable.smiley_angry);
		ret.put("badill",R.drawable.smiley_badill);
		ret.put("beer",R.drawable.smiley_beer);
		ret.put("broken_heart",R.drawable.smiley_broken_heart);
		ret.put("call",R.drawable.smiley_call);
		ret.put("clap",R.drawable.smiley_clap);
		ret.put("clever",R.drawable.smiley_clever);
		ret.put("clown",R.drawable.smiley_clown);
		ret.put("confused",R.drawable.smiley_confused);
		ret.put("cool",R.drawable.smiley_cool);
		ret.put("cowboy",R.drawable.smiley_cowboy);
		ret.put("crying",R.drawable.smiley_crying);
		ret.put("day_dreaming",R.drawable.smiley_day_dreaming);
		ret.put("devil",R.drawable.smiley_devil);
		ret.put("donotchat",R.drawable.smiley_donotchat);
		ret.put("dont_see",R.drawable.smiley_dont_see);
		ret.put("drooling",R.drawable.smiley_drooling);
		ret.put("dull",R.drawable.smiley_dull);
		ret.put("eyebrow",R.drawable.smiley_eyebrow);
		ret.put("eyelashes",R.drawable.smiley_eyelashes);
		ret.put("fingerdown",R.drawable.smiley_fingerdown);
		ret.put("fingerup",R.drawable.smiley_fingerup);
		ret.put("heart",R.drawable.smiley_heart);
		ret.put("hello",R.drawable.smiley_hello);
		ret.put("hug",R.drawable.smiley_hug);
		ret.put("hurry",R.drawable.smiley_hurry);
		ret.put("hypnotized",R.drawable.smiley_hypnotized);
		ret.put("inlove",R.drawable.smiley_inlove);
		ret.put("kiss",R.drawable.smiley_kiss);
		ret.put("laughing",R.drawable.smiley_laughing);
		ret.put("liar",R.drawable.smiley_liar);
		ret.put("lips",R.drawable.smiley_lips);
		ret.put("loser",R.drawable.smiley_loser);
		ret.put("nail_biting",R.drawable.smiley_nail_biting);
		ret.put("on_phone",R.drawable.smiley_on_phone);
		ret.put("party",R.drawable.smiley_party);
		ret.put("puke",R.drawable.smiley_puke);
		ret.put("rock_on",R.drawable.smiley_rock_on);
		ret.put("rofl",R.drawable.smiley_rofl);
		ret.put("rollig_eyes",R.drawable.smiley_rollig_eyes);
		ret.put("rose",R.drawable.smiley_rose);
		ret.put("sad",R.drawable.smiley_sad);
		ret.put("sigh",R.drawable.smiley_sigh);
		ret.put("silent",R.drawable.smiley_silent);
		ret.put("sleepy",R.drawable.smiley_sleepy);
		ret.put("smug",R.drawable.smiley_smug);
		// "straight" shares R.drawable.smiley_stright with "nothingtosay" and "bored", which are
		// added further down.
		ret.put("straight",R.drawable.smiley_stright);
		ret.put("surprised",R.drawable.smiley_surprised);
		ret.put("talk_hand",R.drawable.smiley_talk_hand);
		ret.put("think",R.drawable.smiley_think);
		ret.put("timeout",R.drawable.smiley_timeout);
		ret.put("tongueout",R.drawable.smiley_tongueout);
		ret.put("waiting",R.drawable.smiley_waiting);
		ret.put("wasntme",R.drawable.smiley_wasntme);
		ret.put("whew",R.drawable.smiley_whew);
		ret.put("wink",R.drawable.smiley_wink);
		ret.put("wits_end",R.drawable.smiley_wits_end);
		ret.put("worried",R.drawable.smiley_worried);
		ret.put("yawn",R.drawable.smiley_yawn);
		ret.put("evil",R.drawable.smiley_evil);
		ret.put("annoyed",R.drawable.smiley_annoyed);
		ret.put("wondering",R.drawable.smiley_wondering);
		ret.put("happy",R.drawable.smiley_happy);
		ret.put("star",R.drawable.smiley_star);
		ret.put("cake",R.drawable.smiley_cake);
		ret.put("cocktail",R.drawable.smiley_cocktail);
		ret.put("coffee",R.drawable.smiley_coffee);
		ret.put("pizza",R.drawable.smiley_pizza);
		ret.put("money",R.drawable.smiley_money);
		ret.put("music",R.drawable.smiley_music);
		ret.put("email",R.drawable.smiley_email);
		ret.put("moon",R.drawable.smiley_moon);
		ret.put("disappointed",R.drawable.smiley_disappointed);
		ret.put("wait",R.drawable.smiley_wait);
		ret.put("bayan",R.drawable.smiley_bayan);
		ret.put("sun",R.drawable.smiley_sun);
		ret.put("wet",R.drawable.smiley_wet);
		ret.put("rain",R.drawable.smiley_rain);
		ret.put("cold",R.drawable.smiley_cold);
		ret.put("bomb",R.drawable.smiley_bomb);
		ret.put("earth",R.drawable.smiley_earth);
		ret.put("lamp",R.drawable.smiley_lamp);
		ret.put("wince",R.drawable.smiley_wince);
		ret.put("alien",R.drawable.smiley_alien);
		ret.put("baring_teeth",R.drawable.smiley_baring_teeth);
		ret.put("envy",R.drawable.smiley_envy);
		ret.put("flirt_male",R.drawable.smiley_flirt_male);
		ret.put("freezing",R.drawable.smiley_freezing);
		ret.put("ghost",R.drawable.smiley_ghost);
		ret.put("groucho",R.drawable.smiley_groucho);
		ret.put("ninja",R.drawable.smiley_ninja);
		ret.put("princess",R.drawable.smiley_princess);
		ret.put("punch",R.drawable.smiley_punch);
		ret.put("secret",R.drawable.smiley_secret);
		ret.put("smirk",R.drawable.smiley_smirk);
		ret.put("vampire",R.drawable.smiley_vampire);
		ret.put("bandit",R.drawable.smiley_bandit);
		ret.put("bow",R.drawable.smiley_bow);
		ret.put("chuckle",R.drawable.smiley_chuckle);
		ret.put("clock",R.drawable.smiley_clock);
		ret.put("dance",R.drawable.smiley_dance);
		ret.put("doh",R.drawable.smiley_doh);
		ret.put("emo",R.drawable.smiley_emo);
		ret.put("facepalm",R.drawable.smiley_facepalm);
		ret.put("film",R.drawable.smiley_film);
		ret.put("fingerscrossed",R.drawable.smiley_fingerscrossed);
		ret.put("flex",R.drawable.smiley_flex);
		ret.put("handshake",R.drawable.smiley_handshake);
		ret.put("heidy",R.drawable.smiley_heidy);
		ret.put("highfive",R.drawable.smiley_highfive);
		ret.put("lalala",R.drawable.smiley_lalala);
		ret.put("makeup",R.drawable.smiley_makeup);
		ret.put("mm",R.drawable.smiley_mm);
		ret.put("nod",R.drawable.smiley_nod);
		ret.put("phone",R.drawable.smiley_phone);
		ret.put("shake",R.drawable.smiley_shake);
		ret.put("skype",R.drawable.smiley_skype);
		ret.put("talk",R.drawable.smiley_talk);
		ret.put("tmi",R.drawable.smiley_tmi);
		ret.put("tumbleweed",R.drawable.smiley_tumbleweed);
		ret.put("sick",R.drawable.smiley_sick);
		// From here many names reuse another name's picture. For example, "veryhappy" gets the
		// same id as "laughing" and "shy" the same as "ablush". This is how set-specific names
		// from the MIG, WEIBO, FETION and other tables reach an existing drawable.
		ret.put("veryhappy",R.drawable.smiley_laughing);
		ret.put("blushing",R.drawable.smiley_ablush);
		ret.put("disgust",R.drawable.smiley_worried);
		ret.put("curious",R.drawable.smiley_smirk);
		ret.put("cheeky",R.drawable.smiley_tongueout);
		ret.put("nerd",R.drawable.smiley_clever);
		ret.put("flower",R.drawable.smiley_rose);
		ret.put("love",R.drawable.smiley_inlove);
		ret.put("loveyou",R.drawable.smiley_inlove);
		ret.put("bell",R.drawable.smiley_clock);
		ret.put("thinking",R.drawable.smiley_think);
		ret.put("tear",R.drawable.smiley_crying);
		ret.put("shutup",R.drawable.smiley_donotchat);
		ret.put("shy",R.drawable.smiley_ablush);
		ret.put("sleep",R.drawable.smiley_sleepy);
		ret.put("naughty",R.drawable.smiley_chuckle);
		ret.put("ok",R.drawable.smiley_nod);
		ret.put("awarmsmile",R.drawable.smiley_rofl);
		ret.put("teeth",R.drawable.smiley_baring_teeth);
		ret.put("confidentiality",R.drawable.smiley_donotchat);
		ret.put("eyeroll",R.drawable.smiley_rollig_eyes);
		ret.put("brokenheart",R.drawable.smiley_broken_heart);
		ret.put("fool",R.drawable.smiley_dull);
		ret.put("smile",R.drawable.smiley_amused);
		ret.put("cry",R.drawable.smiley_crying);
		ret.put("great",R.drawable.smiley_fingerup);
		ret.put("blinking",R.drawable.smiley_wink);
		ret.put("fallingasleep",R.drawable.smiley_yawn);
		ret.put("gross",R.drawable.smiley_sick);
		ret.put("cantchat",R.drawable.smiley_donotchat);
		ret.put("listeningmusic",R.drawable.smiley_dance);
		ret.put("lol",R.drawable.smiley_rofl);
		ret.put("drinking",R.drawable.smiley_beer);
		ret.put("thumbsup",R.drawable.smiley_fingerup);
		ret.put("thumbsdown",R.drawable.smiley_fingerdown);
		ret.put("nothingtosay",R.drawable.smiley_stright);
		ret.put("stop",R.drawable.smiley_tmi);
		ret.put("mad",R.drawable.smiley_annoyed);
		ret.put("bored",R.drawable.smiley_stright);
		ret.put("giggling",R.drawable.smiley_chuckle);
		// Putting "emo" again with the same id replaces the entry with an equal value, so the
		// table is unchanged. The later puts for "hug" and "rose" work the same way.
		ret.put("emo",R.drawable.smiley_emo);
		ret.put("sunglasses",R.drawable.smiley_cool);
		ret.put("heartless",R.drawable.smiley_broken_heart);
		ret.put("hug",R.drawable.smiley_hug);
		ret.put("hmm",R.drawable.smiley_wondering);
		ret.put("stress",R.drawable.smiley_nail_biting);
		ret.put("doubtfull",R.drawable.smiley_rollig_eyes);
		ret.put("silence",R.drawable.smiley_donotchat);
		ret.put("frown",R.drawable.smiley_sad);
		ret.put("kisses",R.drawable.smiley_lips);
		ret.put("rose",R.drawable.smiley_rose);
		ret.put("scream",R.drawable.smiley_wits_end);
		// Rage-face display names start here and must match the first column of ragefaces exactly,
		// spaces and punctuation included, as in "Are You Kidding?".
		ret.put("True Story", R.drawable.rage_face_true_story);
		ret.put("Troll Face", R.drawable.rage_face_troll_face);
		ret.put("gasp", R.drawable.rage_face_gasp);
		ret.put("Scared Yao", R.drawable.rage_face_scared);
		ret.put("Cuteness Overload", R.drawable.rage_face_cuteness_overload);
		ret.put("Lol", R.drawable.rage_face_lol);
		ret.put("Smile", R.drawable.rage_face_smile);
		ret.put("Jackie Chan", R.drawable.rage_face_jackie_chan);
		ret.put("Trololol", R.drawable.rage_face_trololol);
		ret.put("Are You Kidding?", R.drawable.rage_face_are_you_kidding);
		ret.put("Not Bad", R.drawable.rage_face_not_bad);
		ret.put("Epic Win", R.drawable.rage_face_epic_win);
		ret.put("F_ck Yeah", R.drawable.rage_face_f_ck_yeah);
		ret.put("Dark Stare", R.drawable.rage_face_dark_stare);
		ret.put("Forever Alone", R.drawable.rage_face_forever_alone);
		ret.put("Y U NO", R.drawable.rage_face_y_u_no);
		ret.put("Desk Flip", R.drawable.rage_face_desk_flip);
		ret.put("No", R.drawable.rage_face_no);
		ret.put("Kitteh Smile", R.drawable.rage_face_kitteh_smile);
		ret.put("Dude Come On", R.drawable.rage_face_dude_come_on);
		ret.put("You Don't Say?", R.drawable.rage_face_you_dont_say);
		ret.put("GTFO", R.drawable.rage_face_gtfo);
		ret.put("Poker Face", R.drawable.rage_face_poker_face);
		ret.put("Sweet Jesus", R.drawable.rage_face_sweet_jesus);
		ret.put("Sad", R.drawable.rage_face_sad);
		ret.put("Hmm...", R.drawable.rage_face_hmm);
		ret.put("Very Happy", R.drawable.rage_face_happy);
		ret.put("OMG", R.drawable.rage_face_omg);
		ret.put("Freddie Mercury", R.drawable.rage_face_freddie_mercury);
		ret.put("Whyyyyy", R.drawable.rage_face_whyyy);
		ret.put("FFFFUUUU", R.drawable.rage_face_fffuuu);
		ret.put("Derpina", R.drawable.rage_face_derpina);
		ret.put("Sad Crying", R.drawable.rage_face_crying);
		ret.put("All The Things", R.drawable.rage_face_all_the_things);
		ret.put("Questioning", R.drawable.rage_face_questioning);
		ret.put("Okay", R.drawable.rage_face_okay);
		ret.put("Oh God Why", R.drawable.rage_face_oh_god_why);
		ret.put("Mother Of God", R.drawable.rage_face_mother_of_god);
		ret.put("Feel Like A Sir", R.drawable.rage_face_feel_like_a_sir);
		// The one table holds smiley names and rage-face display names side by side.
		return ret;
	}
	
	/**
	 * Returns the smile_desc_* array for a transport character. Trace for 'K': getSmileysSetKey
	 * gives "SKYPE", the true entry gives its inner table, and the result is smile_desc_SKYPE,
	 * with upper-case codes such as "(BLUSH)". It needs initStorage first. After that, no
	 * character yields null, since unknown ones fall back to "DEFAULT".
	 */
	public String[][] getSmileToDescByTransport(char tr) {
		Hashtable<String, String[][]> transports = allSmileysMaps.get(SMILE_DESCR);
		return transports.get(getSmileysSetKey(tr));
	}
	
	/**
	 * The same lookup in the false family: 'K' gives desc_smile_SKYPE, where the code reads
	 * "(blush)". For '#', both getters return the same ragefaces array.
	 */
	public String[][] getDescToSmileByTransport(char tr) {
		Hashtable<String, String[][]> transports = allSmileysMaps.get(DESCR_SMILE);
		return transports.get(getSmileysSetKey(tr));
	}
	
	/**
	 * Maps one transport character to a set key by exact char comparison, returning "DEFAULT" when
	 * nothing matches. Several characters share a set: 'J' and 'M' give "MSN_JABBER", '4' and 'V'
	 * give "VKONTAKTE", and 'K' and 'B' give "SKYPE". The comparison is case-sensitive, so 'y' is
	 * not 'Y' and yields "DEFAULT". '#' and '$' select the rage-face and pooled tables.
	 */
	private String getSmileysSetKey(char tr){
		// Each character appears only once in the chain, so the test order does not change the
		// result. A new transport needs both a branch here and a key in both tables built by
		// loadSmileyMaps; otherwise its lookup returns null.
		return	tr=='A' ? "AOL" :
			tr=='Y' ? "YAHOO" :
				tr=='I' ? "ICQ" :
					tr=='P' ? "MYSPACE" :
						tr=='K' ? "SKYPE" :
							tr=='F' ? "FACEBOOK" :
								tr=='J' ? "MSN_JABBER" :
									tr=='M' ? "MSN_JABBER" :
										tr=='4' ? "VKONTAKTE" :
											tr=='V' ? "VKONTAKTE" :
												tr=='X' ? "YANDEX" :
													tr=='O' ? "ODN" :
														tr=='D' ? "RENREN" :
															tr=='B' ? "SKYPE" :
																tr=='G' ? "GOOGLE" :
																	tr=='3' ? "MIG33" :
																		tr=='8' ? "MAMBA" :
																			tr=='U' ? "WEIBO" :
																				tr=='H' ? "FETION" :
																					tr=='9' ? "MEINVZ" :

																						//Gadu gadu transport
																						tr=='1' ? "GADUGADU" :

																							tr=='#' ? "RAGE_FACES" :
																								tr=='$' ? "ALL_SMILES" : "DEFAULT";
		
	}
}
