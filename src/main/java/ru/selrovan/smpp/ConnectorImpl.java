/*
 * Connects to an SMSC over SMPP using the Logica library, turns project Message objects into
 * SUBMIT_SM or DATA_SM PDUs, and sends responses and enquire links over one bound Session. init
 * must run first: it reads the prefixed properties and the optional charge mapping. connect then
 * binds as transceiver or receiver, trying the main and the secondary host in turn on successive
 * attempts. sendMessage prepares, numbers and submits a PDU, and shutdown unbinds and closes the
 * session. The connected and shuttingDown flags are read and written under isShuttingGuard, while
 * sequence numbering, responses and enquire links lock on the session object; incoming PDUs go to
 * SMPPPDUListenerImpl, and a receiver-termination callback triggers shutdown.
 */
package ru.selrovan.smpp;

import com.logica.smpp.Connection;
import com.logica.smpp.Data;
import com.logica.smpp.GSM7CharSet;
import com.logica.smpp.ReceiverTerminatedListener;
import com.logica.smpp.ServerPDUEventListener;
import com.logica.smpp.Session;
import com.logica.smpp.TCPIPConnection;
import com.logica.smpp.WrongSessionStateException;
import com.logica.smpp.pdu.AddressRange;
import com.logica.smpp.pdu.BindReceiver;
import com.logica.smpp.pdu.BindRequest;
import com.logica.smpp.pdu.BindResponse;
import com.logica.smpp.pdu.BindTransciever;
import com.logica.smpp.pdu.DataSM;
import com.logica.smpp.pdu.DataSMResp;
import com.logica.smpp.pdu.DeliverSMResp;
import com.logica.smpp.pdu.EnquireLink;
import com.logica.smpp.pdu.EnquireLinkResp;
import com.logica.smpp.pdu.IntegerOutOfRangeException;
import com.logica.smpp.pdu.Response;
import com.logica.smpp.pdu.SubmitSM;
import com.logica.smpp.pdu.ValueNotSetException;
import com.logica.smpp.pdu.WrongDateFormatException;
import com.logica.smpp.pdu.WrongLengthOfStringException;
import com.logica.smpp.pdu.tlv.TLVByte;
import com.logica.smpp.pdu.tlv.TLVException;
import com.logica.smpp.pdu.tlv.TLVOctets;
import com.logica.smpp.pdu.tlv.TLVString;
import com.logica.smpp.util.ByteBuffer;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Category;

public class ConnectorImpl extends AbstractConnector {
	protected static Category logger = Category.getInstance(ConnectorImpl.class);

	/**
	 * The single session used for submitting, receiving, responding and enquire links. It stays
	 * null until the first successful bind and is replaced by each later one.
	 */
	protected Session session = null;
	protected String smscHost = null;
	/**
	 * Stays -1 until init parses the configured port.
	 */
	protected int smscPort = -1;
	protected String systemId = null;
	protected String password = null;
	protected String systemType = null;
	/**
	 * init sets this to 0x34. The bind log prints its high nibble and then its low nibble, so 0x34
	 * shows as "34".
	 */
	protected byte interfaceVersion = -1;
	protected AddressRange addressRange = null;
	/**
	 * True while shutdown is running, so a nested or concurrent shutdown returns at once. It is
	 * cleared again when shutdown finishes and by init.
	 */
	protected boolean shuttingDown = false;
	/**
	 * True sends a BindTransciever, false a BindReceiver; the log text in shutdownInternal also
	 * depends on it.
	 */
	protected boolean bindAsTransciever = true;
	/**
	 * Defaults to 102. It is replaced only by a configured value that parses as an integer.
	 */
	protected int messageRejectedByMaskErrorCode = 102;
	protected String operatorName = null;

	/**
	 * When true, prepareSourceAddress folds the address prefix and the transaction id into the
	 * source address before a PDU is built.
	 */
	protected boolean cutTonNpiTrID = false;
	/**
	 * Defaults to true, which leaves out the TLVs with tags 0x4901 to 0x4905. Only a configured 0,
	 * no or false turns that off.
	 */
	protected boolean cutSibincoExtraTLVs = true; 
	/**
	 * Properties keyed "<content type>.charge.number". It is null unless loadChargeMapping has
	 * run, and the prepare methods then use it to replace source addresses.
	 */
	protected Properties mapping = null;
	/**
	 * Only exposed through isReceiptCorrectionEnabled; this class does not read it otherwise.
	 */
	protected boolean correctReceipt = false;

	// Alternates between the main host/port and the secondary one on each bind
	private boolean useMainHostPort = true;
	/**
	 * Secondary host and port. connectSession uses them only when host1 is set and port1 is
	 * greater than -1.
	 */
	protected String smscHost1 = null;
	protected int smscPort1 = -1;

	/**
	 * Lock for the connected and shuttingDown flags. It is separate from the instance monitor that
	 * the synchronized connect holds.
	 */
	Object isShuttingGuard = new Object();
	
	public ConnectorImpl() {
		super();
	}

	/**
	 * Checks that the six required keys are present and throws SMPPException naming the first
	 * missing one. It then fills the connection and behaviour fields from properties of the form
	 * prefix + ".name".
	 */
	public void init(Properties config, String prefix) throws SMPPException {
		super.init(config, prefix);

		// Derived from the existing session's bind state, so re-initialising a connector that is
		// still bound keeps it marked connected.
		connected = session != null && session.isBound();

		if (!config.containsKey(prefix + ".host"))
			throw new SMPPException("smsc host not specified");
		if (!config.containsKey(prefix + ".port"))
			throw new SMPPException("smsc port not specified");
		if (!config.containsKey(prefix + ".systemId"))
			throw new SMPPException("system ID not specified");
		if (!config.containsKey(prefix + ".password"))
			throw new SMPPException("password not specified");
		if (!config.containsKey(prefix + ".systemType"))
			throw new SMPPException("system type not specified");
		if (!config.containsKey(prefix + ".addressRange"))
			throw new SMPPException("address range not specified");

		// These four flags are true only for the value "true" in any letter case. An absent key or
		// any other value gives false.
		defaultDCSLatin1 = (config.getProperty(prefix + ".defaultIsLatin1") != null) ? config.getProperty(prefix + ".defaultIsLatin1").equalsIgnoreCase("true") : false;
		latin1Supported = (config.getProperty(prefix + ".latin1Supported") != null) ? config.getProperty(prefix + ".latin1Supported").equalsIgnoreCase("true") : false;
		useMessagePayloadInSubmitSM = (config.getProperty(prefix + ".useMessagePayloadInSubmitSM") != null) ? config.getProperty(prefix + ".useMessagePayloadInSubmitSM").equalsIgnoreCase("true") : false;
		transitMode = (config.getProperty(prefix + ".transitMode") != null) ? config.getProperty(prefix + ".transitMode").equalsIgnoreCase("true") : false;

		smscHost = config.getProperty(prefix + ".host");
		// Integer.decode also accepts hex ("0x...") and octal with a leading zero, so "02775"
		// becomes 1533. A non-numeric port throws NumberFormatException, not SMPPException.
		smscPort = Integer.decode(config.getProperty(prefix + ".port")).intValue();
		systemId = config.getProperty(prefix + ".systemId");
		password = config.getProperty(prefix + ".password");
		systemType = config.getProperty(prefix + ".systemType");
		smscHost1 = config.getProperty(prefix + ".host1", null);
		// A missing port1 gives -1, which keeps connectSession on the main host for every attempt.
		smscPort1 = Integer.parseInt(config.getProperty(prefix + ".port1", "-1"));

		interfaceVersion = 0x34;
		Address address = new Address(config.getProperty(prefix
		        + ".addressRange"));
		// A range string that is too long for AddressRange is reported as an SMPPException quoting
		// the configured value.
		try {
			addressRange = new AddressRange(address.getTon(), address.getNpi(),
			        address.getAddress());
		} catch (WrongLengthOfStringException e) {
			throw new SMPPException("Incorrect addres range \""
			        + config.getProperty(prefix + ".addressRange") + "\"", e);
		}

		// Parsed only when the key exists, so the "102" default given to getProperty is not
		// reached. A non-integer value is logged and the field keeps 102.
		if (config.containsKey(prefix + ".messageRejectedByMaskErrorCode")) {
			try {
				messageRejectedByMaskErrorCode = Integer.parseInt(
				        config.getProperty(prefix
				                + ".messageRejectedByMaskErrorCode", "102")
				        );
			} catch (NumberFormatException e) {
				logger.warn(
				        "Error code for messages rejected by mask is invalid: "
				                + config.getProperty(prefix
				                        + ".messageRejectedByMaskErrorCode")
				                + "; use 102 by default.", e);
			}
		}

		operatorName = config.getProperty(prefix + ".operator.name", "-");

		// Enabled by 1, yes or true after trimming, in any letter case; any other value leaves the
		// flag false.
		if (config.getProperty(prefix + ".cutTonNpiTrID") != null) {
			if ((config.getProperty(prefix + ".cutTonNpiTrID").trim()
			        .equalsIgnoreCase("1"))
			        || (config.getProperty(prefix + ".cutTonNpiTrID").trim()
			                .equalsIgnoreCase("yes"))
			        || (config.getProperty(prefix + ".cutTonNpiTrID").trim()
			                .equalsIgnoreCase("true"))) {
				cutTonNpiTrID = true;
			}
		}

		// The reverse of the checks above: only 0, no or false (trimmed, any case) turn this flag
		// off, and anything else keeps it true.
		if (config.getProperty(prefix + ".cutSibincoExtraTLVs") != null) {
			if ((config.getProperty(prefix + ".cutSibincoExtraTLVs").trim()
			        .equalsIgnoreCase("0"))
			        || (config.getProperty(prefix + ".cutSibincoExtraTLVs")
			                .trim().equalsIgnoreCase("no"))
			        || (config.getProperty(prefix + ".cutSibincoExtraTLVs")
			                .trim().equalsIgnoreCase("false"))) {
				cutSibincoExtraTLVs = false;
			}
		}

		if (config.getProperty(prefix + ".correctReceipt") != null) {
			if ((config.getProperty(prefix + ".correctReceipt").trim()
			        .equalsIgnoreCase("1"))
			        || (config.getProperty(prefix + ".correctReceipt").trim()
			                .equalsIgnoreCase("yes"))
			        || (config.getProperty(prefix + ".correctReceipt").trim()
			                .equalsIgnoreCase("true"))) {
				correctReceipt = true;
			}
		}

		// An empty or missing value skips loading and leaves mapping as it was, which is null on a
		// fresh instance.
		if (!config
		        .getProperty(prefix + ".charge.mapping", "")
		        .equals("")) {
			loadChargeMapping(config
			        .getProperty(prefix + ".charge.mapping"));
		}

		// Reset so that a connector re-initialised after an interrupted shutdown can be shut down
		// again.
		shuttingDown = false;
	}

	/**
	 * Loads the charge mapping as a classpath resource and logs each entry at info level. mapping
	 * is assigned before reading, so a failure leaves an empty or partly filled but non-null
	 * Properties. For example, a missing resource yields a null stream, and Properties.load then
	 * throws NullPointerException. Every exception is logged, not thrown. With an empty mapping,
	 * the prepare methods find no entry, warn, and fall back to the 0x4903 TLV.
	 */
	private void loadChargeMapping(String mappingFile) {
		try {
			mapping = new Properties();
			InputStream in = getClass().getClassLoader()
			        .getResourceAsStream(mappingFile);
			mapping.load(in);
			in.close();
			Enumeration enumeration = mapping.keys();
			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				logger.info("Loaded charge mapping: " + key + "="
				        + mapping.getProperty(key));
			}
		} catch (Exception e) {
			logger.error("Could not load charge mapping from " + mappingFile,
			        e);
		}
	}

	/**
	 * Rejects a second connect with AlreadyConnectedException and records activity before and
	 * after the bind. On SMPPException it calls shutdown and rethrows. Because connected is set
	 * only after a successful bind, that shutdown call ends in shutdownInternal's
	 * NotConnectedException, which shutdown logs.
	 */
	public synchronized void connect() throws SMPPException {
		synchronized (isShuttingGuard) {
			if (connected)
				throw new AlreadyConnectedException("Connector "
				        + getName() + " already connected");
		}
		markActivity();
		try {
			connectInternal();
			markActivity();
		} catch (SMPPException ex) {
			shutdown();
			throw ex;
		}
	}

	/**
	 * Chooses the bind type, creates a fresh PDU listener and termination listener, and binds
	 * through connectSession. The connected flag is set under the guard only after the bind
	 * returns a session.
	 */
	protected void connectInternal() throws SMPPException {
		BindRequest req = null;
		if (bindAsTransciever) {
			logger.debug("Creating transciever session");
			req = new BindTransciever();
		} else {
			logger.debug("Creating receiver session");
			req = new BindReceiver();
		}
		session = connectSession(req, createPDUListener(),
		        new ReceiverTerminatedListenerImpl());
		logger.debug("Session created: " + session);
		synchronized (isShuttingGuard) {
			connected = true;
		}
	}

	/* Creates the listener for incoming PDUs. */
	protected ServerPDUEventListener createPDUListener() {
		return new SMPPPDUListenerImpl(this);
	}

	/**
	 * Opens a TCP connection, fills the bind request from the configured credentials, and binds.
	 * The host flag alternates: with host1 configured, the first call uses the main host and sets
	 * the flag false, the second uses the secondary host and sets it true, and the third uses the
	 * main host again. The flag flips before the bind result is known, so a failed attempt makes
	 * the next one try the other host.
	 */
	protected Session connectSession(BindRequest bindRequest,
	        ServerPDUEventListener pduListener,
	        ReceiverTerminatedListener terminatedListener) throws SMPPException {
		BindResponse response = null;
		Session ses = null;
		String conn_host = "";
		int conn_port = -1;

		try {
			Connection connection;
			if(!useMainHostPort && smscHost1 != null && smscPort1 > -1) {
				useMainHostPort = true;
				conn_host = smscHost1;
				conn_port = smscPort1;
				connection = new TCPIPConnection(smscHost1, smscPort1);
			} else {
				useMainHostPort = false;
				conn_host = smscHost;
				conn_port = smscPort;
				connection = new TCPIPConnection(smscHost, smscPort);
			}
			// Goes through the createSession hook so that subclasses can supply their own Session.
			ses = createSession(connection);
			bindRequest.setSystemId(systemId);
			bindRequest.setPassword(password);
			bindRequest.setSystemType(systemType);
			bindRequest.setInterfaceVersion(interfaceVersion);
			bindRequest.setAddressRange(addressRange);
			// Any Throwable from connecting or binding, apart from WrongLengthOfStringException,
			// is wrapped as "Couldn't bind" and rethrown.
			response = ses.bind(bindRequest, pduListener,
			        terminatedListener);
		} catch (WrongLengthOfStringException e) {
			logger.info("Couldn't bind due to incorrect connect parameters.",
			        e);
			throw new SMPPException(
			        "Couldn't bind due to incorrect connect parameters.", e);
		} catch (Throwable e) {
			logger.info("Couldn't bind", e);
			throw new SMPPException("Couldn't bind", e);
		}
		// Only an ESME_ROK status counts as success; a non-zero status or a null response throws
		// SMPPException. On success, the connected listener is notified before connectInternal
		// sets the connected flag.
		if(response != null && response.getCommandStatus() == Data.ESME_ROK) {
			logger
			        .info("Sucessfully binded to \""
			                + conn_host + ':'
			                + conn_port
			                + " [id=\"" + systemId + "\", type=\""
			                + systemType + "\" iv="
			                + ((interfaceVersion >> 4) & 0xf)
			                + (interfaceVersion & 0xf) + " addrRange=\""
			                + addressRange.getTon() + '.'
			                + addressRange.getNpi() + '.'
			                + addressRange.getAddressRange() + "\"]");
			if (connectedListener != null) {
				connectedListener.connectorConnected(this);
			}
		} else {
			if (response != null) {
				logger.info("Couldn't bind. Status="
				        + response.getCommandStatus());
				throw new SMPPException("Couldn't bind. Status="
				        + response.getCommandStatus());
			} else {
				logger.info("Couldn't bind. no bind response");
				throw new SMPPException("Couldn't bind. no bind response");
			}
		}
		return ses;
	}

	/**
	 * Factory hook: the default wraps the connection in a plain Session.
	 */
	protected Session createSession(Connection connection) {
		return new Session(connection);
	}

	/* Disconnects transport. */
	public void shutdown() {
		// Only the first of several concurrent or nested calls proceeds. The others, such as
		// ReceiverTerminatedListenerImpl firing while an unbind is in progress, return at once.
		synchronized (isShuttingGuard) {
			if (shuttingDown)
				return;
			shuttingDown = true;
		}

		// Logs a freshly created exception so that the debug log records the stack trace of the
		// caller that triggered the shutdown.
		logger.debug("Shutdown called. See stack trace for details",
		        new Exception("Shutdown called"));

		// On success the flag is reset and disconnectedListener is told, with code 0, inside the
		// guard. On NotConnectedException the flag is only reset, the exception is logged, and no
		// listener is notified.
		try {
			shutdownInternal();
			synchronized (isShuttingGuard) {
				shuttingDown = false;
				if (disconnectedListener != null) {
					disconnectedListener.connectorDisconnected(this, 0,
					        "shutdown called");
				}
			}
		} catch (NotConnectedException e) {
			synchronized (isShuttingGuard) {
				shuttingDown = false;
			}
			logger.error(e);
		}
	}

	/**
	 * Throws NotConnectedException when not connected; otherwise it closes the session. connected
	 * stays true while the unbind and close run and is cleared afterwards.
	 */
	protected void shutdownInternal() throws NotConnectedException {
		synchronized (isShuttingGuard) {
			if (!connected)
				throw new NotConnectedException("Connector " + getName()
				        + " is not connected");
		}

		if (bindAsTransciever) {
			logger.debug("Shuting down transciever session");
		} else {
			logger.debug("Shuting down receiver session");
		}

		shutdownSession(session);
		synchronized (isShuttingGuard) {
			connected = false;
		}
	}

	/**
	 * A null session is ignored. Unbind is sent only while the session is bound and close is
	 * attempted only while it is open. Each failure is logged, not thrown, and a failed close
	 * falls back to closing the underlying Connection directly.
	 */
	protected void shutdownSession(Session ses) {
		if (ses != null) {
			logger.debug("shutdown: session: " + session + " isbound?"
			        + ses.isBound());
			if (ses.isBound()) { // Send unbind request.
				try {
					ses.unbind();
				} catch (Throwable e) {
					logger.warn("Couldn't unbind", e);
				}
			}
			if (ses.isOpened()) { // Close communication link.
				try {
					ses.close();
				} catch (Throwable e) {
					logger.warn("Couldn't close session", e);
					try {
						ses.getConnection().close();
					} catch (Throwable e2) {
						logger.debug("Couldn't close connection.", e2);
					}
				}
			}
		}
	}

	/**
	 * Runs only when cutTonNpiTrID is set. It rewrites msg in place, so the changed source address
	 * stays on the message after the PDU is built.
	 */
	protected void prepareSourceAddress(Message msg) {
		if (!cutTonNpiTrID) {
			return;
		}

		logger.debug(
		        "Preparing source address from: addressPrefix: " +
		                msg.getAddressPrefix() +
		                "; sourceAddress: " + msg.getSourceAddress() +
		                "; transactionId: " + msg.getTransactionId());

		// The prefix ".1.1." becomes a leading "+", so source "123" becomes "+123". Any other
		// prefix is prepended as is, so ".5.0." with "ABC" gives ".5.0.ABC". The prefix is then
		// set to null.
		if (msg.hasAddressPrefix()) {
			if (msg.getAddressPrefix().equals(".1.1.")) {
				msg.setSourceAddress("+" + msg.getSourceAddress());
			} else {
				msg.setSourceAddress(msg.getAddressPrefix() +
				        msg.getSourceAddress());
			}
			msg.setAddressPrefix(null);
		}
		// A non-empty transaction id is appended after "#", so "+123" with id "7" becomes
		// "+123#7". An empty id is just set to null.
		if (msg.hasTransactionId()) {
			if (msg.getTransactionId().length() > 0) {
				msg.setSourceAddress(msg.getSourceAddress() + "#" + msg.getTransactionId());
			}
			msg.setTransactionId(null);
		}

		logger.debug(
		        "Source address prepared: " + msg.getSourceAddress());
	}

	/**
	 * Prepares SubmitSM object for given Message.
	 * 
	 * @return SubmitSM
	 */
	protected SubmitSM prepareSubmitSm(Message msg)
	throws SMPPException {
		// Mutates msg: its source address may be rewritten here by prepareSourceAddress and later
		// by the charge mapping, and callers that log msg afterwards see the rewritten value.
		// Unlike prepareDataSm, this method does not check the connection.
		prepareSourceAddress(msg);

		SubmitSM request = new SubmitSM();
		Address sourceAddress = new Address(msg.getSourceAddress());
		Address destinationAddress = new Address(
		        msg.getDestinationAddress());

		try {
			request.setSourceAddr(sourceAddress.getTon(), sourceAddress
			        .getNpi(), sourceAddress.getAddress());
			request.setDestAddr(destinationAddress.getTon(),
			        destinationAddress.getNpi(), destinationAddress
			                .getAddress());

			// Both times pass through formatDateToGSM, which turns a Date into the SMPP
			// absolute-time string.
			if (msg.hasScheduleDeliveryTime()) {
				request.setScheduleDeliveryTime(formatDateToGSM(
				        msg.getScheduleDeliveryTime()));
			}

			if (msg.hasValidityPeriod()) {
				request.setValidityPeriod(formatDateToGSM(
				        msg.getValidityPeriod()));
			}

			// The boolean becomes the SMPP flag byte, 1 or 0.
			request
			        .setReplaceIfPresentFlag(msg.isReplaceIfPresent() ? (byte) 1
			                : (byte) 0);

			request.setRegisteredDelivery(msg.getReceiptRequested());
			request.setDataCoding((byte) msg.getEncoding());
			request.setServiceType(msg.getServiceType());

			// An empty service type is replaced by "USSD" for USSD messages. A null service type
			// is not, because equals is called on the literal.
			if (msg.hasUssdServiceOp()) {
				request.setUssdServiceOp((byte) msg.getUssdServiceOp());
				if ("".equals(msg.getServiceType())) {
					request.setServiceType("USSD");
				}
			}

			if (msg.hasUserMessageReference()) {
				request.setUserMessageReference((short) msg
				        .getUserMessageReference());
			}

			if (msg.hasProtocolId()) {
				// Only the low 8 bits are kept, so a protocol id of 0x1FF is sent as 0xFF.
				request.setProtocolId((byte) (msg.getProtocolId() & 0xff));
			}

			request.setEsmClass(msg.getEsmClass());

			if (msg.hasSourcePort()) {
				request.setSourcePort(msg.getSourcePort());
			}

			if (msg.hasDestinationPort()) {
				request.setDestinationPort(msg.getDestinationPort());
			}

			if (msg.hasDestAddrSubunit()) {
				request.setDestAddrSubunit((byte) msg
				        .getDestAddrSubunit());
			}

			if (msg.hasMsValidity()) {
				request.setMsValidity((byte) msg.getMsValidity());
			}

			if (msg.hasMsMsgWaitFacilities()) {
				request.setMsMsgWaitFacilities((byte) msg
				        .getMsMsgWaitFacilities());
			}

			if (msg.hasItsSessionInfo()) {
				request.setItsSessionInfo((short) msg.getItsSessionInfo());
			}

			if (msg.hasSarMsgRefNum()) {
				request.setSarMsgRefNum(msg.getSarMsgRefNum());
			}

			// Segment values that are out of range are logged and skipped instead of failing the
			// whole message.
			if (msg.hasSarTotalSegments()) {
				try {
					request.setSarTotalSegments(msg.getSarTotalSegments());
				} catch (IntegerOutOfRangeException e) {
					logger.error("Could not transfer sar_total_segments into SubmitSM.", e);
				}
			}

			if (msg.hasSarSegmentSeqnum()) {
				try {
					request.setSarSegmentSeqnum(msg
					        .getSarSegmentSeqnum());
				} catch (IntegerOutOfRangeException e) {
					logger.error("Could not transfer sar_segment_seqnum into SubmitSM.", e);
				}
			}

			if (msg.hasUserResponseCode())
				request.setUserResponseCode(msg.getUserResponseCode());

			// The 0x4901 and 0x4902 TLVs are added only when cutSibincoExtraTLVs is false.
			if (msg.hasChargingType() && !cutSibincoExtraTLVs) {
				request.setExtraOptional(new TLVByte(
				        (short) 0x4901, msg.getChargingType()
				        ));
			}

			if (msg.hasMessageTransportType() && !cutSibincoExtraTLVs) {
				request.setExtraOptional(new TLVByte((short) 0x4902, msg.getMessageTransportType()));
			}

			// There are three cases. With no mapping, the content type goes out as the 0x4903 TLV
			// (unless cut). With a mapping but no entry, the code warns and does the same. With an
			// entry, the source address is replaced and no 0x4903 TLV is set. The logged TAG 18691
			// is 0x4903 in decimal.
			if (msg.hasMessageContentType()) {
				if (mapping == null) {
					try {
						if (!cutSibincoExtraTLVs)
							request.setExtraOptional(new TLVString ((short)0x4903, msg.getMessageContentType()));
					}
					catch (TLVException e) {
						logger.error("Could not set extra optional TLV. TAG=18691; VALUE=" + msg.getMessageContentType(), e);						
					}
				} else {
					if (mapping.getProperty(msg
					        .getMessageContentType()
					        + ".charge.number") == null) {
						logger
						        .warn("Could not find charge mapping for content type "
						                + msg.getMessageContentType());
						try {
							if (!cutSibincoExtraTLVs)
								request.setExtraOptional(new TLVString ((short)0x4903, msg.getMessageContentType()));
						}
						catch (TLVException e) {
							logger.error("Could not set extra optional TLV. TAG=18691; VALUE=" + msg.getMessageContentType(), e);						
						}
					} else {
						logger
						        .info("According to charge mapping replace source address "
						                + msg
						                        .getSourceAddress()
						                + " with this one: "
						                + mapping
						                        .getProperty(msg
						                                .getMessageContentType()
						                                + ".charge.number"));
						// The mapped value is parsed as an address like any message address. It is
						// written back to msg in the form rebuilt from the request, so msg and PDU
						// agree.
						sourceAddress = new Address(mapping.getProperty(msg.getMessageContentType() + ".charge.number"));
						request.setSourceAddr(sourceAddress.getTon(), sourceAddress.getNpi(), sourceAddress.getAddress());
						msg.setSourceAddress(logicaAddressToString(request.getSourceAddr()));
					}
				}
			}

			if (msg.hasExpectedMessageTransportType() && !cutSibincoExtraTLVs) {
				request.setExtraOptional(new TLVByte((short) 0x4904, msg.getExpectedMessageTransportType()));
			}

			// The logged TAG 18693 is 0x4905 in decimal.
			if (msg.hasExpectedMessageContentType()) {
				try {
					if (!cutSibincoExtraTLVs)
						request.setExtraOptional(new TLVString ((short)0x4905, msg.getExpectedMessageContentType()));
				} catch (TLVException e) {
					logger.error("Could not set extra optional TLV. TAG=18693; VALUE=" + msg.getExpectedMessageContentType(), e);						
				}
			}

			// Unlike the 0x49xx TLVs, 0x3e80 is sent regardless of cutSibincoExtraTLVs.
			if (msg.hasSdpResponseType()) {
				request.setExtraOptional(new TLVByte((short) 0x3e80, msg.getSdpResponseType()));
			}

			// An explicit deliver route on the message wins. Otherwise InKorMapping is looked up
			// by destination address, and a null result adds no 0x1402 TLV. Failures are logged
			// and the message is still sent.
			if (msg.hasDeliverRoute()) {
				try {
					request.setExtraOptional(new TLVString((short) 0x1402, msg.getDeliverRoute()));
				}
				catch (TLVException e) {
					logger.warn("Could not set InKor specific TLV (0x1402). Value: " + msg.getDeliverRoute(), e);
				}
			} else {
				if (InKorMapping.getInstance().lookup(msg.getDestinationAddress()) != null) {
					try {
						request.setExtraOptional(new TLVString((short) 0x1402, InKorMapping.getInstance().lookup(msg.getDestinationAddress())));
					}
					catch (TLVException e) {
						logger.warn("Could not set InKor specific TLV (0x1402). Value: " + InKorMapping.getInstance().lookup(msg.getDestinationAddress()), e);
					}					
				}
			}

			// The dialog directive goes out as a one-byte octet TLV; a failure is only logged.
			if (msg.hasDialogDirective()) {
				byte[] value = new byte[1];
				value[0] = msg.getDialogDirective();
				try {
					request.setExtraOptional(new TLVOctets((short) 0x4910, new ByteBuffer(value)));
				}
				catch (TLVException e) {
					logger.warn("Could not set Portal TLV DIALOG_DIRECTIVE (0x4910)" + "& Value: " + msg.getDialogDirective());
				}
			}

			// Starts as the message's own encoding name and may be switched below to ISO8859_1 or
			// GSM7. The UnsupportedEncodingException message reports the final value.
			String encstr = msg.getEncodingString();

			try {
				// Transit mode sends the message bytes unchanged. It uses message_payload when
				// forced per message, enabled by configuration or longer than SM_MSG_LEN, and
				// short_message otherwise.
				if (transitMode) {
					if (msg.isForceMessagePayload() || isUseMessagePayloadInSubmitSM()
					        || msg.getMessage().length > Data.SM_MSG_LEN) {
						request
						        .setMessagePayload(new ByteBuffer(msg
						                .getMessage()));
					} else {
						request
						        .setShortMessageData(new ByteBuffer(msg
						                .getMessage()), encstr);
					}
				} else {
					byte[] msgData = msg.getMessage();

					// A null or empty body sets neither short_message nor message_payload.
					if (msgData != null && msgData.length > 0) {
						// DCS 0 is recoded only when the connector's default alphabet is Latin-1
						// and Latin-1 is supported. The text part is decoded from GSM7 and
						// re-encoded as ISO8859_1, and the UDH bytes are kept unchanged in front.
						// For example, a 6-byte UDH and 10 characters give a 16-byte body, with
						// the text starting at index 6. The data coding stays 0.
						if (msg.getEncoding() == 0) {
							if (defaultDCSIsLatin1()
							        && isLatin1Supported()) {
								// Decode GSM7 text and re-encode it as Latin-1
								encstr = "ISO8859_1";
								String text = (msg.getTextData() == null) ? ""
								        : GSM7CharSet
								                .decode(msg
								                        .getTextData());
								
								if (msg.hasUDH()) {
									byte[] msgTextData =  text
									        .getBytes(encstr);

									msgData = new byte[msg
									        .getUdh().length
									        + msgTextData.length];
									
									System.arraycopy(msg
									        .getUdh(), 0, msgData,
									        0, msg
									                .getUdh().length);
									
									System.arraycopy(msgTextData,
									        0, msgData, msg
									                .getUdh().length,
									        msgTextData.length);
								} else {
									msgData = text.getBytes(encstr);
								}
								
								logger
								        .debug("Connector has latin1 default but 7bit msg supplied, recoding to latin1");
							}
						} else if (msg.getEncoding() == 3) {
							if (!isLatin1Supported()) {
								encstr = "GSM7";
								request.setDataCoding((byte) 0);
								
								if (msg.hasUDH()) {
									byte[] msgTextData = GSM7CharSet
									        .encode((msg
									                .getTextData() == null) ? ""
									                : new String(
									                        msg
									                                .getTextData(),
									                        "ISO8859_1"));
									
									msgData = new byte[msg
									        .getUdh().length + msgTextData.length];
									
									System.arraycopy(msg.getUdh(),
									        0, msgData, 0, msg
									                .getUdh().length);
									
									System.arraycopy(msgTextData,
									        0, msgData, msg.getUdh().length, msgTextData.length);

								} else {
									msgData = GSM7CharSet
									        .encode(new String(
									                msgData,
									                "ISO8859_1"));
								}
								
								logger
								        .debug("Connector has no latin1 support but latin1 msg supplied, recoding to 7bit");
							}
						}
						
						// The mask prints the data coding byte as unsigned, 0 to 255.
						logger.debug("Set request message DCS="
						        + (request.getDataCoding() & 0xff)
						        + " encstr=" + encstr);

						
						// Same payload rule as transit mode, but tested on the recoded length, so
						// recoding can change which field carries the body.
						if ((msgData.length > Data.SM_MSG_LEN) || (isUseMessagePayloadInSubmitSM()) || msg.isForceMessagePayload()) {
							request.setMessagePayload(new ByteBuffer(msgData));
						} else {
							request.setShortMessageData(new ByteBuffer(msgData), encstr);
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				throw new SMPPException("Unsupported encoding \""
				        + encstr + '"', e);
			} catch (Throwable e) {
				throw new SMPPException(
				        "Couldn't set short message data ", e);
			}
		} catch (WrongLengthOfStringException e) {
			logger.error("Couldn't send message: incorrect message", e);
			throw new SMPPException("Couldn't send message: incorrect message", e);
		} catch (WrongDateFormatException e) {
			logger.error("Couldn't send message: incorrect message", e);
			throw new SMPPException("Couldn't send message: incorrect message", e);
		}

		return request;
	}
	
	/**
	 * Requires a bound connection. It fills a DataSM much like prepareSubmitSm, but without
	 * schedule time, replace flag, USSD or protocol id. The validity period is mapped to
	 * qos_time_to_live, and the body always goes in message_payload.
	 */
	protected DataSM prepareDataSm(Message msg) throws SMPPException {
		if (!isConnected())
			throw new SMPPNotConnectedException();

		prepareSourceAddress(msg); 

		DataSM request = new DataSM();
		Address sourceAddress = new Address(msg.getSourceAddress());
		Address destinationAddress = new Address(msg.getDestinationAddress());

		try {
			request.setSourceAddr(sourceAddress.getTon(), sourceAddress
			        .getNpi(), sourceAddress.getAddress());
			request.setDestAddr(destinationAddress.getTon(),
			        destinationAddress.getNpi(), destinationAddress
			                .getAddress());
			request.setRegisteredDelivery(msg.getReceiptRequested());
			request.setDataCoding((byte) msg.getEncoding());

			if (msg.hasUserMessageReference())
				request.setUserMessageReference((short) msg
				        .getUserMessageReference());

			request.setEsmClass(msg.getEsmClass());
			request.setServiceType(msg.getServiceType());

			if (msg.hasSourcePort()) {
				request.setSourcePort(msg.getSourcePort());
			}

			if (msg.hasDestinationPort()) {
				request.setDestinationPort(msg.getDestinationPort());
			}

			if (msg.hasDestAddrSubunit()) {
				request
				        .setDestAddrSubunit((byte) msg
				                .getDestAddrSubunit());
			}

			if (msg.hasMsValidity()) {
				request.setMsValidity((byte) msg.getMsValidity());
			}

			if (msg.hasMsMsgWaitFacilities())
				request
				        .setMsMsgWaitFacilities((byte) msg
				                .getMsMsgWaitFacilities());

			if (msg.hasItsSessionInfo())
				request.setItsSessionInfo((short) msg.getItsSessionInfo());

			if (msg.hasSarMsgRefNum()) {
				request.setSarMsgRefNum(msg.getSarMsgRefNum());
			}

			if (msg.hasSarTotalSegments()) {
				try {
					request.setSarTotalSegments(msg.getSarTotalSegments());
				} catch (IntegerOutOfRangeException e) {
					logger.error("Could not transfer sar_total_segments into DataSM.", e);
				}
			}

			if (msg.hasSarSegmentSeqnum()) {
				try {
					request.setSarSegmentSeqnum(msg
					        .getSarSegmentSeqnum());
				} catch (IntegerOutOfRangeException e) {
					logger.error("Could not transfer sar_segment_seqnum into DataSM.", e);
				}
			}

			if (msg.hasSarSegmentSeqnum()) {
				try {
					request.setSarSegmentSeqnum(msg
					        .getSarSegmentSeqnum());
				} catch (IntegerOutOfRangeException e) {
					logger.error("Could not transfer sar_segment_seqnum into DataSM.", e);
				}
			}

			if (msg.hasUserResponseCode())
				request.setUserResponseCode(msg.getUserResponseCode());

			// The Message itself converts its validity period into the qos_time_to_live value.
			if (msg.hasValidityPeriod())
				request.setQosTimeToLive(msg.validityPeriod2qosTimeToLive());

			if (msg.hasChargingType() && !cutSibincoExtraTLVs) {
				request.setExtraOptional(new TLVByte((short) 0x4901, msg.getChargingType()));
			}

			if (msg.hasMessageTransportType() && !cutSibincoExtraTLVs) {
				request.setExtraOptional(new TLVByte((short) 0x4902, msg.getMessageTransportType()));
			}

			if (msg.hasMessageContentType()) {
				if (mapping == null) {
					try {
						if (!cutSibincoExtraTLVs)
							request.setExtraOptional(new TLVString ((short)0x4903, msg.getMessageContentType()));
					}
					catch (TLVException e) {
						logger.error("Could not set extra optional TLV. TAG=18691; VALUE=" + msg.getMessageContentType(), e);						
					}
				} else {
					if (mapping.getProperty(msg
					        .getMessageContentType()
					        + ".charge.number") == null) {
						logger
						        .warn("Could not find charge mapping for content type "
						                + msg.getMessageContentType());
						try {
							if (!cutSibincoExtraTLVs)
								request.setExtraOptional(new TLVString ((short)0x4903, msg.getMessageContentType()));
						}
						catch (TLVException e) {
							logger.error("Could not set extra optional TLV. TAG=18691; VALUE=" + msg.getMessageContentType(), e);						
						}					
					} else {
						logger
						        .info("According to charge mapping replace source address "
						                + msg
						                        .getSourceAddress()
						                + " with this one: "
						                + mapping
						                        .getProperty(msg
						                                .getMessageContentType()
						                                + ".charge.number"));

						sourceAddress = new Address(mapping.getProperty(msg.getMessageContentType() + ".charge.number"));
						request.setSourceAddr(sourceAddress.getTon(), sourceAddress.getNpi(), sourceAddress.getAddress());
						msg.setSourceAddress(logicaAddressToString(request.getSourceAddr()));
					}
				}
			}

			if (msg.hasExpectedMessageTransportType() && !cutSibincoExtraTLVs) {
				request.setExtraOptional(new TLVByte((short) 0x4904, msg.getExpectedMessageTransportType()));
			}

			if (msg.hasExpectedMessageContentType()) {
				try {
					if (!cutSibincoExtraTLVs)
						request.setExtraOptional(new TLVString ((short)0x4905, msg.getExpectedMessageContentType()));
				}
				catch (TLVException e) {
					logger.error("Could not set extra optional TLV. TAG=18693; VALUE=" + msg.getExpectedMessageContentType(), e);						
				}
			}

			if (msg.hasSdpResponseType()) {
				request.setExtraOptional(new TLVByte((short) 0x3e80, msg.getSdpResponseType()));
			}

			if (msg.hasDeliverRoute()) {
				try {
					request.setExtraOptional(new TLVString((short) 0x1402, msg.getDeliverRoute()));
				}
				catch (TLVException e) {
					logger.warn("Could not set InKor specific TLV (0x1402). Value: " + msg.getDeliverRoute(), e);
				}
			} else {
				if (InKorMapping.getInstance().lookup(msg.getDestinationAddress()) != null) {
					try {
						request.setExtraOptional(new TLVString((short) 0x1402, InKorMapping.getInstance().lookup(msg.getDestinationAddress())));
					}
					catch (TLVException e) {
						logger.warn("Could not set InKor specific TLV (0x1402). Value: " + InKorMapping.getInstance().lookup(msg.getDestinationAddress()), e);
					}					
				}
			}

			if (msg.hasDialogDirective()) {
				byte[] value = new byte[1];
				value[0] = msg.getDialogDirective();
				try {
					request.setExtraOptional(new TLVOctets((short) 0x4910, new ByteBuffer(value)));
				}
				catch (TLVException e) {
					logger.warn("Could not set Portal TLV DIALOG_DIRECTIVE (0x4910)" + "& Value: " + msg.getDialogDirective());
				}
			}

			String encstr = msg.getEncodingString();

			try {
				// In transit mode the raw bytes always go in message_payload, whatever their
				// length.
				if (transitMode) {
					request
					        .setMessagePayload(new ByteBuffer(msg
					                .getMessage()));
				} else {
					byte[] msgData = msg.getMessage();

					if (msgData != null && msgData.length > 0) {
						// The same recoding rules as in prepareSubmitSm: GSM7 to Latin-1 when
						// Latin-1 is the supported default, and Latin-1 to GSM7 with DCS forced to
						// 0 when Latin-1 is unsupported.
						if (msg.getEncoding() == 0) {
							if (defaultDCSIsLatin1()
							        && isLatin1Supported()) {
								// Decode GSM7 text and re-encode it as Latin-1
								encstr = "ISO8859_1";
								String text = (msg.getTextData() == null) ? ""
								        : GSM7CharSet
								                .decode(msg
								                        .getTextData());
								
								if (msg.hasUDH()) {
									byte[] msgTextData = text
									        .getBytes(encstr);

									msgData = new byte[msg
									        .getUdh().length
									        + msgTextData.length];
									
									System.arraycopy(msg
									        .getUdh(), 0, msgData,
									        0, msg
									                .getUdh().length);
									
									System.arraycopy(msgTextData,
									        0, msgData, msg
									                .getUdh().length,
									        msgTextData.length);

								} else {
									msgData = text.getBytes(encstr);
								}
								
								logger
								        .debug("Connector has latin1 default but 7bit msg supplied, recoding to latin1");
							}
						} else if (msg.getEncoding() == 3) {
							if (!isLatin1Supported()) {
								encstr = "GSM7";
								request.setDataCoding((byte) 0);
								
								if (msg.hasUDH()) {
									byte[] msgTextData = GSM7CharSet
									        .encode((msg
									                .getTextData() == null) ? ""
									                : new String(
									                        msg
									                                .getTextData(),
									                        "ISO8859_1"));
									
									msgData = new byte[msg
									        .getUdh().length + msgTextData.length];

									
									System.arraycopy(msg.getUdh(),
									        0, msgData, 0, msg
									                .getUdh().length);
									
									System.arraycopy(msgTextData,
									        0, msgData, msg.getUdh().length, msgTextData.length);

								} else {
									msgData = GSM7CharSet
									        .encode(new String(
									                msgData,
									                "ISO8859_1"));
								}

								logger
								        .debug("Connector has no latin1 support but latin1 msg supplied, recoding to 7bit");
							}
						}

						logger.debug("Set request message DCS="
						        + (request.getDataCoding() & 0xff)
						        + " encstr=" + encstr);

						// Unlike SUBMIT_SM, the body is placed in message_payload regardless of
						// its length or the payload settings.
						request.setMessagePayload(new ByteBuffer(msgData));
					}
				}
			} catch (UnsupportedEncodingException e) {
				// This message names msg.getEncodingString(), not any switched encoding name.
				throw new SMPPException("Unsupported encoding \""
				        + msg.getEncodingString() + '"', e);
			} catch (Throwable e) {
				throw new SMPPException(
				        "Couldn't set short message data ", e);
			}
		} catch (WrongLengthOfStringException e) {
			logger.error("Couldn't send message: incorrect message", e);
			throw new SMPPException("Couldn't send message: incorrect message", e);
		}
		return request;
	}

	/**
	 * Always draws a fresh sequence number for the message.
	 */
	public void sendMessage(Message msg) throws SMPPException {
		sendMessage(msg, true);
	}

	/**
	 * Only DATA_SM messages become DataSM; every other type is sent as SubmitSM. With
	 * assignSequenceNumber true, a new number is drawn under the session lock and copied back into
	 * msg. With false, the number already on msg is reused, for example one reserved earlier
	 * through assignSequenceNumber(Message).
	 */
	public void sendMessage(Message msg, boolean assignSequenceNumber) throws SMPPException {
		if (!isConnected())
			throw new SMPPNotConnectedException();

		// Any type other than DATA_SM is sent as SUBMIT_SM.
		if (msg.getType() == Data.DATA_SM) {
			DataSM request = prepareDataSm(msg);
			if (assignSequenceNumber) {
				synchronized (session) {
					request.assignSequenceNumber();
					msg.setSequenceNumber(request.getSequenceNumber());
				}
			} else {			
				request.setSequenceNumber(msg.getSequenceNumber());
			}

			// The validity period is logged through formatDateToGSM, so a missing one logs as an
			// empty string.
			logger.debug("DATA_SM: src=" +
					logicaAddressToString(request.getSourceAddr()) +
					"; dst=" + logicaAddressToString(request.getDestAddr()) +
					"; conn=" + getName() + ":" + getConnectionId() +
					"; sn=" + request.getSequenceNumber() +
					"; validityPeriod=" +
					formatDateToGSM(msg.getValidityPeriod()) +
					(msg.hasUDH() ? "; UDH: " + msg.getUdhString() : "") +
					"; DATA: " + msg.getMessageString());

			// Any send failure shuts the connection down if it is still marked connected and then
			// throws, so a reconnect is needed before the next send.
			try {
				getSubmitterSession().data(request);
			} catch (Throwable e) {
				logger.error("Couldn't send message", e);
				if (connected)
					shutdown();
				throw new SMPPException("Couldn't send message", e);
			}
		} else { // SUBMIT_SM
			SubmitSM request = prepareSubmitSm(msg);
			if (assignSequenceNumber) {
				synchronized (session) {
					request.assignSequenceNumber();
					msg.setSequenceNumber(request.getSequenceNumber());
				}
			} else {
				request.setSequenceNumber(msg.getSequenceNumber());
			}

			logger.debug("SUBMIT_SM: src=" +
					logicaAddressToString(request.getSourceAddr()) +
					"; dst=" + logicaAddressToString(request.getDestAddr()) +
					"; conn=" + getName() + ":" + getConnectionId() +
					"; sn=" + request.getSequenceNumber() +
					"; validityPeriod=" +
					formatDateToGSM(msg.getValidityPeriod()) +
					(msg.hasUDH() ? "; UDH: " + msg.getUdhString() : "") +
					"; DATA: " + msg.getMessageString());

			try {
				getSubmitterSession().submit(request);
			} catch (Throwable e) {
				logger.error("Couldn't send message", e);
				if (connected)
					shutdown();
				throw new SMPPException("Couldn't send message", e);
			}
		}
	}

	/**
	 * Reserves a sequence number by numbering a SubmitSM that is never sent, and stores it on msg
	 * under the session lock. It is meant to be followed by sendMessage(msg, false) so that the
	 * PDU carries the same number.
	 */
	public void assignSequenceNumber(Message msg) throws SMPPException {
		if (!isConnected())
			throw new SMPPNotConnectedException();

		SubmitSM request = new SubmitSM();

		synchronized (session) {
			request.assignSequenceNumber();
			msg.setSequenceNumber(request.getSequenceNumber());
		}
	}

	/* Sends response to an incoming request. */
	public void respond(Response resp) throws SMPPException {
		// Failures are handled three ways: a wrong session state is only logged,
		// ValueNotSetException is rethrown as SMPPException, and any other Throwable shuts the
		// connection down without throwing to the caller.
		if (!isConnected())
			throw new SMPPNotConnectedException();
		try {
			synchronized (session) {
				getReceiverSession().respond(resp);
			}
		} catch (WrongSessionStateException e) {
			if (resp instanceof EnquireLinkResp) {
				logger.warn("Attempt to send enquire link response in wrong session state", e);
			} else {
				logger.warn("Wrong session state conn=" + getName() + ":" +
						getConnectionId() + " sn=" +
						resp.getSequenceNumber() + " for cmd=" +
						resp.getCommandId(), e);
			}
		} catch (ValueNotSetException e) {
			logger.error("Couldn't response: incorrect response", e);
			throw new SMPPException("Couldn't response: incorrect response", e);
		} catch (Throwable e) {
			logger.error("Couldn't respond, connection shutdown.", e);
			shutdown();
		}
	}
	
	/**
	 * Builds a DataSMResp for DATA_SM and a DeliverSMResp for every other type. The response
	 * copies the incoming PDU's sequence number and status, so the caller sets the reply status on
	 * pdu before calling.
	 */
	public void sendResponse(PDU pdu) throws SMPPException {
		if (!isConnected())
			throw new SMPPNotConnectedException();

		Response response;
		
		switch (pdu.getType()) {
			case Data.DATA_SM:
				response = new DataSMResp();
				break;
			
			default:
				response = new DeliverSMResp();
		}
		response.setSequenceNumber(pdu.getSequenceNumber());
		response.setCommandStatus(pdu.getStatus());
		respond(response);

		// Every type other than DELIVER_SM is logged as DATA_SM_RESP, even though only DATA_SM
		// actually gets a DataSMResp.
		logger.debug((pdu.getType() == Data.DELIVER_SM ? "DELIVER_SM_RESP" : "DATA_SM_RESP") +
				" send: conn=" + getName() + ":" + getConnectionId() +
				" sn=" +
				response.getSequenceNumber() + " status=" +
				response.getCommandStatus());
	}

	/**
	 * Builds the SMPP absolute time "YYMMDDhhmmsstnnp" in the JVM default time zone, the one
	 * SimpleDateFormat starts with. The first 13 characters of the pattern are the date, the time
	 * and the tenths digit of the milliseconds; 987 ms gives "9". A null date gives "".
	 */
	protected String formatDateToGSM(Date date) {
		if (date == null) {
			return "";
		}

		SimpleDateFormat sf = new SimpleDateFormat("yyMMddHHmmssSSS");
		TimeZone timeZone = sf.getTimeZone();
		sf.setTimeZone(timeZone);

		// The offset is the raw zone offset plus a fixed hour whenever the date falls in daylight
		// time.
		int offset = timeZone.getRawOffset();

		if (timeZone.inDaylightTime(date)) {
			offset += 3600000;
		}

		// Offset in quarter hours
		offset = offset / 900000;

		// For UTC+3, 10800000 / 900000 = 12, giving "12+". For UTC-5, -18000000 / 900000 = -20,
		// giving "20-". Single digits are zero-padded, so 4 quarter hours becomes "04".
		int absOffset = Math.abs(offset);
		return new StringBuffer().append(sf.format(date).substring(0, 13))
		        .append(
		                absOffset < 10 ? ("0" + String.valueOf(absOffset))
		                        : String.valueOf(absOffset)).append(
		                offset < 0 ? "-" : "+").toString();
	}

	/**
	 * Rebuilds a library address as the project Address and returns its string form. This string
	 * is used in logs and written back to messages after charge mapping.
	 */
	protected String logicaAddressToString(com.logica.smpp.pdu.Address address) {
		return new Address(address.getTon(), address.getNpi(), address
		        .getAddress()).getAddressString();
	}

	/**
	 * Sends ENQUIRE_LINK under the session lock. A wrong session state is only logged, and other
	 * failures are thrown as SMPPException without shutting the connection down.
	 */
	public void enquireLink() throws SMPPException {
		if (!isConnected())
			throw new SMPPNotConnectedException();
		try {
			synchronized (session) {
				EnquireLink req = new EnquireLink();
				session.enquireLink(req);
				logger.debug("ENQUIRE_LINK_REQ sent: conn=" + getName() + ":" + getConnectionId() + " sn=" + req.getSequenceNumber());
			}
		} catch (WrongSessionStateException e) {
			logger.warn("Attempt to send enquire link in wrong session state", e);
		} catch (Throwable e) {
			throw new SMPPException("Could not send enquire link request", e);
		}
	}

	/**
	 * Both session getters return the same single session; as protected methods they let
	 * subclasses use separate sessions for submitting and receiving.
	 */
	protected Session getSubmitterSession() {
		return session;
	}

	protected Session getReceiverSession() {
		return session;
	}

	public int getMessageRejectedByMaskErrorCode() {
		return messageRejectedByMaskErrorCode;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public boolean isReceiptCorrectionEnabled() {
		return correctReceipt;
	}

	/**
	 * Called when the library's receiver stops. It shuts the connector down only while still
	 * connected, and a shutdown already in progress makes the call return at once through the
	 * shuttingDown check.
	 */
	private class ReceiverTerminatedListenerImpl implements
	        ReceiverTerminatedListener {
		public void receiverTerminated(Object obj) {
			if (!connected)
				return;
			shutdown();
		}
	}
}
