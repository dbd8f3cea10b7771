package ru.selrovan.smpp;

import com.logica.smpp.ReceiverTerminatedListener;
import com.logica.smpp.Session;
import com.logica.smpp.pdu.BindTransmitter;

import java.util.Properties;

import org.apache.log4j.Category;

/**
 * SMPP 3.3 has no transceiver bind: messages are received on a receiver session (session) and
 * sent on a transmitter session (getSubmitterSession()).
 */
public class Smpp33ConnectorImpl extends ConnectorImpl {
	private static Category logger = Category.getInstance(Smpp33ConnectorImpl.class);

	protected Session submitterSession = null;

	public void init(Properties config, String prefix) throws SMPPException {
		super.init(config, prefix);
		// The bind carries interface version 0x33; a transceiver bind is turned off because 3.3
		// has none.
		interfaceVersion = 0x33;
		bindAsTransciever = false;
	}

	/* The gateway hears of the connection once, when the transmitter is bound too. */
	protected void connectInternal() throws SMPPException {
		// The listener is held back while the receiver binds, so that bind alone reports nothing.
		// The finally block restores it even when the bind fails.
		ConnectorConnectedListener listener = connectedListener;
		connectedListener = null;
		try {
			super.connectInternal();
		} finally {
			connectedListener = listener;
		}
		logger.debug("Creating transmitter session");
		submitterSession = connectSession(new BindTransmitter(), createPDUListener(),
		        new SubmitterTerminatedListener());
		logger.debug("Submitter session created: " + submitterSession);
	}

	protected Session getSubmitterSession() {
		return submitterSession;
	}

	protected void shutdownInternal() throws NotConnectedException {
		// The receiver is shut down first, then the transmitter; the field is cleared so the old
		// session is not used again.
		super.shutdownInternal();
		logger.debug("Shuting down transmitter session");
		shutdownSession(submitterSession);
		submitterSession = null;
	}

	private class SubmitterTerminatedListener implements ReceiverTerminatedListener {
		public void receiverTerminated(Object obj) {
			// A lost transmitter shuts the whole connector down, but only while it still counts as
			// connected.
			if (connected)
				shutdown();
		}
	}
}
