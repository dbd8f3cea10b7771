/*
 * Binds Bercut and BercutBe connectors to the StubSMSC and checks the SUBMIT_SM the SMSC records,
 * then the DELIVER_SM (type 5) that comes back for it to the gateway. received collects what the
 * connector hands over, and next skips other PDUs such as submit responses.
 */
package ru.selrovan.smpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;

import com.logica.smpp.Data;
import com.logica.smpp.pdu.SubmitSM;

/**
 * Bercut and BercutBe map ussd_service_op to its_session_info on the way out and back on the way
 * in; Bercut also carries the text as Cp1251.
 */
public class UssdConnectorsTest extends SmscTestBase {

	private final BlockingQueue<PDU> received = queue();

	private Properties withShortcut() {
		Properties config = config();
		// The tests expect texts matching this pattern, such as *100#, to come back as
		// ussd_service_op 1.
		config.setProperty("smsc.shortcut.regexp", "\\*\\d+#");
		return config;
	}

	private static Message ussd(String text, int op) {
		Message msg = text("79001234567", text);
		msg.setUssdServiceOp(op);
		return msg;
	}

	@Test
	public void bercutMapsUssdAndCarriesCp1251BothWays() throws Exception {
		BercutConnectorImpl connector = connect(new BercutConnectorImpl(), withShortcut(), received);
		connector.sendMessage(ussd("Привет", 2));
		SubmitSM submit = (SubmitSM) smscReceived(Data.SUBMIT_SM);
		// Outgoing op 2 becomes 0x1383 value 0 with no 0x0501, and the text is sent as Cp1251 with
		// data coding 4.
		assertEquals(0, submit.getOptionalInt((short) 0x1383));
		assertNull(submit.getOptionals().get((short) 0x0501));
		assertEquals(4, submit.getDataCoding());
		assertArrayEquals("Привет".getBytes("Cp1251"), submit.getShortMessage());

		Message in = (Message) next(received, 5);
		assertEquals("Привет", in.getMessageString());
		// The reply comes back as op 18 with its session info removed.
		assertEquals(18, in.getUssdServiceOp());
		assertFalse(in.hasItsSessionInfo());
	}

	@Test
	public void bercutKeepsTheUdhInFrontOfCp1251Text() throws Exception {
		BercutConnectorImpl connector = connect(new BercutConnectorImpl(), config(), received);
		Message msg = new Message();
		msg.setSourceAddress("+79005550000");
		msg.setDestinationAddress("79001234567");
		msg.setEsmClass((byte) 0x40);
		msg.setMessage(new byte[] { 2, 0x70, 0x00, 'D', 'a' }, 3);
		connector.sendMessage(msg);
		byte[] sent = ((SubmitSM) smscReceived(Data.SUBMIT_SM)).getShortMessage();
		// 'D' and 'a' have the same bytes in Cp1251, so the body goes out unchanged, and on the
		// way in the UDH is split off again.
		assertArrayEquals(new byte[] { 2, 0x70, 0x00, 'D', 'a' }, sent);

		Message in = (Message) next(received, 5);
		assertEquals("Da", in.getMessageString());
		assertArrayEquals(new byte[] { 2, 0x70, 0x00 }, in.getUdh());
	}

	@Test
	public void shortcutsAndDialogContinuationMapBack() throws Exception {
		BercutConnectorImpl connector = connect(new BercutConnectorImpl(), withShortcut(), received);
		connector.sendMessage(ussd("*100#", 2));
		assertEquals(1, ((Message) next(received, 5)).getUssdServiceOp());
		// Op 17 goes out as 0x1383 value 1 in the second SUBMIT_SM and comes back as op 19; a lone
		// space sent with op 2 comes back as op 1.
		connector.sendMessage(ussd("1", 17));
		assertEquals(1, ((SubmitSM) smscReceived(Data.SUBMIT_SM, 1)).getOptionalInt((short) 0x1383));
		assertEquals(19, ((Message) next(received, 5)).getUssdServiceOp());
		connector.sendMessage(ussd(" ", 2));
		assertEquals(1, ((Message) next(received, 5)).getUssdServiceOp());
	}

	@Test
	public void bercutBeMapsUssdWithoutRecoding() throws Exception {
		BercutBeConnectorImpl connector = connect(new BercutBeConnectorImpl(), withShortcut(), received);
		connector.sendMessage(ussd("Menu", 3));
		SubmitSM submit = (SubmitSM) smscReceived(Data.SUBMIT_SM);
		// BercutBe sends op 3 as 0x1383 value 1 but keeps the text in ISO8859_1 with coding 0.
		assertEquals(1, submit.getOptionalInt((short) 0x1383));
		assertEquals(0, submit.getDataCoding());
		assertArrayEquals("Menu".getBytes("ISO8859_1"), submit.getShortMessage());
		assertEquals(19, ((Message) next(received, 5)).getUssdServiceOp());

		connector.sendMessage(ussd("Start", 2));
		Message in = (Message) next(received, 5);
		assertEquals("Start", in.getMessageString());
		assertEquals(18, in.getUssdServiceOp());
		connector.sendMessage(ussd("*5#", 2));
		assertEquals(1, ((Message) next(received, 5)).getUssdServiceOp());
	}
}
