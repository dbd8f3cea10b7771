/*
 * Sends and answers WTS requests over a session managed by ConnectorImpl. createSession and
 * createPDUListener plug in WTSSession and WTSPDUListener, so outgoing PDUs go through
 * WTSSession.command and incoming ones become Message objects in the listener. sendMessage acts
 * only on messages whose type is 66049 and, by the operation code, builds either a command or an
 * AAck PDU; any other type returns without sending or logging. Any failure while building or
 * sending shuts the connection down if it is still connected and is rethrown as SMPPException.
 * sendResponse answers such a message with a WTSAck that carries its request reference, sequence
 * number and status.
 */
package ru.selrovan.smpp.wts;

import com.logica.smpp.Connection;
import com.logica.smpp.ServerPDUEventListener;
import com.logica.smpp.Session;
import com.logica.smpp.pdu.PDU;
import com.logica.smpp.pdu.Response;
import com.logica.smpp.pdu.WTSAAck;
import com.logica.smpp.pdu.WTSAck;
import com.logica.smpp.pdu.WTSCommand;

import ru.selrovan.smpp.ConnectorImpl;
import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.SMPPException;
import ru.selrovan.smpp.SMPPNotConnectedException;

public class WTSConnector extends ConnectorImpl {


  public void sendMessage(Message msg, boolean assignSequenceNumber) throws SMPPException, SMPPNotConnectedException {
    if (!isConnected())
      throw new SMPPNotConnectedException();

    if (msg.getType() == 66049) {
      try {
        // Operation code 1 sends a command with user id and service name; the AAck branch below
        // sends an error code instead.
        if (msg.getWtsOperationCode() == 1) {
          WTSCommand wtsRequest = new WTSCommand();

          // The sequence number is settled before the PDU goes out, so the debug line below logs
          // the number actually sent.
          fillSequenceNumber(msg, wtsRequest, assignSequenceNumber);

          wtsRequest.setRequestReference(msg.getWtsRequestReference());
          wtsRequest.setUserId(msg.getWTSUserId());
          wtsRequest.setServiceName(msg.getWTSServiceName());

          ((WTSSession) session).command(wtsRequest);
          logger.debug("SR_COMMAND: dst=" + msg.getDestinationAddress()
                       + "; conn=" + getName() + ":" + getConnectionId()
                       + "; sn=" + wtsRequest.getSequenceNumber()
                       + "; validityPeriod=" + formatDateToGSM(msg.getValidityPeriod())
                       + (msg.hasUDH() ? ("; UDH: " + msg.getUdhString()) : "")
                       + "; USER_ID: " + msg.getWTSUserId()
                       + ", Service name: " + msg.getWTSServiceName()
                       + ", reqRef: " + wtsRequest.getRequestReference());
        } else if (msg.getWtsOperationCode() == -2147483647) {
          WTSAAck wtsAckRequest = new WTSAAck();

          fillSequenceNumber(msg, wtsAckRequest, assignSequenceNumber);

          wtsAckRequest.setRequestReference(msg.getWtsRequestReference());
          wtsAckRequest.setErrorCode(msg.getWTSErrorCode());

          ((WTSSession) session).command(wtsAckRequest);
          logger.debug("SR_AACK: dst=" + msg.getDestinationAddress()
                       + "; conn=" + getName() + ":" + getConnectionId()
                       + "; sn=" + wtsAckRequest.getSequenceNumber()
                       + "; validityPeriod=" + formatDateToGSM(msg.getValidityPeriod())
                       + (msg.hasUDH() ? ("; UDH: " + msg.getUdhString()) : "")
                       + "; USER_ID: " + msg.getWTSUserId()
                       + ", Service name: " + msg.getWTSServiceName()
                       + ", reqRef: " + wtsAckRequest.getRequestReference());
        } else {
          // An unknown operation code sends nothing and raises nothing, so the caller cannot tell
          // this apart from a successful send.
          logger.error("!!! Can't send WTS Request with unknown operation code !!!");
        }
      } catch (Throwable t) {
        // Throwable is caught, so runtime errors also close the connection and reach the caller
        // wrapped in SMPPException.
        logger.error("Couldn't send message", t);
        if (connected)
          shutdown();
        throw new SMPPException("Couldn't send message", t);
      }
    }
  }

  /**
   * With assignSequenceNumber true, the PDU draws a fresh number and the message is updated to
   * match; with false, the number already on the message is reused as is.
   */
  private void fillSequenceNumber(Message msg, PDU pdu, boolean assignSequenceNumber) {
    if (assignSequenceNumber) { // assign and copy the number atomically per session
      synchronized (session) {
        pdu.assignSequenceNumber();
        msg.setSequenceNumber(pdu.getSequenceNumber());
      }
    } else {
      pdu.setSequenceNumber(msg.getSequenceNumber());
    }
  }

  protected Session createSession(Connection connection) {
    return new WTSSession(connection);
  }

  public void sendResponse(ru.selrovan.smpp.PDU pdu) throws SMPPException {
    if (!isConnected())
      throw new SMPPNotConnectedException();

    if (pdu.getType() == 66049) {
      // setReqestReference returns the ack itself, which lets it be built and held as a Response
      // in one step.
      Response r = new WTSAck().setReqestReference(((Message) pdu).getWtsRequestReference());
      r.setSequenceNumber(pdu.getSequenceNumber());
      r.setCommandStatus(pdu.getStatus());
      respond(r);
      logger.debug("SR_ACK send: conn=" + getName() + ":" + getConnectionId() + " sn=" + r.getSequenceNumber() + " status=" + r.getCommandStatus());
    } else {
      // Any other PDU type is only logged; nothing is sent back to the peer.
      logger.error("Unknown pdu received! PDU type=" + pdu.getType());
    }
  }

  /**
   * The source address is always the connector's default SME address.
   */
  public String getSourceAddress() {
    return getDefaultSmeAddress();
  }

  protected ServerPDUEventListener createPDUListener() {
    return new WTSPDUListener(this);
  }
}
