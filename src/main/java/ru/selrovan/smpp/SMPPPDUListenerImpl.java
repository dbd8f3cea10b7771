/*
 * Receives each PDU the SMPP library reports on a session and sorts it by command id. DELIVER_SM
 * and DATA_SM become full Message objects, while SUBMIT_SM_RESP and DATA_SM_RESP become Messages
 * holding only type, sequence number and status; both kinds go to the connector's receivePDU.
 * ENQUIRE_LINK and UNBIND are answered here and never reach the gateway, and everything else goes
 * to handleExtensionEvent for subclasses.
 */
package ru.selrovan.smpp;

import com.logica.smpp.Data;
import com.logica.smpp.ServerPDUEvent;
import com.logica.smpp.ServerPDUEventListener;
import com.logica.smpp.pdu.DataSM;
import com.logica.smpp.pdu.DeliverSM;
import com.logica.smpp.pdu.PDU;
import com.logica.smpp.pdu.Request;

import org.apache.log4j.Category;

/**
 * Turns the PDUs the SMSC sends into Message objects for the gateway and answers the link
 * requests (ENQUIRE_LINK, UNBIND) itself.
 */
public class SMPPPDUListenerImpl implements ServerPDUEventListener {
	protected static Category logger = Category.getInstance(SMPPPDUListenerImpl.class);

	private ConnectorImpl connector;

	public SMPPPDUListenerImpl(ConnectorImpl connector) {
		this.connector = connector;
	}

	public ConnectorImpl getConnector() {
		return connector;
	}

	public void handleEvent(ServerPDUEvent event) {
		// PDU in this file is the library class from the import, not the gateway's PDU; the
		// gateway only ever sees the Message built from it.
		PDU pdu = event.getPDU();
		int id = pdu.getCommandId();
		if (id == Data.DELIVER_SM) {
			connector.receivePDU(parseDeliverSM((DeliverSM) pdu));
		} else if (id == Data.DATA_SM) {
			DataSM data = (DataSM) pdu;
			// DATA_SM has no short_message, so its body is always the message_payload.
			connector.receivePDU(createMessage(data, Data.DATA_SM, data.getSourceAddr(), data.getDestAddr(),
			        data.getEsmClass(), data.getDataCoding(), data.getMessagePayload(),
			        data.getServiceType(), data.getRegisteredDelivery()));
		} else if (id == Data.SUBMIT_SM_RESP || id == Data.DATA_SM_RESP) {
			// The sequence number copied here is the one sendMessage put on the outgoing Message,
			// which lets the gateway match the response to it.
			Message msg = new Message();
			msg.setType(id);
			msg.setSequenceNumber(pdu.getSequenceNumber());
			msg.setStatus(pdu.getCommandStatus());
			connector.receivePDU(msg);
		} else if (id == Data.ENQUIRE_LINK || id == Data.UNBIND) {
			// answered on the session it came in on: an SMPP 3.3 connector has two
			try {
				// getResponse keeps the request's sequence number (4242 in the tests). A failure
				// is only logged, not rethrown.
				event.getSource().respond(((Request) pdu).getResponse());
			} catch (Exception e) {
				logger.warn("Could not answer command 0x" + Integer.toHexString(id), e);
			}
		} else {
			handleExtensionEvent(event);
		}
	}

	/* PDUs not handled above; subclasses take the ones they know. */
	protected void handleExtensionEvent(ServerPDUEvent event) {
		logger.debug("Unhandled PDU: command 0x" + Integer.toHexString(event.getPDU().getCommandId())
		        + " sn=" + event.getPDU().getSequenceNumber());
	}

	protected Message parseDeliverSM(DeliverSM deliverSM) {
		byte[] body = deliverSM.getShortMessage();
		// The text may come in message_payload instead of short_message, so an empty or missing
		// short_message falls back to it.
		if (body == null || body.length == 0)
			body = deliverSM.getMessagePayload();
		Message msg = createMessage(deliverSM, Data.DELIVER_SM, deliverSM.getSourceAddr(), deliverSM.getDestAddr(),
		        deliverSM.getEsmClass(), deliverSM.getDataCoding(), body,
		        deliverSM.getServiceType(), deliverSM.getRegisteredDelivery());
		// Masking yields 0 to 255, never the -1 unset marker, so a received DELIVER_SM always
		// reports a protocol id.
		msg.setProtocolId(deliverSM.getProtocolId() & 0xff);
		return msg;
	}

	/* The fields DELIVER_SM and DATA_SM share, and the optional parameters Message has. */
	private Message createMessage(PDU pdu, int type, com.logica.smpp.pdu.Address source,
	        com.logica.smpp.pdu.Address destination, byte esmClass, byte dataCoding, byte[] body,
	        String serviceType, byte registeredDelivery) {
		Message msg = new Message();
		msg.setType(type);
		msg.setSequenceNumber(pdu.getSequenceNumber());
		msg.setSourceAddress(connector.logicaAddressToString(source));
		msg.setDestinationAddress(connector.logicaAddressToString(destination));
		msg.setEsmClass(esmClass);
		// data_coding is masked to an unsigned value: 0x08 gives 8 (UTF-16BE text), and the byte
		// 0xF0 gives 240, which reads as BINARY.
		msg.setMessage(body, dataCoding & 0xff);
		msg.setServiceType(serviceType);
		msg.setReceiptRequested(registeredDelivery);
		msg.setConnectionName(connector.getName());
		msg.setConnectionId(connector.getConnectionId());

		// Whether each has* method reports a field depends on what getOptionalInt returns for an
		// absent tag. The short casts keep only the low 16 bits.
		msg.setUssdServiceOp(pdu.getOptionalInt((short) 0x0501));
		msg.setUserMessageReference(pdu.getOptionalInt((short) 0x0204));
		msg.setItsSessionInfo(pdu.getOptionalInt((short) 0x1383));
		msg.setSourcePort((short) pdu.getOptionalInt((short) 0x020A));
		msg.setDestinationPort((short) pdu.getOptionalInt((short) 0x020B));
		msg.setSarMsgRefNum((short) pdu.getOptionalInt((short) 0x020C));
		msg.setSarTotalSegments((short) pdu.getOptionalInt((short) 0x020E));
		msg.setSarSegmentSeqnum((short) pdu.getOptionalInt((short) 0x020F));
		return msg;
	}
}
