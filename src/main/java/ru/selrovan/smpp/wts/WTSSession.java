package ru.selrovan.smpp.wts;

import com.logica.smpp.Connection;
import com.logica.smpp.Session;
import com.logica.smpp.WrongSessionStateException;
import com.logica.smpp.pdu.WTSRequest;

import java.io.IOException;

/**
 * Session that can send WTS requests; their acks come back through the PDU listener.
 */
public class WTSSession extends Session {

  public WTSSession(Connection connection) {
    super(connection);
  }

  /**
   * Sends a WTS request. Errors of the session state or the link are thrown to the caller.
   */
  public void command(WTSRequest request) throws IOException, WrongSessionStateException {
    send(request);
  }
}
