/*
 * Turns incoming deliver_sm PDUs into Message objects and rewrites their its_session_info value as
 * a ussd_service_op. parseDeliverSM lets the parent build the message first. It then maps session
 * info 0 to 18 for non-blank text that is not a shortcut, and to 1 otherwise. Session info 1
 * becomes 19, and the session info is then reset. The shortcut pattern is supplied after
 * construction through setShortcutRegexp; while it is null, no text counts as a shortcut.
 */
package ru.selrovan.smpp;

import com.logica.smpp.pdu.DeliverSM;

import org.apache.log4j.Category;

/**
 * Class that implements handling of incoming SMPP messages
 * by BercutBeConnector.
 * extends SMPPPDUListenerImpl
 *
 *
 */
public class BercutBePDUListenerImpl extends SMPPPDUListenerImpl {


    private static Category logger = Category.getInstance(BercutBePDUListenerImpl.class);

    private String shortcutRegexp = null;

    /**
     * Constructs BercutBePDUListenerImpl.
     *
     * @param connector Connector
     */
    public BercutBePDUListenerImpl(ConnectorImpl connector) {
        super(connector);
    }

    /**
     * String.matches needs the whole text to match. For example, a pattern \*\d+# accepts "*100#"
     * but rejects "call *100#".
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

        // convert its_session_info from SMSC to ussd_service_op
        if (msg.hasItsSessionInfo()) {
            logger.debug("Recieved ItsSessionInfo value=" + (!msg.hasItsSessionInfo() ? "n/a" : Integer.toString(msg.getItsSessionInfo())));
            // Worked case: session info 0 with text "hello" gives 18, while a blank text or a
            // shortcut match gives 1. Any value other than 0 or 1 is only logged and sets no op.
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

        logger.debug("BercutBe DELIVER_SM source #" + msg.getSourceAddress() + ", dest #"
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
