// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp;

public interface ReceiverTerminatedListener {
	/** Called on the receiver thread when the session's connection ends without its own unbind or close. */
	void receiverTerminated(Object session);
}
