/*
 * Runs ConnectorImpl and its subclasses end to end against the SMSC that SmscTestBase provides as
 * smsc. Each test connects a connector, acts on it, then checks both sides. One side is the PDUs
 * the SMSC got, read with smscReceived by command id and optional index. The other is the PDUs
 * passed to the gateway listener, collected in received and read with next by type. Together the
 * tests cover binding, SUBMIT_SM and DATA_SM round trips, link keeping, shutdown and reconnect,
 * host switching, init validation, and the Applet, BackCell and SMPP 3.3 variants.
 */
package ru.selrovan.smpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.logica.smpp.Data;
import com.logica.smpp.ServerPDUEvent;
import com.logica.smpp.pdu.BindRequest;
import com.logica.smpp.pdu.DataSM;
import com.logica.smpp.pdu.EnquireLink;
import com.logica.smpp.pdu.SubmitSM;

/** The jobs of ConnectorImpl against the stand-in SMSC. */
public class ConnectorImplTest extends SmscTestBase {

	/**
	 * Gateway-side PDUs collected by the listener that connect installs, in arrival order.
	 */
	private final BlockingQueue<PDU> received = queue();

	/**
	 * Checks the bind fields taken from config(): system id, interface version 0x34 for the plain
	 * connector, and the address range. A wrong password must then make connect throw with the
	 * bind status in its message and leave the connector disconnected.
	 */
	@Test
	public void bindsAsTranscieverAndRefusesAWrongPassword() throws Exception {
		ConnectorImpl connector = connect(new ConnectorImpl(), config(), received);
		assertTrue(connector.isConnected());
		BindRequest bind = (BindRequest) smscReceived(Data.BIND_TRANSCEIVER);
		assertEquals("esme", bind.getSystemId());
		assertEquals(0x34, bind.getInterfaceVersion());
		assertEquals("7900.*", bind.getAddressRange().getAddressRange());

		Properties wrong = config();
		wrong.setProperty("smsc.password", "wrong");
		ConnectorImpl refused = new ConnectorImpl();
		refused.init(wrong, "smsc");
		try {
			refused.connect();
			fail("bound with a wrong password");
		} catch (SMPPException e) {
			assertEquals("Couldn't bind. Status=" + Data.ESME_RINVPASWD, e.getMessage());
		}
		assertFalse(refused.isConnected());
	}

	@Test
	public void submitComesBackAsDeliverAndIsAnswered() throws Exception {
		ConnectorImpl connector = connect(new ConnectorImpl(), config(), received);
		// The SMSC must see the source as TON 1 with bare digits, and the echoed DELIVER_SM must
		// give it back in "+" form.
		Message msg = text("79001234567", "Hello");
		// User message reference 7 has to travel as tag 0x0204 in both directions.
		msg.setUserMessageReference(7);
		connector.sendMessage(msg);

		SubmitSM submit = (SubmitSM) smscReceived(Data.SUBMIT_SM);
		assertEquals(msg.getSequenceNumber(), submit.getSequenceNumber());
		assertEquals(1, submit.getSourceAddr().getTon());
		assertEquals("79005550000", submit.getSourceAddr().getAddress());
		assertEquals(7, submit.getOptionalInt((short) 0x0204));
		// The SUBMIT_SM_RESP reaches the gateway with the sequence number sendMessage put on msg,
		// which is how responses are matched to messages.
		PDU resp = next(received, Data.SUBMIT_SM_RESP);
		assertEquals(msg.getSequenceNumber(), resp.getSequenceNumber());
		assertEquals(0, resp.getStatus());

		Message in = (Message) next(received, 5);
		assertEquals("+79005550000", in.getSourceAddress());
		assertEquals("79001234567", in.getDestinationAddress());
		assertEquals("Hello", in.getMessageString());
		assertEquals(7, in.getUserMessageReference());
		// Answering the received Message must produce a DELIVER_SM_RESP with the same sequence
		// number.
		connector.sendResponse(in);
		assertEquals(in.getSequenceNumber(), smscReceived(Data.DELIVER_SM_RESP).getSequenceNumber());
	}

	@Test
	public void dataSmComesBackAsDataSmAndIsAnswered() throws Exception {
		ConnectorImpl connector = connect(new ConnectorImpl(), config(), received);
		Message msg = text("79001234567", "Data");
		// Type 259 makes sendMessage use DATA_SM, with the body in message_payload.
		msg.setType(259);
		msg.setValidityPeriod(new Date(System.currentTimeMillis() + 600000));
		connector.sendMessage(msg);

		DataSM data = (DataSM) smscReceived(Data.DATA_SM);
		assertArrayEquals("Data".getBytes("ISO8859_1"), data.getMessagePayload());
		int ttl = data.getOptionalInt((short) 0x0017);
		// A validity 600000 ms ahead gives 600 s of qos_time_to_live. Truncation and elapsed time
		// can lower it, so anything from 591 to 600 passes.
		assertTrue("qos_time_to_live " + ttl, ttl > 590 && ttl <= 600);
		assertEquals(msg.getSequenceNumber(), next(received, Data.DATA_SM_RESP).getSequenceNumber());

		Message in = (Message) next(received, 259);
		assertEquals("Data", in.getMessageString());
		connector.sendResponse(in);
		assertEquals(in.getSequenceNumber(), smscReceived(Data.DATA_SM_RESP).getSequenceNumber());
	}

	@Test
	public void keepsTheLinkBothWays() throws Exception {
		ConnectorImpl connector = connect(new ConnectorImpl(), config(), received);
		// Covers both directions: the connector's own ENQUIRE_LINK must carry a positive sequence
		// number, and one from the SMSC, fed to a fresh listener on the receiver session, must be
		// answered with its own number 4242.
		connector.enquireLink();
		assertTrue(smscReceived(Data.ENQUIRE_LINK).getSequenceNumber() > 0);

		EnquireLink fromSmsc = new EnquireLink();
		fromSmsc.setSequenceNumber(4242);
		new SMPPPDUListenerImpl(connector).handleEvent(new ServerPDUEvent(connector.getReceiverSession(), fromSmsc));
		assertEquals(4242, smscReceived(Data.ENQUIRE_LINK_RESP).getSequenceNumber());
	}

	@Test
	public void sendsWithAPreassignedSequenceNumber() throws Exception {
		ConnectorImpl connector = connect(new ConnectorImpl(), config(), received);
		Message msg = text("79001234567", "Numbered");
		// assignSequenceNumber hands out increasing numbers, and sendMessage with false must keep
		// the number already on the message.
		connector.assignSequenceNumber(msg);
		int assigned = msg.getSequenceNumber();
		Message other = text("79001234567", "Other");
		connector.assignSequenceNumber(other);
		assertTrue(other.getSequenceNumber() > assigned);

		connector.sendMessage(msg, false);
		assertEquals(assigned, smscReceived(Data.SUBMIT_SM).getSequenceNumber());
	}

	@Test
	public void shutdownUnbindsAndConnectWorksAgain() throws Exception {
		ConnectorImpl connector = new ConnectorImpl();
		// The latch from disconnection must already be at zero once the SMSC has seen UNBIND, so
		// the disconnected listener runs within shutdown.
		CountDownLatch disconnected = disconnection(connector);
		connect(connector, config(), received);
		connector.shutdown();
		smscReceived(Data.UNBIND);
		assertEquals(0, disconnected.getCount());
		assertFalse(connector.isConnected());
		// After shutdown, sending must fail with SMPPNotConnectedException, and connect on the
		// same object must bind again, giving a second BIND_TRANSCEIVER at index 1.
		try {
			connector.sendMessage(text("79001234567", "late"));
			fail("sent while not connected");
		} catch (SMPPNotConnectedException expected) {
		}

		connector.connect();
		assertTrue(connector.isConnected());
		smscReceived(Data.BIND_TRANSCEIVER, 1);
	}

	@Test
	public void droppedConnectionShutsTheConnectorDown() throws Exception {
		ConnectorImpl connector = new ConnectorImpl();
		CountDownLatch disconnected = disconnection(connector);
		connect(connector, config(), received);
		// Stopping the SMSC drops the connection; the disconnected listener must fire within 5 s
		// and the connector must end up disconnected.
		smsc.stop();
		assertTrue(disconnected.await(5, TimeUnit.SECONDS));
		assertFalse(connector.isConnected());
	}

	@Test
	public void bindsTheMainAndTheSecondHostInTurn() throws Exception {
		// Opening and closing a server socket on port 0 gives a port with nothing listening, so
		// the main host cannot be reached.
		ServerSocket closed = new ServerSocket(0);
		int deadPort = closed.getLocalPort();
		closed.close();
		Properties config = config();
		config.setProperty("smsc.port", String.valueOf(deadPort));
		config.setProperty("smsc.host1", "localhost");
		config.setProperty("smsc.port1", String.valueOf(smsc.getPort()));
		ConnectorImpl connector = new ConnectorImpl();
		connector.init(config, "smsc");
		connectors.add(connector);
		// Connect attempts alternate hosts: the main host fails, the next call binds host1, and
		// after shutdown the following call is back on the dead main host.
		try {
			connector.connect();
			fail("bound to the dead main host");
		} catch (SMPPException expected) {
		}
		connector.connect(); // second host
		assertTrue(connector.isConnected());
		connector.shutdown();
		try {
			connector.connect(); // main host again
			fail("bound to the dead main host");
		} catch (SMPPException expected) {
		}
	}

	@Test
	public void initNamesEachMissingKey() {
		// Each pair names a required key and the exact message init must throw when only that key
		// is absent. config() is rebuilt each round, so just one key is missing at a time.
		String[][] keys = { { "host", "smsc host not specified" }, { "port", "smsc port not specified" },
		        { "systemId", "system ID not specified" }, { "password", "password not specified" },
		        { "systemType", "system type not specified" }, { "addressRange", "address range not specified" } };
		for (String[] key : keys) {
			Properties config = config();
			config.remove("smsc." + key[0]);
			try {
				new ConnectorImpl().init(config, "smsc");
				fail("init without " + key[0]);
			} catch (SMPPException e) {
				assertEquals(key[1], e.getMessage());
			}
		}
	}

	@Test
	public void appletSendsRawBinaryAndLongBodiesAsPayload() throws Exception {
		AppletConnectorImpl connector = connect(new AppletConnectorImpl(), config(), received);
		Message shortMsg = new Message();
		shortMsg.setSourceAddress("+79005550000");
		shortMsg.setDestinationAddress("79001234567");
		// Encoding 4 is BINARY. Three bytes must go raw in short_message with data_coding 4, and
		// 300 bytes must go in message_payload with an empty short_message.
		shortMsg.setMessage(new byte[] { 1, 2, (byte) 0xff }, 4);
		connector.sendMessage(shortMsg);
		Message longMsg = new Message();
		longMsg.setSourceAddress("+79005550000");
		longMsg.setDestinationAddress("79001234567");
		longMsg.setMessage(new byte[300], 4);
		connector.sendMessage(longMsg);

		SubmitSM first = (SubmitSM) smscReceived(Data.SUBMIT_SM, 0);
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, first.getShortMessage());
		assertEquals(4, first.getDataCoding());
		assertNull(first.getMessagePayload());
		SubmitSM second = (SubmitSM) smscReceived(Data.SUBMIT_SM, 1);
		assertEquals(0, second.getShortMessage().length);
		assertEquals(300, second.getMessagePayload().length);
	}

	@Test
	public void backCellSendsFromTheDefaultSmeAddress() throws Exception {
		BackCellConnectorImpl connector = connect(new BackCellConnectorImpl(), config(), received);
		Message msg = text("79001234567", "From default");
		// The ".5.0." prefix is not what the SMSC sees: the BackCell connector must send from the
		// configured default SME address as TON 1.
		msg.setAddressPrefix(".5.0.");
		connector.sendMessage(msg);
		SubmitSM submit = (SubmitSM) smscReceived(Data.SUBMIT_SM);
		assertEquals(1, submit.getSourceAddr().getTon());
		assertEquals("79001112233", submit.getSourceAddr().getAddress());
		assertEquals("+79001112233", ((Message) next(received, 5)).getSourceAddress());
	}

	@Test
	public void backCell33BindsReceiverAndTransmitterOverSmpp33() throws Exception {
		// Counts connected events, since binding both a receiver and a transmitter over SMPP 3.3
		// must still report one connection.
		final AtomicInteger connected = new AtomicInteger();
		BackCell33ConnectorImpl connector = new BackCell33ConnectorImpl();
		connector.setConnectedListener(new ConnectorConnectedListener() {
			public void connectorConnected(AbstractConnector c) {
				connected.incrementAndGet();
			}
		});
		connect(connector, config(), received);
		assertEquals(1, connected.get());
		BindRequest receiver = (BindRequest) smscReceived(Data.BIND_RECEIVER);
		BindRequest transmitter = (BindRequest) smscReceived(Data.BIND_TRANSMITTER);
		assertEquals(0x33, receiver.getInterfaceVersion());
		assertEquals(0x33, transmitter.getInterfaceVersion());

		// The send goes out on the transmitter and the echo arrives on the receiver. Shutdown
		// unbinds both sessions, so a second UNBIND at index 1 is expected.
		connector.sendMessage(text("79001234567", "Over 3.3"));
		assertEquals("79001112233", ((SubmitSM) smscReceived(Data.SUBMIT_SM)).getSourceAddr().getAddress());
		Message in = (Message) next(received, 5);
		assertEquals("Over 3.3", in.getMessageString());
		connector.sendResponse(in);
		smscReceived(Data.DELIVER_SM_RESP);

		connector.shutdown();
		smscReceived(Data.UNBIND, 1);
		assertFalse(connector.isConnected());
	}

	@Test
	public void smpp33AnswersALinkRequestOnTheSessionItCameIn() throws Exception {
		BackCell33ConnectorImpl connector = connect(new BackCell33ConnectorImpl(), config(), received);
		connector.getReceiverSession().close(); // an answer on the receiver now fails
		EnquireLink fromSmsc = new EnquireLink();
		fromSmsc.setSequenceNumber(500);
		// With the receiver closed, the ENQUIRE_LINK_RESP reaches the SMSC only if the listener
		// answers on the submitter session named in the event.
		connector.createPDUListener().handleEvent(new ServerPDUEvent(connector.getSubmitterSession(), fromSmsc));
		assertEquals(500, smscReceived(Data.ENQUIRE_LINK_RESP).getSequenceNumber());
	}
}
