/*
 * Callback through which receivePDU hands each received PDU together with its connector.
 */
package ru.selrovan.smpp;

public interface PDUReceivedListener {
	void pduReceived(AbstractConnector connector, PDU pdu);
}
