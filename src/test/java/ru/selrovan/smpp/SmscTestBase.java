package ru.selrovan.smpp;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import smsc.StubSMSC;

/**
 * Starts the stand-in SMSC on a free port for each test and plays the gateway's part for the
 * connectors a test binds to it.
 */
public abstract class SmscTestBase {

	protected StubSMSC smsc;
	protected final List<AbstractConnector> connectors = new ArrayList<AbstractConnector>();

	@Before
	public void startSmsc() throws IOException {
		Map<String, String> accounts = new HashMap<String, String>();
		accounts.put("esme", "secret");
		// A second account so a test can bind a peer connector beside the first, as
		// WTSConnectorTest does.
		accounts.put("other", "secret2");
		// Port 0 lets the system pick a free port; config() reads the real one back with
		// getPort().
		smsc = new StubSMSC(0, accounts);
		smsc.start();
	}

	@After
	public void stopAll() {
		// Connectors go down while the SMSC still runs. Ones that already lost their link are
		// skipped.
		for (AbstractConnector connector : connectors)
			if (connector.isConnected())
				connector.shutdown();
		smsc.stop();
	}

	protected Properties config() {
		Properties config = new Properties();
		config.setProperty("smsc.host", "localhost");
		config.setProperty("smsc.port", String.valueOf(smsc.getPort()));
		config.setProperty("smsc.systemId", "esme");
		config.setProperty("smsc.password", "secret");
		config.setProperty("smsc.systemType", "");
		config.setProperty("smsc.addressRange", "7900.*");
		config.setProperty("smsc.defaultSmeAddress", "+79001112233");
		return config;
	}

	/** Inits and connects the connector; what it hands to the gateway goes into received. */
	protected <T extends AbstractConnector> T connect(T connector, Properties config,
	        final BlockingQueue<PDU> received) throws SMPPException {
		connector.init(config, "smsc");
		// The listener is set before connect(), so it is in place for the first PDU that arrives.
		connector.setPDUReceivedListener(new PDUReceivedListener() {
			public void pduReceived(AbstractConnector c, PDU pdu) {
				received.add(pdu);
			}
		});
		// Registered before connect(), so stopAll still sees a connector whose connect() throws.
		connectors.add(connector);
		connector.connect();
		return connector;
	}

	/** Counts down when the connector tells the gateway it is disconnected. */
	protected static CountDownLatch disconnection(AbstractConnector connector) {
		final CountDownLatch disconnected = new CountDownLatch(1);
		connector.setDisconnectedListener(new ConnectorDisconnectedListener() {
			public void connectorDisconnected(AbstractConnector c, int code, String reason) {
				disconnected.countDown();
			}
		});
		return disconnected;
	}

	protected static BlockingQueue<PDU> queue() {
		return new LinkedBlockingQueue<PDU>();
	}

	protected static Message text(String destination, String text) {
		Message msg = new Message();
		msg.setSourceAddress("+79005550000");
		msg.setDestinationAddress(destination);
		msg.setMessageString(text);
		return msg;
	}

	/** The next PDU of the given type handed to the gateway; others before it are skipped. */
	protected static PDU next(BlockingQueue<PDU> received, int type) throws InterruptedException {
		// One 5 s deadline covers the whole search, so skipped PDUs do not extend the wait. Once
		// the deadline passes, poll gets a non-positive timeout and returns null at once.
		long end = System.currentTimeMillis() + 5000;
		PDU pdu;
		while ((pdu = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
			if (pdu.getType() == type)
				return pdu;
		fail("no PDU of type " + type + " reached the gateway");
		return null;
	}

	/** The n-th (from 0) PDU with the given command id that the SMSC received. */
	protected com.logica.smpp.pdu.PDU smscReceived(int commandId, int n) throws InterruptedException {
		// Up to 100 passes 50 ms apart, about 5 s. Each pass rescans the list from its start, so
		// seen restarts at 0.
		for (int i = 0; i < 100; i++) {
			int seen = 0;
			synchronized (smsc.getReceived()) {
				// The post-increment compares the count before this match, so n = 0 returns the
				// first match.
				for (com.logica.smpp.pdu.PDU pdu : smsc.getReceived())
					if (pdu.getCommandId() == commandId && seen++ == n)
						return pdu;
			}
			Thread.sleep(50);
		}
		fail("the SMSC received no command 0x" + Integer.toHexString(commandId) + " #" + n);
		return null;
	}

	protected com.logica.smpp.pdu.PDU smscReceived(int commandId) throws InterruptedException {
		return smscReceived(commandId, 0);
	}
}
