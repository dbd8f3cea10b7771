// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp;

import com.logica.smpp.pdu.BindRequest;
import com.logica.smpp.pdu.BindResponse;
import com.logica.smpp.pdu.DataSM;
import com.logica.smpp.pdu.EnquireLink;
import com.logica.smpp.pdu.PDU;
import com.logica.smpp.pdu.Response;
import com.logica.smpp.pdu.SubmitSM;
import com.logica.smpp.pdu.Unbind;
import com.logica.smpp.pdu.UnbindResp;
import com.logica.smpp.pdu.ValueNotSetException;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * An ESME's session with an SMSC, asynchronous: requests are sent without waiting, and every
 * PDU that arrives goes to the listener on the session's receiver thread (a daemon), except the
 * bind response (read by bind()) and the unbind_resp answering unbind().
 */
public class Session {
	private static final int BIND_TIMEOUT = 10000;
	private static final int UNBIND_TIMEOUT = 5000;
	private static int receivers = 0;

	private final Connection connection;
	private final Object sendLock = new Object();
	private final Object unbindLock = new Object();
	private volatile boolean bound = false;
	/** Set by the session's own unbind()/close(): the end of the stream is then expected. */
	private volatile boolean closing = false;
	private ServerPDUEventListener listener;
	private ReceiverTerminatedListener terminatedListener;
	private volatile Thread receiver;
	private boolean receiverDone;
	private int unbindSequence;
	private UnbindResp unbindResp;

	public Session(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public boolean isOpened() {
		return connection.isOpened();
	}

	public boolean isBound() {
		return bound;
	}

	/**
	 * Opens the connection, sends the bind and waits at most 10 s for its response (null if none
	 * came). On ESME_ROK the session is bound and its receiver thread starts; otherwise the
	 * connection is closed.
	 */
	public BindResponse bind(BindRequest request, ServerPDUEventListener listener,
	        ReceiverTerminatedListener terminatedListener) throws IOException, WrongSessionStateException {
		if (bound)
			throw new WrongSessionStateException("session already bound");
		connection.open();
		closing = false;
		if (request.getSequenceNumber() == 0)
			request.assignSequenceNumber();
		BindResponse response = null;
		try {
			synchronized (sendLock) {
				connection.send(request.getData());
			}
			long deadline = System.currentTimeMillis() + BIND_TIMEOUT;
			for (long left = BIND_TIMEOUT; left > 0; left = deadline - System.currentTimeMillis()) {
				connection.setReceiveTimeout((int) left);
				PDU pdu = connection.receive();
				if (pdu == null || pdu.getCommandId() == Data.GENERIC_NACK
				        && pdu.getSequenceNumber() == request.getSequenceNumber())
					break;
				if (pdu.getCommandId() == (request.getCommandId() | 0x80000000)
				        && pdu.getSequenceNumber() == request.getSequenceNumber()) {
					response = (BindResponse) pdu;
					break;
				}
				// anything else before the bind response is dropped
			}
			connection.setReceiveTimeout(0);
		} catch (SocketTimeoutException e) {
			// no response within the time
		} finally {
			if (response == null || response.getCommandStatus() != Data.ESME_ROK)
				closeQuietly();
		}
		if (response != null && response.getCommandStatus() == Data.ESME_ROK) {
			this.listener = listener;
			this.terminatedListener = terminatedListener;
			synchronized (unbindLock) {
				receiverDone = false;
			}
			bound = true;
			receiver = new Thread(new Runnable() {
				public void run() {
					receive();
				}
			}, "SMPP receiver " + nextReceiver() + " " + connection);
			receiver.setDaemon(true);
			receiver.start();
		}
		return response;
	}

	private static synchronized int nextReceiver() {
		return ++receivers;
	}

	/** The receiver thread's loop. */
	private void receive() {
		try {
			PDU pdu;
			while ((pdu = connection.receive()) != null) {
				if (pdu.getCommandId() == Data.UNBIND_RESP) {
					synchronized (unbindLock) {
						if (pdu.getSequenceNumber() == unbindSequence && unbindSequence != 0) {
							unbindResp = (UnbindResp) pdu;
							unbindLock.notifyAll();
							continue;
						}
					}
				}
				try {
					listener.handleEvent(new ServerPDUEvent(this, pdu));
				} catch (Throwable t) { // a failing listener does not end the session
					System.err.println("SMPP session: the listener failed on " + pdu + ": " + t);
					t.printStackTrace();
				}
			}
		} catch (IOException e) {
			if (!closing)
				System.err.println("SMPP session: connection failed: " + e);
		} finally {
			bound = false;
			closeQuietly();
			synchronized (unbindLock) {
				receiverDone = true;
				unbindLock.notifyAll();
			}
			if (!closing && terminatedListener != null)
				terminatedListener.receiverTerminated(this);
		}
	}

	/** Sends a PDU on the bound session; a request without a sequence number gets one. */
	protected void send(PDU pdu) throws IOException, WrongSessionStateException {
		if (!bound)
			throw new WrongSessionStateException("session not bound");
		if (pdu.isRequest() && pdu.getSequenceNumber() == 0)
			pdu.assignSequenceNumber();
		byte[] data = pdu.getData();
		synchronized (sendLock) {
			connection.send(data);
		}
	}

	/** Sends the submit_sm; its response reaches the listener. */
	public void submit(SubmitSM request) throws IOException, WrongSessionStateException {
		send(request);
	}

	/** Sends the data_sm; its response reaches the listener. */
	public void data(DataSM request) throws IOException, WrongSessionStateException {
		send(request);
	}

	public void respond(Response response) throws WrongSessionStateException, ValueNotSetException, IOException {
		if (!bound)
			throw new WrongSessionStateException("session not bound");
		if (response.getSequenceNumber() == 0)
			throw new ValueNotSetException("sequence number of the response not set");
		send(response);
	}

	/** Sends the enquire_link (numbered if unset); its response reaches the listener. */
	public void enquireLink(EnquireLink request) throws WrongSessionStateException, IOException {
		send(request);
	}

	/**
	 * Sends an unbind and waits at most 5 s for its response (null if none came); the session is
	 * unbound afterwards. Called on the receiver thread itself it cannot wait, and returns null.
	 */
	public UnbindResp unbind() throws IOException, WrongSessionStateException {
		Unbind request = new Unbind();
		request.assignSequenceNumber();
		synchronized (unbindLock) {
			unbindSequence = request.getSequenceNumber();
			unbindResp = null;
		}
		closing = true;
		try {
			send(request);
		} catch (WrongSessionStateException e) {
			closing = false;
			throw e;
		}
		synchronized (unbindLock) {
			try {
				long deadline = System.currentTimeMillis() + UNBIND_TIMEOUT;
				long left = UNBIND_TIMEOUT;
				while (unbindResp == null && !receiverDone && Thread.currentThread() != receiver && left > 0) {
					unbindLock.wait(left);
					left = deadline - System.currentTimeMillis();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				bound = false;
			}
			return unbindResp;
		}
	}

	/** Closes the connection; the receiver thread then ends without reporting it. */
	public void close() throws IOException {
		closing = true;
		bound = false;
		connection.close();
	}

	private void closeQuietly() {
		try {
			connection.close();
		} catch (IOException e) {
			// already gone
		}
	}
}
