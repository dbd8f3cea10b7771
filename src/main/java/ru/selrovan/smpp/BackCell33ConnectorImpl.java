package ru.selrovan.smpp;

import com.logica.smpp.pdu.SubmitSM;

import org.apache.log4j.Category;

/**
 * Class BackCell33ConnectorImpl implements SMPP3.3 specific methods
 * of communication with SMSC.
 * <br/><br/>
 * BackCell33ConnectorImpl replaces source SME number for any outgoing SMPP
 * message. All others methods are inherits from <code>Smpp33ConnectorImpl</code>
 *
 */

public class BackCell33ConnectorImpl extends Smpp33ConnectorImpl {

    private static Category logger = Category.getInstance(BackCell33ConnectorImpl.class);

    /**
     * Prepares SubmitSM for delivery to SMSC.
     * Replaces original (possibly different for same SMSC)
     * source SME number by one from config (getDefaultSmeAddress())
     *
     * @param msg Message to convert to SMPP-SubmitSM
     */
    protected SubmitSM prepareSubmitSm(Message msg) throws SMPPException {
        // A prefix of ".1.1." is logged as "+" only for readability; the prefix itself is cleared
        // below.
        logger.debug(getName()+" replaces original source_address #" 
                + ((msg.hasAddressPrefix()) ? 
                   (msg.getAddressPrefix().equals(".1.1.")?"+":msg.getAddressPrefix()) : "")
                + msg.getSourceAddress() + " by #" + getDefaultSmeAddress());
        // The prefix is cleared first so the configured default address is not combined with the
        // caller's prefix.
        msg.setAddressPrefix(null);
        msg.setSourceAddress(getDefaultSmeAddress());
        // The Message is changed in place, so the caller's object carries the replaced source
        // address afterwards.
        return super.prepareSubmitSm(msg);
    }

}
