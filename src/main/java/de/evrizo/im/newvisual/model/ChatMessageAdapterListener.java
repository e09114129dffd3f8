/*
 * Declares a single void callback through which implementers receive a Message.
 */
package de.evrizo.im.newvisual.model;

import de.evrizo.im.model.Message;

public interface ChatMessageAdapterListener {

	public void getViewCalledFor(Message message);

}
