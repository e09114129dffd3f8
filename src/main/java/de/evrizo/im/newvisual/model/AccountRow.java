/*
 * Holds one row of an account list: display text, login, a one-character tr code, state, status
 * icon, disabled and autoconnect flags, and a type marking it as a system row or an account row.
 * Equality and hashing rest only on key, which the main constructor builds from tr and login;
 * natural ordering uses the raw text, while getComparator builds chained orderings from
 * SortParameter values.
 */
package de.evrizo.im.newvisual.model;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public class AccountRow implements Comparable<AccountRow> {

	/**
	 * Type of rows built by the no-argument constructor; ACCOUNT_TYPE sorting puts ACCOUNT (0)
	 * rows before SYSTEM (1) rows.
	 */
	private static final int SYSTEM = 1;
	private static final int ACCOUNT = 0;
	
	private String text = "";
	private String login = "";
	private String key = "";
	private char tr;
	private int statusIcon;
	private boolean disabled;
	private boolean autoConnectFlag;
	private int state;
	private int type;

	public AccountRow() {
		disabled = true;
		type = SYSTEM;
	}

	/**
	 * Standard constructor for AccountRow. The key is generated from tr and
	 * login.
	 */
	public AccountRow(final String text, final String login, final char tr, final int state, final boolean disable, final int statusIcon) {
		this.text = text;
		this.login = login;
		this.tr = tr;
		this.statusIcon = statusIcon;
		// The key is built only here, so later setTr or setLogin calls leave it unchanged unless
		// setKey is also called; tr 'I' with login "bob" gives "I-bob".
		key = AccountRow.createKey(tr, login);
		setState(state);
		disabled = disable;
		type = ACCOUNT;
	}

	/**
	 * Yields an enabled row with empty text and zero state and icon, still equal to any row with
	 * the same tr and login because equality uses only the key.
	 */
	public AccountRow(final String login, final char tr) {
		this("", login, tr, 0, false, 0);
	}

	public static String createKey(final char tr, final String login) {
		return new StringBuilder(String.valueOf(tr)).append("-").append(login).toString();
	}

	public String getText() {
		return text;
	}

	public void setText(final String text) {
		this.text = text;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(final String login) {
		this.login = login;
	}

	public String getKey() {
		return key;
	}

	public void setKey(final String id) {
		key = id;
	}

	public char getTr() {
		return tr;
	}

	public void setTr(final char tr) {
		this.tr = tr;
	}

	public int getStatusIcon() {
		return statusIcon;
	}

	public void setStatusIcon(final int statusIcon) {
		this.statusIcon = statusIcon;
	}

	public void setState(final int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public boolean isDisable() {
		return disabled;
	}

	public void setDisabled(boolean disable) {
		disabled = disable;
	}

	@Override
	public int hashCode() {
		// Depends on the key alone, so rows that equals treats as the same also hash the same.
		return 31 * key.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof AccountRow) {
			return this.getKey().equals(((AccountRow) obj).getKey());
		} else {
			// Any other non-null argument is cast to String and compared with this row's key.
			return this.getKey().equals((String) obj);
		}
	}

	@Override
	public int compareTo(AccountRow another) {
		// Case-sensitive and with no null handling, unlike the NAME sort options, which lowercase
		// the text.
		return this.getText().compareTo(another.getText());
	}

	public enum SortParameter {
		ACCOUNT_TYPE, STATUS_ASCENDING, STATUS_DESCENDING, NAME_ASCENDING, NAME_DESCENDING
	}

	public static Comparator<AccountRow> getComparator(final SortParameter... sortParameters) {
		return new AccountRowComparator(sortParameters);
	}

	/**
	 * Default order: account rows before system rows, then enabled before disabled, then text
	 * ascending ignoring case.
	 */
	public static Comparator<? super AccountRow> getComparator() {
		return getComparator(SortParameter.ACCOUNT_TYPE, SortParameter.STATUS_ASCENDING, SortParameter.NAME_ASCENDING);
	}

	private static class AccountRowComparator implements Comparator<AccountRow> {
		private SortParameter[] parameters;
		int st1, st2; // temporary variables for setting status ascending and descending

		private AccountRowComparator(final SortParameter[] parameters) {
			this.parameters = parameters;
		}

		@Override
		public int compare(AccountRow object1, AccountRow object2) {
			// A null on either side is treated as equal to anything.
			if (object1 == null || object2 == null) {
				return 0;
			}
			int comp = 0;
			// Criteria apply in the given order, and the first nonzero result decides. With the
			// default order, two enabled account rows "bob" and "Anna" tie on type and status, and
			// the name step puts "anna" first.
			for (SortParameter parameter : parameters) {
				switch (parameter) {
					case ACCOUNT_TYPE:
						comp = object1.getType() - object2.getType();
						break;
					case STATUS_ASCENDING:
						// Disabled maps to 1 and enabled to 0, so ascending puts enabled rows
						// first.
						st1 = object1.isDisable() ? 1 : 0;
						st2 = object2.isDisable() ? 1 : 0;
						comp = st1 - st2;
						break;
					case STATUS_DESCENDING:
						st1 = object1.isDisable() ? 1 : 0;
						st2 = object2.isDisable() ? 1 : 0;
						comp = st2 - st1;
						break;
					case NAME_ASCENDING:
						comp = getTextSafe(object1).compareTo(getTextSafe(object2));
						break;
					case NAME_DESCENDING:
						comp = getTextSafe(object2).compareTo(getTextSafe(object1));
						break;
				}

				if (comp != 0) {
					return comp;
				}
			}

			return 0;
		}

		private String getTextSafe(AccountRow row) {
			// Null or empty text becomes "", so such rows come first in ascending name order.
			return StringUtils.isEmpty(row.getText()) ? "" : row.getText().toLowerCase();
		}

	}

	public void setAutoconnect(boolean aflag) {
		autoConnectFlag = aflag;
	}
	
	public boolean isAutoconnect() {
		return autoConnectFlag;
	}

	public int getType() {
		return type;
	}
	
}
