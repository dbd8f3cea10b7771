// The stand-in SMSC for running and testing the connectors (speaks SMPP 3.4 through the stand-in library).
package smsc;

import com.logica.smpp.Data;
import com.logica.smpp.GSM7CharSet;
import com.logica.smpp.TCPIPConnection;
import com.logica.smpp.pdu.BindRequest;
import com.logica.smpp.pdu.BindResponse;
import com.logica.smpp.pdu.GenericNack;
import com.logica.smpp.pdu.MessageRequest;
import com.logica.smpp.pdu.MessageResponse;
import com.logica.smpp.pdu.PDU;
import com.logica.smpp.pdu.Request;
import com.logica.smpp.pdu.Response;
import com.logica.smpp.pdu.WTSAAck;
import com.logica.smpp.pdu.WTSAck;
import com.logica.smpp.pdu.WTSCommand;
import com.logica.smpp.pdu.WTSRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * An SMSC on 127.0.0.1: checks binds against its accounts, answers submit_sm and data_sm with a
 * new message id and delivers them (as deliver_sm, or data_sm) to every bound receiver or
 * transceiver whose address_range, as a regular expression, matches the destination; answers
 * enquire_link and unbind; acks WTS requests and relays them to the other bound sessions. One
 * thread per client session; one line on System.out per PDU received.
 */
public class StubSMSC {
	/**
	 * Serves SMPP 3.4 sessions on loopback: the accept thread gives each socket to a Client
	 * running on its own daemon thread, which records and logs every PDU and answers it, and
	 * Client.send serialises writes so that sessions relaying to one another do not interleave.
	 * The clients list, guarded by its own lock, is shared by acceptLoop, bound and stop; a client
	 * counts as bound only while bindType is nonzero.
	 */
	private final int port;
	private final Map<String, String> accounts;
	private final List<PDU> received = Collections.synchronizedList(new ArrayList<PDU>());
	private final List<Client> clients = new ArrayList<Client>();
	private final AtomicInteger messageIds = new AtomicInteger();
	private final AtomicInteger sessionNumbers = new AtomicInteger();
	private volatile ServerSocket server;
	private volatile boolean running;

	public StubSMSC(int port, Map<String, String> accounts) {
		this.port = port;
		this.accounts = new LinkedHashMap<String, String>(accounts);
	}

	/** <port> <systemId>:<password>... Runs until killed. */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: smsc.StubSMSC <port> <systemId>:<password>...");
			System.exit(2);
		}
		Map<String, String> accounts = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			if (colon < 0) {
				System.err.println("not <systemId>:<password>: " + args[i]);
				System.exit(2);
			}
			accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		StubSMSC smsc = new StubSMSC(Integer.parseInt(args[0]), accounts);
		smsc.start();
		System.out.println("StubSMSC listening on 127.0.0.1:" + smsc.getPort() + ", accounts " + accounts.keySet());
		while (true)
			Thread.sleep(Long.MAX_VALUE);
	}

	/** Starts listening (port 0: a free one) and returns. */
	public void start() throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		server = s;
		running = true;
		Thread accept = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "StubSMSC accept :" + s.getLocalPort());
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Closes the server socket and every session's socket. */
	public void stop() {
		List<Client> open;
		synchronized (clients) {
			running = false;
			open = new ArrayList<Client>(clients);
		}
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Client c : open)
			c.close();
	}

	/** Every PDU received, in order (synchronized list: hold its lock to iterate). */
	public List<PDU> getReceived() {
		return received;
	}

	private void acceptLoop() {
		while (running) {
			Socket socket = null;
			try {
				socket = server.accept();
				Client client = new Client(new TCPIPConnection(socket), sessionNumbers.incrementAndGet());
				synchronized (clients) {
					if (!running) {
						client.close();
						return;
					}
					clients.add(client);
				}
				Thread t = new Thread(client, "StubSMSC session " + client.number);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running)
					System.out.println("StubSMSC: accept failed: " + e);
				if (socket == null && server.isClosed())
					return;
			}
		}
	}

	/** The bound clients other than except that take the given bind types (none given: any). */
	private List<Client> bound(Client except, int... bindTypes) {
		List<Client> result = new ArrayList<Client>();
		synchronized (clients) {
			for (Client c : clients) {
				if (c == except || c.bindType == 0)
					continue;
				boolean wanted = bindTypes.length == 0;
				for (int type : bindTypes)
					wanted |= c.bindType == type;
				if (wanted)
					result.add(c);
			}
		}
		return result;
	}

	/** One client connection, served by its own thread. */
	private class Client implements Runnable {
		final TCPIPConnection connection;
		final int number;
		volatile int bindType = 0; // the bind's command id once bound
		volatile Pattern addressRange;

		Client(TCPIPConnection connection, int number) {
			this.connection = connection;
			this.number = number;
		}

		public void run() {
			try {
				PDU pdu;
				while ((pdu = connection.receive()) != null) {
					received.add(pdu);
					System.out.println("StubSMSC #" + number + " <- " + describe(pdu));
					handle(pdu);
				}
			} catch (IOException e) {
				if (running && connection.isOpened())
					System.out.println("StubSMSC #" + number + ": " + e);
			} finally {
				bindType = 0;
				synchronized (clients) {
					clients.remove(this);
				}
				close();
				System.out.println("StubSMSC #" + number + ": session closed");
			}
		}

		private void handle(PDU pdu) throws IOException {
			int id = pdu.getCommandId();
			if (pdu instanceof BindRequest) {
				bind((BindRequest) pdu);
			} else if (!pdu.isRequest()) {
				// responses are only recorded
			} else if (!(pdu instanceof Request)) {
				GenericNack nack = new GenericNack();
				nack.setCommandStatus(Data.ESME_RINVCMDID);
				nack.setSequenceNumber(pdu.getSequenceNumber());
				send(nack);
			} else if (id != Data.ENQUIRE_LINK && (bindType == 0 || bindType == Data.BIND_RECEIVER && id != Data.UNBIND)) {
				Response refused = ((Request) pdu).getResponse();
				refused.setCommandStatus(Data.ESME_RINVBNDSTS);
				send(refused);
			} else if (id == Data.SUBMIT_SM || id == Data.DATA_SM) {
				MessageResponse response = (MessageResponse) ((Request) pdu).getResponse();
				response.setMessageId(Integer.toString(messageIds.incrementAndGet()));
				send(response);
				// Delivery happens at once, and only to sessions bound at that moment. Nothing is
				// stored or retried, and registered_delivery brings no receipt, unlike an SMPP 3.4
				// SMSC, which stores messages for later delivery and returns delivery receipts
				// when they are requested.
				deliver((MessageRequest) pdu);
			} else if (id == Data.WTS_REQUEST) {
				send(((Request) pdu).getResponse());
				for (Client c : bound(this))
					c.send(renumbered(pdu.getData()));
			} else {
				send(((Request) pdu).getResponse()); // enquire_link, unbind
				if (id == Data.UNBIND)
					bindType = 0;
			}
		}

		private void bind(BindRequest bind) throws IOException {
			BindResponse response = (BindResponse) bind.getResponse();
			response.setSystemId("StubSMSC");
			String password = accounts.get(bind.getSystemId());
			if (bindType != 0)
				response.setCommandStatus(Data.ESME_RALYBND);
			else if (password == null)
				response.setCommandStatus(Data.ESME_RINVSYSID);
			else if (!password.equals(bind.getPassword()))
				response.setCommandStatus(Data.ESME_RINVPASWD);
			send(response);
			if (response.getCommandStatus() == Data.ESME_RALYBND) {
				return;
			} else if (response.getCommandStatus() != Data.ESME_ROK) {
				close();
				return;
			}
			String range = bind.getAddressRange().getAddressRange();
			try {
				addressRange = Pattern.compile(range);
			} catch (PatternSyntaxException e) {
				addressRange = Pattern.compile(Pattern.quote(range));
			}
			bindType = bind.getCommandId();
		}

		/** A submit_sm goes out as deliver_sm (the same body layout), a data_sm as data_sm. */
		private void deliver(MessageRequest message) {
			byte[] data = message.getData();
			if (message.getCommandId() == Data.SUBMIT_SM)
				java.nio.ByteBuffer.wrap(data).putInt(4, Data.DELIVER_SM);
			String destination = message.getDestAddr().getAddress();
			for (Client c : bound(null, Data.BIND_RECEIVER, Data.BIND_TRANSCEIVER)) {
				Pattern range = c.addressRange;
				if (range != null && range.matcher(destination).matches())
					c.send(renumbered(data));
			}
		}

		private PDU renumbered(byte[] data) {
			PDU copy = PDU.createPDU(data);
			copy.assignSequenceNumber();
			return copy;
		}

		/** Sends to this client; a failure only closes it. */
		void send(PDU pdu) {
			try {
				synchronized (this) {
					connection.send(pdu.getData());
				}
				System.out.println("StubSMSC #" + number + " -> " + describe(pdu));
			} catch (IOException e) {
				System.out.println("StubSMSC #" + number + ": send failed: " + e);
				close();
			}
		}

		void close() {
			try {
				connection.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	/** Command, sequence, status and the fields worth seeing. */
	static String describe(PDU pdu) {
		StringBuilder s = new StringBuilder(name(pdu.getCommandId())).append(" (0x")
		        .append(Integer.toHexString(pdu.getCommandId())).append(") seq=").append(pdu.getSequenceNumber());
		if (pdu.getCommandStatus() != 0)
			s.append(" status=0x").append(Integer.toHexString(pdu.getCommandStatus()));
		if (pdu instanceof BindRequest) {
			BindRequest b = (BindRequest) pdu;
			s.append(" system_id=").append(b.getSystemId()).append(" system_type=").append(b.getSystemType())
			        .append(" version=0x").append(Integer.toHexString(b.getInterfaceVersion() & 0xFF))
			        .append(" range=").append(b.getAddressRange().getTon()).append('.').append(b.getAddressRange().getNpi())
			        .append('.').append(b.getAddressRange().getAddressRange());
		} else if (pdu instanceof MessageRequest) {
			MessageRequest m = (MessageRequest) pdu;
			byte[] body = m.getMessagePayload() != null ? m.getMessagePayload() : m.getShortMessage();
			s.append(" from=").append(m.getSourceAddr()).append(" to=").append(m.getDestAddr())
			        .append(" data_coding=").append(m.getDataCoding() & 0xFF)
			        .append(" esm_class=0x").append(Integer.toHexString(m.getEsmClass() & 0xFF))
			        .append(" body=").append(body(body, m.getDataCoding() & 0xFF, (m.getEsmClass() & 0x40) != 0));
		} else if (pdu instanceof MessageResponse) {
			s.append(" message_id=").append(((MessageResponse) pdu).getMessageId());
		} else if (pdu instanceof WTSRequest) {
			WTSRequest w = (WTSRequest) pdu;
			s.append(" operation=0x").append(Long.toHexString(w.getOperationCode() & 0xFFFFFFFFL))
			        .append(" reference=").append(w.getRequestReference());
			if (w.getOperationCode() == 1) {
				WTSCommand command = new WTSCommand(w);
				s.append(" user_id=").append(command.getUserId()).append(" service_name=").append(command.getServiceName());
			} else if (w.getOperationCode() == 0x80000001)
				s.append(" error_code=").append(new WTSAAck(w).getErrorCode());
		} else if (pdu instanceof WTSAck) {
			s.append(" reference=").append(((WTSAck) pdu).getRequestReference());
		}
		for (Map.Entry<Short, byte[]> tlv : pdu.getOptionals().entrySet())
			s.append(" tlv 0x").append(String.format("%04x", tlv.getKey())).append('=').append(hex(tlv.getValue()));
		return s.toString();
	}

	/** Text for GSM7, ASCII, Latin-1 and UCS-2 bodies without a UDH; hex otherwise. */
	private static String body(byte[] body, int dataCoding, boolean udh) {
		if (udh)
			return hex(body);
		switch (dataCoding) {
		case 0: return '"' + GSM7CharSet.decode(body) + '"';
		case 1:
		case 3: return '"' + new String(body, StandardCharsets.ISO_8859_1) + '"';
		case 8: return '"' + new String(body, StandardCharsets.UTF_16BE) + '"';
		default: return hex(body);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			s.append(String.format("%02x", b & 0xFF));
		return s.toString();
	}

	/** The command's name, from the constants in Data. */
	private static String name(int id) {
		for (java.lang.reflect.Field f : Data.class.getFields()) {
			try {
				if (!f.getName().startsWith("ESME_") && !f.getName().equals("SM_MSG_LEN") && f.getInt(null) == id)
					return f.getName();
			} catch (IllegalAccessException e) {
				// public constants
			}
		}
		return "UNKNOWN";
	}
}
