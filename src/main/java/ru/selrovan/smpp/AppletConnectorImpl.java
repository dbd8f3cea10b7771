/*
 * Sends a Message to the SMSC as an SMPP submit_sm built directly from the message's fields.
 * sendMessage requires an open connection and copies addresses, optional times, flags, data coding
 * and the optional USSD, reference and protocol fields into the request. It then places the raw
 * bytes in short_message or message_payload. A sequence number is assigned while holding the
 * shared session lock and copied back onto the message before the request goes out through the
 * submitter session. Every failure along the way reaches the caller as SMPPException.
 */
package ru.selrovan.smpp;

import com.logica.smpp.Data;
import com.logica.smpp.pdu.SubmitSM;
import com.logica.smpp.pdu.WrongDateFormatException;
import com.logica.smpp.pdu.WrongLengthOfStringException;
import com.logica.smpp.util.ByteBuffer;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Category;

public class AppletConnectorImpl extends ConnectorImpl {

    private static Category logger = Category.getInstance(AppletConnectorImpl.class);

    public void sendMessage(Message msg) throws SMPPException {
        // Checks the connection before anything is built, so an unconnected call creates no
        // request and assigns no sequence number.
        if (!isConnected()) 
            throw new SMPPNotConnectedException();
        SubmitSM request = new SubmitSM();

        // Address is built from each raw address string and supplies the TON, NPI and number
        // passed to the request setters.
        Address src = new Address(msg.getSourceAddress());
        Address dst = new Address(msg.getDestinationAddress());
        try {
            request.setSourceAddr(src.getTon(), src.getNpi(), src.getAddress());
            request.setDestAddr(dst.getTon(), dst.getNpi(), dst.getAddress());
            // Schedule and validity are set only when present; a null leaves the SubmitSM default
            // in place.
            if (msg.getScheduleDeliveryTime() != null)
                request.setScheduleDeliveryTime(formatDateToGSM(msg.getScheduleDeliveryTime()));
            if (msg.getValidityPeriod() != null)
                request.setValidityPeriod(formatDateToGSM(msg.getValidityPeriod()));
            // The boolean flag is sent as the byte 1 or 0.
            request.setReplaceIfPresentFlag(msg.isReplaceIfPresent() ? (byte)1 : (byte)0);
            request.setRegisteredDelivery(msg.getReceiptRequested());
            request.setDataCoding((byte)msg.getEncoding());
            if (msg.hasUssdServiceOp())
                request.setUssdServiceOp((byte)msg.getUssdServiceOp());
            if (msg.hasUserMessageReference())
                request.setUserMessageReference((short)msg.getUserMessageReference());
            // The mask keeps only the low eight bits, so 0x17F is sent as 0x7F.
            if (msg.hasProtocolId())
                request.setProtocolId((byte)((msg.getProtocolId()) & 0xFF));

            request.setEsmClass(msg.getEsmClass());
                
            try {
                byte message[] = msg.getMessage();
                // A null or empty byte array sets no message data at all.
                if (message != null && message.length > 0) {
                    // The bytes are handed over unchanged under the name BINARY, so no text
                    // recoding happens here whatever the data coding says.
                    logger.debug("Set request message DCS="+(request.getDataCoding() & 0xFF)
                                 +" encstr="+"BINARY");
                    // data too long for short_message goes into message_payload
                    if (message.length > Data.SM_MSG_LEN)
                        request.setMessagePayload(new ByteBuffer(message));
                    else
                        request.setShortMessageData(new ByteBuffer(message), "BINARY");
                }
            } catch (UnsupportedEncodingException uee) {
                // The error names the message's own encoding string, not the BINARY name actually
                // passed above.
                throw new SMPPException("Unsupported encoding \"" + msg.getEncodingString() + '"', uee);
            } catch (Throwable t) {
                // Any other failure while setting the data is also wrapped, so nothing unchecked
                // escapes this block.
                throw new SMPPException("Couldn't set short message data ", t);
            }
        } catch (WrongLengthOfStringException e) {
            // Length errors from the address setters and date errors from the time setters are
            // logged and rethrown as SMPPException.
            logger.error("Couldn't send message: incorrect message", e);
            throw new SMPPException("Couldn't send message: incorrect message", e);
        } catch (WrongDateFormatException e) {
            logger.error("Couldn't send message: incorrect message", e);
            throw new SMPPException("Couldn't send message: incorrect message", e);
        }
        // Numbering happens while holding the session lock, so it is serialised with any other
        // code that locks the same session. Copying the number onto msg gives the message the same
        // number as the request.
        synchronized (session) {
            request.assignSequenceNumber();
            msg.setSequenceNumber(request.getSequenceNumber());
        }
        logger.debug("Sending message: dst=" 
                + logicaAddressToString(request.getDestAddr())
                + " conn=" + getName()+":"+getConnectionId() +" sn=" + request.getSequenceNumber() 
                + " DATA: " + msg.toString());
        try {
            // Any failure from submit, checked or not, is logged and wrapped.
            getSubmitterSession().submit(request);
        } catch (Throwable ex) {
            logger.error("Couldn't send message", ex);
            throw new SMPPException("Couldn't send message", ex);
        }
    }

}
