import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import ru.selrovan.smpp.AbstractConnector;
import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.SMPPException;

/**
 * Does the messaging gateway's part for one connector: creates it by class name, prints what it
 * hears, answers each received request and sends each stdin line "<destination> <text>" from the
 * configured default SME address.
 *
 * Usage: ConnectorExample <connector class> <config file> <prefix>
 */
public class ConnectorExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: ConnectorExample <connector class> <config file> <prefix>");
			System.exit(1);
		}
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			config.load(in);
		}
		// The named class needs a no-argument constructor and must extend AbstractConnector, or
		// the cast fails with ClassCastException.
		AbstractConnector connector = (AbstractConnector) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		connector.init(config, args[2]);

		// Listeners are set before connect() so that the events of the connection itself reach
		// them.
		connector.setConnectedListener(c -> System.out.println("connected: " + c.getName()));
		connector.setDisconnectedListener((c, code, reason) ->
		        System.out.println("disconnected: " + c.getName() + " (" + code + ", " + reason + ")"));
		connector.setPDUReceivedListener((c, pdu) -> {
			// DELIVER_SM, DATA_SM and WTS requests are shown and answered, responses only shown
			boolean request = pdu.getType() == 5 || pdu.getType() == 259 || pdu.getType() == 66049;
			String text = "";
			if (request) {
				Message msg = (Message) pdu;
				text = " from=" + msg.getSourceAddress() + " to=" + msg.getDestinationAddress()
				        + " text=" + msg.getMessageString();
			}
			System.out.println("received: type=" + pdu.getType() + " sn=" + pdu.getSequenceNumber()
			        + " status=" + pdu.getStatus() + text);
			if (request) {
				try {
					c.sendResponse(pdu);
				} catch (SMPPException e) {
					System.out.println("could not answer: " + e.getMessage());
				}
			}
		});
		connector.connect();

		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			// Blanks around the line are trimmed first, so a blank line is skipped. A line without
			// a space sends an empty text to that destination.
			String[] parts = line.trim().split(" ", 2);
			if (parts[0].isEmpty())
				continue;
			Message msg = new Message();
			msg.setSourceAddress(connector.getDefaultSmeAddress());
			msg.setDestinationAddress(parts[0]);
			msg.setMessageString(parts.length > 1 ? parts[1] : "");
			connector.sendMessage(msg);
			System.out.println("sent: sn=" + msg.getSequenceNumber() + " to=" + parts[0]);
		}
		// Leaves 3 s after end of input so responses to the last sends can still be printed before
		// shutdown.
		Thread.sleep(3000);
		connector.shutdown();
	}
}
