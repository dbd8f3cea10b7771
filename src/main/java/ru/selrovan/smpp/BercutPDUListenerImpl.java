/*
 * Turns incoming deliver_sm PDUs into Message objects, decoding 8-bit data as Cp1251 text and
 * rewriting its_session_info as a ussd_service_op. parseDeliverSM lets the parent build the
 * message first. When the data coding is 4, it decodes the text and, if a user data header is
 * present, rebuilds the byte array with the header in front. It then maps session info 0 to 18 or
 * 1 depending on the text and the shortcut pattern, maps 1 to 19, and resets the session info. The
 * pattern is supplied through setShortcutRegexp after construction.
 */
package ru.selrovan.smpp;

import com.logica.smpp.pdu.DeliverSM;

import org.apache.log4j.Category;

/**
 * Class that implements handling of incoming SMPP messages
 * by BercutConnector.
 * extends SMPPPDUListenerImpl
 *
 *
 */
public class BercutPDUListenerImpl extends SMPPPDUListenerImpl {


    private static Category logger = Category.getInstance(BercutPDUListenerImpl.class);

    private String shortcutRegexp = null;

    /**
     * Constructs BercutPDUListenerImpl.
     *
     * @param connector Connector
     */
    public BercutPDUListenerImpl(ConnectorImpl connector) {
        super(connector);
    }

    /**
     * Whole-string match: a pattern \*\d+# accepts "*100#" but rejects "call *100#". While the
     * pattern is null, nothing is a shortcut.
     */
    private boolean isShortcut(String msg) {
        if (shortcutRegexp == null)
            return false;
        if (msg.matches(shortcutRegexp)) {
            return true;
        }
        return false;
    }


    /**
     * Parses SMPP-DeliverSM message and creates Message object.
     *
     * @param deliverSM SMPP-DeliverSM message
     * @return Message new Message object
     */
    protected Message parseDeliverSM(DeliverSM deliverSM) {
        Message msg = super.parseDeliverSM(deliverSM);

        // decode 8-bit data (encoding 4) as Cp1251 text
        if (msg.getEncoding() == 4)
        {
            try {
                if (msg.hasUDH()) {
                    // The header copy includes its leading length byte, so a UDH length of 5
                    // copies the first 6 bytes of the message.
                    byte[] udh = new byte[msg.getUdhLength() + 1]; // UDH length byte plus header
                    System.arraycopy(msg.getMessage(), 0, udh, 0, udh.length);
                    // Only the text part after the header is decoded; a null text part yields an
                    // empty string.
                    msg.setMessageString(
                            msg.getTextData()==null?"":new String(msg.getTextData(), "Cp1251"));    // recode message text
                    // The saved header is placed in front of whatever getMessage returns after the
                    // text was set. A 6-byte header and 10 bytes give a 16-byte array, stored
                    // under the same encoding.
                    byte[] newData = new byte[udh.length + msg.getMessage().length];
                    System.arraycopy(udh, 0, newData, 0, udh.length);
                    System.arraycopy(msg.getMessage(), 0, newData, udh.length, msg.getMessage().length);
                    msg.setMessage(newData, msg.getEncoding());
                } else
                    msg.setMessageString( msg.getMessage() == null?"":new String(msg.getMessage(), "Cp1251")); // recode message text
            } catch (Exception e) {
                // A decode failure is only logged, and the message keeps whatever the parent and
                // any earlier steps produced.
                logger.warn("Could not decode Bercut message using Cp1251: " + e.getMessage(), e);
            }
        }

        // convert its_session_info from SMSC to ussd_service_op
        if (msg.hasItsSessionInfo()) {
            logger.debug("Recieved ItsSessionInfo value=" + (!msg.hasItsSessionInfo() ? "n/a" : Integer.toString(msg.getItsSessionInfo())));
            // Runs after decoding, so the blank and shortcut checks see the Cp1251 text. Text
            // "hello" gives 18, blank or shortcut text gives 1, and session info 1 gives 19.
            if (msg.getItsSessionInfo() == 0) { // new session
                if (msg.getMessageString() != null
                        && !msg.getMessageString().trim().equals("")
                        && !isShortcut(msg.getMessageString()))
                    msg.setUssdServiceOp(18);
                else
                    msg.setUssdServiceOp(1);
            } else if (msg.getItsSessionInfo() == 1) { // dialog continues
                msg.setUssdServiceOp(19);
            } else
                logger.error("Unexpected its_session_info value: " + msg.getItsSessionInfo());

            // Reset to -1 after conversion, including the unexpected-value branch where no op was
            // set.
            msg.setItsSessionInfo(-1);
        }

        logger.debug("Bercut DELIVER_SM source #" + msg.getSourceAddress() + ", dest #"
                + (msg.hasAddressPrefix() ? msg.getAddressPrefix() : "")
                + msg.getDestinationAddress() + ", con=" + msg.getConnectionName()
                + ":" + msg.getConnectionId() + ", sn=" + msg.getSequenceNumber() + ", USSD #"
                + msg.getUssdServiceOp() + ", DCS=" + msg.getEncodingString() + "("
                + msg.getEncoding() + "), umr #" + msg.getUserMessageReference());
        return msg;
    }

    /**
     * Must be called before messages arrive for the shortcut test to take effect.
     */
    protected void setShortcutRegexp(String regexp) {
        this.shortcutRegexp = regexp;
    }

}
