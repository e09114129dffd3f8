/*
 * Describes an authorization request from contact id on account lgn over transport tr, with a key
 * taken from ContactListElement.getCLEKey at construction.
 */
package de.evrizo.im.newvisual.model;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;

public class AuthRequest {
	private String lgn;
	private String id;
	private char tr;
	private String key;

	public AuthRequest(final String id, final String lgn, final char tr) {
		this.id = id;
		this.lgn = lgn;
		this.tr = tr;
		this.key = ContactListElement.getCLEKey(tr, id, lgn);
	}

	public String getId() {
		return id;
	}

	public String getLgn() {
		return lgn;
	}

	public String getKey() {
		return key;
	}

	public char getTr() {
		return tr;
	}

	public Boolean isAllowAndAndShow() {
		final TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(tr, lgn);
		Boolean value = false;

		if (trDesc != null) {
			value = trDesc.getGroupsCount() > 0;
		}

		// Transport 'K' counts only when its descriptor exists and has groups; any other transport
		// passes.
		value = value || tr != 'K';

		Boolean myspacePrefix = !id.startsWith("myspace:");
		// True only when tr is not 'G', id does not start with "myspace:", and the check above
		// holds; 'K' with no descriptor gives false.
		return !Boolean.valueOf(value && myspacePrefix).booleanValue() || tr == 'G' ? false : true;
	}
}
