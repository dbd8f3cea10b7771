/*
 * Turns WTS PDUs received on the session into Message objects and hands each to the connector's
 * receivePDU. handleExtensionEvent sorts by command id: for command id 66049 the operation code
 * decides between an AAck and a command, and command id -2147417599 is the ack; other command ids
 * are dropped without a log line. Each parse starts from createMessage, which copies sequence
 * number and status and sets the default SME address as source, then adds the fields of that PDU
 * kind, using the same type and operation codes that WTSConnector.sendMessage dispatches on.
 */
package ru.selrovan.smpp.wts;

import com.logica.smpp.ServerPDUEvent;
import com.logica.smpp.pdu.PDU;
import com.logica.smpp.pdu.WTSAAck;
import com.logica.smpp.pdu.WTSAck;
import com.logica.smpp.pdu.WTSCommand;
import com.logica.smpp.pdu.WTSRequest;

import ru.selrovan.smpp.ConnectorImpl;
import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.SMPPPDUListenerImpl;

public class WTSPDUListener extends SMPPPDUListenerImpl {

  public WTSPDUListener(ConnectorImpl connector) {
    super(connector);
  }

  protected void handleExtensionEvent(ServerPDUEvent event) {
    PDU pdu = event.getPDU();
    if (pdu.getCommandId() == 66049) {
      WTSRequest request = (WTSRequest) pdu;
      // Compared as a long here but stored on the message as the int -2147483647; any other
      // operation code is treated as a command.
      if (request.getOperationCode() == -2147483647L) {
        logger.debug("SR_AACK rcvd: conn=" + getConnector().getName() + ":" + getConnector().getConnectionId() + " sn=" + pdu.getSequenceNumber() + " status=" + pdu.getCommandStatus());
        getConnector().receivePDU(parseWTSAAck(new WTSAAck(request)));
      } else {
        logger.debug("SR_COMMAND rcvd: conn=" + getConnector().getName() + ":" + getConnector().getConnectionId() + " sn=" + pdu.getSequenceNumber() + " status=" + pdu.getCommandStatus());
        getConnector().receivePDU(parseWTSCommand(new WTSCommand(request)));
      }
    } else if (pdu.getCommandId() == -2147417599) {
      logger.debug("SR_ACK rcvd: conn=" + getConnector().getName() + ":" + getConnector().getConnectionId() + " sn=" + pdu.getSequenceNumber() + " status=" + pdu.getCommandStatus() + " reqRef=" + ((WTSAck) pdu).getRequestReference());
      getConnector().receivePDU(parseWTSAck((WTSAck) pdu));
    }
  }

  private Message createMessage(PDU pdu) {
    Message message = new Message();
    message.setSourceAddress(getConnector().getDefaultSmeAddress());
    message.setSequenceNumber(pdu.getSequenceNumber());
    message.setStatus(pdu.getCommandStatus());

    return message;
  }

  private Message parseWTSAAck(WTSAAck request) {
    Message message = createMessage(request);

    message.setType(66049);
    message.setWtsOperationCode(-2147483647);
    // The code is narrowed to int for storage, while the mapping below uses the full long value.
    message.setWTSErrorCode((int) request.getErrorCode());
    // map the WTS error code to an error status
    long errCode = request.getErrorCode();
    // For example, 0 gives status 0, 0x01, 0x02 or 0x15 give status 1, and any other code, such as
    // 0x03, gives status 2.
    if (errCode == 0L) {
      message.setWtsErrorStatus(0);
    } else if (errCode != 0x01L && errCode != 0x02L && errCode != 0x15L) {
      message.setWtsErrorStatus(2);
    } else {
      message.setWtsErrorStatus(1);
    }

    message.setWtsRequestReference(request.getRequestReference());

    return message;
  }

  private Message parseWTSCommand(WTSCommand request) {
    Message message = createMessage(request);

    message.setType(66049);
    message.setWtsOperationCode(1);
    message.setWtsRequestReference(request.getRequestReference());
    message.setWTSServiceName(request.getServiceName());
    message.setWTSUserId(request.getUserId());

    return message;
  }

  private Message parseWTSAck(WTSAck pdu) {
    Message message = createMessage(pdu);

    // Ack messages take the ack command id as their type, so WTSConnector.sendMessage ignores them
    // and sendResponse only logs them.
    message.setType(-2147417599);
    message.setWtsRequestReference(pdu.getRequestReference());
    return message;
  }
}
