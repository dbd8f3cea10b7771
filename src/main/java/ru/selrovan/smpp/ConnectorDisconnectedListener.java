/*
 * Callback handed the connector, a numeric code and a reason text on disconnection.
 */
package ru.selrovan.smpp;

public interface ConnectorDisconnectedListener {
	void connectorDisconnected(AbstractConnector connector, int code, String reason);
}
