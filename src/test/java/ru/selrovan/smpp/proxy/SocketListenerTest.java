/*
 * Runs a SocketListener proxy between a ConnectorImpl and the StubSMSC and checks that ending the
 * SMSC side, or shutting the proxy down, ends the relayed session. startProxy returns once the
 * listener accepts; relay then binds through it and proves a round trip before a test breaks the
 * link. Two tests call shutdown before start, on a listener and on a ProxyProcessor pair, to check
 * that shutdown still returns.
 */
package ru.selrovan.smpp.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.logica.smpp.Data;

import ru.selrovan.smpp.ConnectorImpl;
import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.PDU;
import ru.selrovan.smpp.SmscTestBase;

/** A connector talks to the stand-in SMSC through the proxy. */
public class SocketListenerTest extends SmscTestBase {

	private final BlockingQueue<PDU> received = queue();

	private static final ChildExitListener NOBODY = new ChildExitListener() {
		public void childExiting(Object child) {
		}
	};

	private SocketListener listener(int port) throws Exception {
		Properties config = new Properties();
		config.setProperty("p.listenPort", String.valueOf(port));
		config.setProperty("p.smscHost", "localhost");
		config.setProperty("p.smscPort", String.valueOf(smsc.getPort()));
		return new SocketListener(config, "p", NOBODY);
	}

	private SocketListener startProxy() throws Exception {
		// Opening port 0 and closing it yields a port that was free a moment ago for the listener
		// to bind.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		SocketListener listener = listener(port);
		listener.start();
		// Polls for up to about 2 s until a connection succeeds, so the listener accepts before
		// the connector binds; each probe socket is closed at once.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("localhost", port).close();
				break;
			} catch (java.io.IOException notYet) {
				Thread.sleep(20);
			}
		}
		return listener;
	}

	private CountDownLatch disconnected;

	/** Binds a connector through the proxy and sends a message that comes back through it. */
	private ConnectorImpl relay(SocketListener proxy) throws Exception {
		Properties config = config();
		config.setProperty("smsc.port", String.valueOf(proxy.listenPort));
		ConnectorImpl connector = new ConnectorImpl();
		// The latch is set before connecting so that a later disconnect is counted.
		disconnected = disconnection(connector);
		connect(connector, config, received);
		Message msg = text("79001234567", "Via proxy");
		connector.sendMessage(msg);
		// The submit response must carry the sent message's sequence number, and the SMSC's
		// delivery must reach the gateway through the proxy.
		assertEquals(msg.getSequenceNumber(), next(received, Data.SUBMIT_SM_RESP).getSequenceNumber());
		assertEquals("Via proxy", ((Message) next(received, 5)).getMessageString());
		return connector;
	}

	@Test(timeout = 20000)
	public void smscHangUpEndsThePair() throws Exception {
		SocketListener proxy = startProxy();
		ConnectorImpl connector = relay(proxy);
		smsc.stop();
		assertTrue(disconnected.await(5, TimeUnit.SECONDS));
		assertFalse(connector.isConnected());
		proxy.shutdown();
	}

	@Test(timeout = 20000)
	public void shutdownStopsTheListenerAndItsPairs() throws Exception {
		SocketListener proxy = startProxy();
		ConnectorImpl connector = relay(proxy);
		proxy.shutdown();
		proxy.join(5000);
		assertFalse(proxy.isAlive());
		assertTrue(disconnected.await(5, TimeUnit.SECONDS));
		assertFalse(connector.isConnected());
	}

	/** A listener whose port is taken, or that is shut down before it runs, is not waited for. */
	@Test(timeout = 20000)
	public void shutdownReturnsForAListenerThatIsNotListening() throws Exception {
		// The port stays held, so this listener cannot bind, and its thread is expected to end
		// within the join.
		ServerSocket taken = new ServerSocket(0);
		SocketListener unbound = listener(taken.getLocalPort());
		unbound.start();
		unbound.join(5000);
		unbound.shutdown();
		taken.close();
		SocketListener early = listener(taken.getLocalPort());
		// Shutdown comes before start; the thread must still end.
		early.shutdown();
		early.start();
		early.join(5000);
		assertFalse(early.isAlive());
	}

	/** A pair shut down before its thread runs still ends, and so does the shutdown waiting for it. */
	@Test(timeout = 20000)
	public void pairShutDownBeforeItRunsEnds() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Socket client = new Socket("localhost", server.getLocalPort());
		final ProxyProcessor pair = new ProxyProcessor(NOBODY, server.accept(), new Properties(),
		        "localhost", smsc.getPort(), "p", 0);
		Thread stopping = new Thread() {
			public void run() {
				pair.shutdown();
			}
		};
		stopping.start();
		// Waits until the stopping thread blocks in shutdown, so the pair starts only once
		// shutdown is waiting for it; the test timeout bounds this loop.
		while (stopping.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		pair.start();
		stopping.join(5000);
		assertFalse(stopping.isAlive());
		client.close();
		server.close();
	}
}
