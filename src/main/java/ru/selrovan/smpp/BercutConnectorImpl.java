package ru.selrovan.smpp;

import com.logica.smpp.ServerPDUEventListener;
import com.logica.smpp.pdu.SubmitSM;

import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Class that implements (right now rather simplified) USSD
 * capabilities for Bercut.
 *
 */
public class BercutConnectorImpl extends ConnectorImpl {

    private static Category logger = Category.getInstance(BercutConnectorImpl.class);

    private String shortcutRegexp = null; // regexp to detect shortcuts

    /**
     * Create instance of listener for SMPP messages
     * from SMSC.
     */
    protected ServerPDUEventListener createPDUListener() {
        BercutPDUListenerImpl PDUListener = new BercutPDUListenerImpl(this);
        PDUListener.setShortcutRegexp(shortcutRegexp);
        return PDUListener;
    }

    /**
     * Initializes BercutConnector.
     *
     * @param config configuration options of the connector
     * @param prefix prefix of configuration options of the connector
     */
    public void init(Properties config, String prefix) throws SMPPException {
        super.init(config, prefix);
        if (config.containsKey(prefix + ".shortcut.regexp")) {
            // Without this key shortcutRegexp stays null and no incoming text counts as a
            // shortcut.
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
        logger.debug("Bercut SUMBIT_SM source #"
                + ((msg.hasAddressPrefix()) ? msg.getAddressPrefix() : "")
                + msg.getSourceAddress() + ", dest #"
                + msg.getDestinationAddress() + ", con=" + msg.getConnectionName()
                + ":" + msg.getConnectionId() + ", sn=" + msg.getSequenceNumber() + ", USSD #"
                + msg.getUssdServiceOp() + ", DCS=" + msg.getEncodingString() + "("
                + msg.getEncoding() + "), umr #" + msg.getUserMessageReference());

        // convert ussd_service_op to its_session_info
        if (msg.hasUssdServiceOp()) {
            // Ops 17 and 3 become its_session_info 1 (continue) and op 2 becomes 0 (new session);
            // other values are logged and left unchanged.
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

        // recode text into Cp1251 as 8-bit data (encoding 4)
        if (msg.getMessage() != null
                && msg.getEncoding() != 4) {
            try {
                if (msg.hasUDH()) {
                    // The UDH is copied ahead of the re-encoded text so the header stays at the
                    // start of the body.
                    byte[] newMsgTextData = msg.getMessageString().getBytes("Cp1251");
                    byte[] newMsgData = new byte[msg.getUdh().length + newMsgTextData.length];

                    System.arraycopy(msg.getUdh(), 0, newMsgData, 0, msg.getUdh().length);
                    System.arraycopy(newMsgTextData, 0, newMsgData, msg.getUdh().length, newMsgTextData.length);
                    msg.setMessage(newMsgData, 4);
                } else {
                    msg.setMessage(msg.getMessageString().getBytes("Cp1251"), 4);
                }
            } catch (Exception e) {
                logger.error("Could not recode message text into Cp1251 (for Bercut): "
                        + msg.getMessageString(), e);
            }
        }
        // Recoding must happen before the base call, which builds the PDU from msg's body and
        // encoding.
        return super.prepareSubmitSm(msg);
    }

}
