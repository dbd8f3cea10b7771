package ru.selrovan.smpp;

import com.logica.smpp.pdu.SubmitSM;

import org.apache.log4j.Category;

/**
 * Connector that replaces the source SME number of outgoing messages
 * with the default SME address from config.
 */
public class BackCellConnectorImpl extends ConnectorImpl {
    
    private static Category logger = Category.getInstance(BackCellConnectorImpl.class);
    
    protected SubmitSM prepareSubmitSm(Message msg)
    throws SMPPException {
        // replace source addr by configured default sme address
        logger.debug(getName()+" replaces original source_address #" 
                + ((msg.hasAddressPrefix()) ? 
                   (msg.getAddressPrefix().equals(".1.1.")?"+":msg.getAddressPrefix()) : "")
                + msg.getSourceAddress() + " by #" + getDefaultSmeAddress());
        // Clearing the prefix keeps it from being joined to the configured address when the PDU is
        // built.
        msg.setAddressPrefix(null);
        msg.setSourceAddress(getDefaultSmeAddress());
        
        // msg is changed in place before the base class builds the PDU, so the caller sees the new
        // source address.
        return super.prepareSubmitSm(msg);
    }

}
