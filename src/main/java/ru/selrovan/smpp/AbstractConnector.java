/*
 * Base of every connector. It holds the name and default SME address that init reads, the
 * connection flags that subclasses set, and the three listeners that carry events to the gateway.
 * Subclasses implement connect, shutdown, sendMessage and sendResponse, and pass each incoming PDU
 * to receivePDU, which stamps lastActivity and then forwards the PDU. While no PDU listener is
 * set, receivePDU drops what it gets, so set the listeners before connect, as the example program
 * does.
 */
package ru.selrovan.smpp;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the gateway sees of a connector: its configuration, state, listeners and the calls it
 * makes.
 */
public abstract class AbstractConnector {
	/**
	 * Shared by all instances, so the first connector created gets id 1, the next 2, and so on.
	 * The atomic counter keeps ids distinct even when connectors are built on several threads.
	 */
	private static final AtomicInteger nextConnectionId = new AtomicInteger(1);

	protected boolean connected = false;
	protected boolean defaultDCSLatin1 = false;
	protected boolean latin1Supported = false;
	protected boolean useMessagePayloadInSubmitSM = false;
	protected boolean transitMode = false;
	protected ConnectorConnectedListener connectedListener = null;
	protected ConnectorDisconnectedListener disconnectedListener = null;
	private PDUReceivedListener pduReceivedListener = null;

	private String name = null;
	private String defaultSmeAddress = null;
	/**
	 * Milliseconds since the epoch at the last markActivity call; 0 until the first one.
	 */
	protected long lastActivity = 0;
	private final int connectionId = nextConnectionId.getAndIncrement();

	/**
	 * Reads the key "<prefix>.defaultSmeAddress", for example "smsc.defaultSmeAddress" for prefix
	 * "smsc". A missing key leaves the address null. Smpp33ConnectorImpl calls this first and then
	 * overrides its own settings.
	 */
	public void init(Properties config, String prefix) throws SMPPException {
		name = prefix;
		defaultSmeAddress = config.getProperty(prefix + ".defaultSmeAddress");
	}

	public abstract void connect() throws SMPPException;

	public abstract void shutdown();

	public abstract void sendMessage(Message msg) throws SMPPException;

	public abstract void sendResponse(PDU pdu) throws SMPPException;

	public void setConnectedListener(ConnectorConnectedListener listener) {
		connectedListener = listener;
	}

	public void setDisconnectedListener(ConnectorDisconnectedListener listener) {
		disconnectedListener = listener;
	}

	public void setPDUReceivedListener(PDUReceivedListener listener) {
		pduReceivedListener = listener;
	}

	/* Hands a received PDU to the gateway. */
	public void receivePDU(PDU pdu) {
		// Activity is stamped before the listener check, so a PDU that no listener takes still
		// counts as activity.
		markActivity();
		if (pduReceivedListener != null)
			pduReceivedListener.pduReceived(this, pdu);
	}

	public String getName() {
		return name;
	}

	/* Unique per connector instance in this process. */
	public int getConnectionId() {
		return connectionId;
	}

	public String getDefaultSmeAddress() {
		return defaultSmeAddress;
	}

	public boolean isConnected() {
		return connected;
	}

	public void markActivity() {
		lastActivity = System.currentTimeMillis();
	}

	public boolean defaultDCSIsLatin1() {
		return defaultDCSLatin1;
	}

	public boolean isLatin1Supported() {
		return latin1Supported;
	}

	public boolean isUseMessagePayloadInSubmitSM() {
		return useMessagePayloadInSubmitSM;
	}
}
