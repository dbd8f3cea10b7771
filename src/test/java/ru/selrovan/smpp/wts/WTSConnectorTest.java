/*
 * Binds two WTSConnectors under the esme and other accounts that SmscTestBase registers, sends WTS
 * requests from one, and checks both the PDU the SMSC records and the Message the peer's gateway
 * gets. senderReceived and peerReceived keep the two gateways' PDUs apart, so each assertion reads
 * from the right side.
 */
package ru.selrovan.smpp.wts;

import static org.junit.Assert.assertEquals;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;

import com.logica.smpp.Data;
import com.logica.smpp.pdu.WTSAck;
import com.logica.smpp.pdu.WTSCommand;
import com.logica.smpp.pdu.WTSRequest;

import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.PDU;
import ru.selrovan.smpp.SmscTestBase;

/** Two WTS connectors on the stand-in SMSC, which acks each request and relays it to the other. */
public class WTSConnectorTest extends SmscTestBase {

	/**
	 * Message type codes for an incoming WTS request and for the SMSC's acknowledgement, passed to
	 * next to pick those PDUs out.
	 */
	private static final int WTS = 66049;
	private static final int SR_ACK = -2147417599;

	private final BlockingQueue<PDU> senderReceived = queue();
	private final BlockingQueue<PDU> peerReceived = queue();

	private WTSConnector peer() throws Exception {
		Properties config = config();
		config.setProperty("smsc.systemId", "other");
		config.setProperty("smsc.password", "secret2");
		return connect(new WTSConnector(), config, peerReceived);
	}

	private static Message request(int operation, int reference) {
		Message msg = new Message();
		msg.setType(WTS);
		msg.setWtsOperationCode(operation);
		msg.setWtsRequestReference(reference);
		return msg;
	}

	@Test
	public void commandIsAckedAndReachesThePeerWhichAnswersIt() throws Exception {
		WTSConnector sender = connect(new WTSConnector(), config(), senderReceived);
		WTSConnector peer = peer();
		Message command = request(1, 42);
		command.setWTSUserId("user1");
		command.setWTSServiceName("news");
		sender.sendMessage(command);

		WTSCommand sent = new WTSCommand((WTSRequest) smscReceived(Data.WTS_REQUEST));
		assertEquals("user1", sent.getUserId());
		assertEquals("news", sent.getServiceName());
		// The ack must echo reference 42 and the command's sequence number.
		Message ack = (Message) next(senderReceived, SR_ACK);
		assertEquals(42, ack.getWtsRequestReference());
		assertEquals(command.getSequenceNumber(), ack.getSequenceNumber());

		Message in = (Message) next(peerReceived, WTS);
		assertEquals(1, in.getWtsOperationCode());
		assertEquals("user1", in.getWTSUserId());
		assertEquals("news", in.getWTSServiceName());
		// Answering the incoming Message makes the peer send a WTS_ACK with the same reference and
		// the incoming sequence number.
		peer.sendResponse(in);
		WTSAck answer = (WTSAck) smscReceived(Data.WTS_ACK);
		assertEquals(42, answer.getRequestReference());
		assertEquals(in.getSequenceNumber(), answer.getSequenceNumber());
	}

	@Test
	public void aackErrorCodesMapToErrorStatus() throws Exception {
		WTSConnector sender = connect(new WTSConnector(), config(), senderReceived);
		peer();
		// Each pair is an error code and its expected error status: 0 gives 0, 0x15 gives 1, 7
		// gives 2; a reference of 100 plus the code tells the rounds apart.
		int[][] codeToStatus = { { 0, 0 }, { 0x15, 1 }, { 7, 2 } };
		for (int[] pair : codeToStatus) {
			Message aack = request(-2147483647, 100 + pair[0]);
			aack.setWTSErrorCode(pair[0]);
			sender.sendMessage(aack);
			Message in = (Message) next(peerReceived, WTS);
			assertEquals(-2147483647, in.getWtsOperationCode());
			assertEquals(100 + pair[0], in.getWtsRequestReference());
			assertEquals(pair[0], in.getWTSErrorCode());
			assertEquals(pair[1], in.getWtsErrorStatus());
		}
	}
}
