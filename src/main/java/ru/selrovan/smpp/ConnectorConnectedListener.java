/*
 * Callback handed the connector once it has connected; set through setConnectedListener.
 */
package ru.selrovan.smpp;

public interface ConnectorConnectedListener {
	void connectorConnected(AbstractConnector connector);
}
