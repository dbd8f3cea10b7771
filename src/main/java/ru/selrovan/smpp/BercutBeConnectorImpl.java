package ru.selrovan.smpp;

import com.logica.smpp.ServerPDUEventListener;
import com.logica.smpp.pdu.SubmitSM;

import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Class that implements (right now rather simplified) USSD
 * capabilities for BercutBe.
 *
 */
public class BercutBeConnectorImpl extends ConnectorImpl {

    private static Category logger = Category.getInstance(BercutBeConnectorImpl.class);
    
    private String shortcutRegexp = null; // regexp to detect shortcuts

    /**
     * Create instance of listener for SMPP messages
     * from SMSC.
     */
    protected ServerPDUEventListener createPDUListener() {
        // The regexp is copied into the listener when it is created, so init must run first for
        // shortcuts to be detected.
        BercutBePDUListenerImpl PDUListener = new BercutBePDUListenerImpl(this);
        PDUListener.setShortcutRegexp(shortcutRegexp);
        return PDUListener;
    }

    /**
     * Initializes BercutBeConnector.
     *
     * @param config configuration options of the connector
     * @param prefix prefix of configuration options of the connector
     */
    public void init(Properties config, String prefix) throws SMPPException {
        super.init(config, prefix);
        // Without this key shortcutRegexp stays null and the listener treats no message as a
        // shortcut.
        if (config.containsKey(prefix + ".shortcut.regexp")) {
            shortcutRegexp = config.getProperty(prefix + ".shortcut.regexp");
        }
    }

    /**
     * Prepares SubmitSM for delivery to SMSC.
     *
     * @param msg Message to convert to SMPP-SubmitSM
     */
    protected SubmitSM prepareSubmitSm(Message msg)
    throws SMPPException {
        logger.debug("BercutBe SUMBIT_SM source #" 
                + ((msg.hasAddressPrefix()) ? msg.getAddressPrefix() : "")
                + msg.getSourceAddress() + ", dest #"
                + msg.getDestinationAddress() + ", con=" + msg.getConnectionName()
                + ":" + msg.getConnectionId() + ", sn=" + msg.getSequenceNumber() + ", USSD #"
                + msg.getUssdServiceOp() + ", DCS=" + msg.getEncodingString() + "("
                + msg.getEncoding() + "), umr #" + msg.getUserMessageReference());

        // convert ussd_service_op to its_session_info
        if (msg.hasUssdServiceOp()) {
            // Ops 17 and 3 continue a dialog and op 2 starts a new session; ussd_service_op is
            // cleared so only its_session_info is sent.
            if (msg.getUssdServiceOp() == 17
                    || msg.getUssdServiceOp() == 3) {
                msg.setUssdServiceOp(-1); // no ussd service op
                msg.setItsSessionInfo(1); //cont dialog
            } else if (msg.getUssdServiceOp() == 2) {
                msg.setUssdServiceOp(-1); // no ussd service op
                msg.setItsSessionInfo(0);// new session
            } else
                logger.error("Unexpected ussd_service_op value: " + msg.getUssdServiceOp());
            logger.debug("Sending itsSessionInfo value=" + (!msg.hasItsSessionInfo() ? "n/a" : Integer.toString(msg.getItsSessionInfo())));
        }

        // The mapping must run before the base call, because the base class reads these fields to
        // build the PDU.
        return super.prepareSubmitSm(msg);
    }

}
