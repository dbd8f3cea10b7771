package ru.selrovan.smpp;

/**
 * What the connector hands to the gateway and takes back: the type is the SMPP command id
 * (5 DELIVER_SM, 259 DATA_SM, responses by their ids, 66049 WTS request).
 */
public abstract class PDU {
	/**
	 * All three start at 0; on a response, status 0 means success.
	 */
	protected int type = 0;
	protected int sequenceNumber = 0;
	protected int status = 0;

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }

	public int getSequenceNumber() { return sequenceNumber; }
	public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
