/*
 * Checks, without any SMSC, how ConnectorImpl turns a Message into a SUBMIT_SM. Each test builds a
 * fresh connector with connector(), which only calls init, then calls prepareSubmitSm,
 * prepareSourceAddress or formatDateToGSM directly and reads the result. The test that changes the
 * default time zone restores it in a finally block, so later tests see the JVM default again.
 */
package ru.selrovan.smpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Test;

import com.logica.smpp.pdu.SubmitSM;

/** The rules that ConnectorImpl applies while it turns a Message into a SUBMIT_SM. */
public class SubmitRulesTest {

	/**
	 * Settings come as key, value pairs, each stored under "c." after the defaults so a pair can
	 * override one; an odd count throws ArrayIndexOutOfBoundsException on the missing value.
	 */
	private static ConnectorImpl connector(String... settings) throws SMPPException {
		Properties config = new Properties();
		config.setProperty("c.host", "localhost");
		config.setProperty("c.port", "2775");
		config.setProperty("c.systemId", "esme");
		config.setProperty("c.password", "secret");
		config.setProperty("c.systemType", "");
		config.setProperty("c.addressRange", ".1.1.7900.*");
		for (int i = 0; i < settings.length; i += 2)
			config.setProperty("c." + settings[i], settings[i + 1]);
		ConnectorImpl connector = new ConnectorImpl();
		connector.init(config, "c");
		return connector;
	}

	private static Message message(String destination, byte[] body, int encoding) {
		Message msg = new Message();
		msg.setSourceAddress("+79005550000");
		msg.setDestinationAddress(destination);
		msg.setMessage(body, encoding);
		return msg;
	}

	@Test
	public void addressStringsCarryTonAndNpi() {
		// A leading '+' gives TON 1, NPI 1 and is dropped from the address; ".ton.npi." sets both
		// explicitly; bare digits give TON 0, NPI 1, and getAddressString rebuilds each original
		// form.
		Address international = new Address("+79001234567");
		assertEquals(1, international.getTon());
		assertEquals(1, international.getNpi());
		assertEquals("79001234567", international.getAddress());
		Address alpha = new Address(".5.0.INFO");
		assertEquals(5, alpha.getTon());
		assertEquals(0, alpha.getNpi());
		assertEquals("INFO", alpha.getAddress());
		Address plain = new Address("1234");
		assertEquals(0, plain.getTon());
		assertEquals(1, plain.getNpi());

		assertEquals("+79001234567", international.getAddressString());
		assertEquals(".5.0.INFO", alpha.getAddressString());
		assertEquals("1234", plain.getAddressString());
	}

	@Test
	public void datesAreWrittenInSmppAbsoluteTimeFormat() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(2026, Calendar.JANUARY, 2, 3, 4, 5);
			cal.set(Calendar.MILLISECOND, 678);
			// SMPP absolute time YYMMDDhhmmsstnnp: 260102030405, then tenths 6 from 678 ms, then
			// 12 quarter hours for Moscow's UTC+3 and '+'.
			assertEquals("260102030405612+", connector().formatDateToGSM(cal.getTime()));
			TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
			// From index 13 only the offset is left: Sao Paulo's UTC-3 gives "12-", Kamchatka's
			// UTC+12 gives 48 quarter hours and '+'.
			assertEquals("12-", connector().formatDateToGSM(cal.getTime()).substring(13));
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kamchatka"));
			assertEquals("48+", connector().formatDateToGSM(cal.getTime()).substring(13));
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(saved);
		}
		assertEquals("", connector().formatDateToGSM(null));
	}

	@Test
	public void cutTonNpiTrIDFoldsPrefixAndTransactionIdIntoTheSource() throws Exception {
		Message msg = new Message();
		msg.setAddressPrefix(".1.1.");
		msg.setSourceAddress("79001234567");
		msg.setTransactionId("42");
		// With "yes" the .1.1. prefix becomes a leading '+', the transaction id is appended after
		// '#', and both are cleared from the message.
		connector("cutTonNpiTrID", "yes").prepareSourceAddress(msg);
		assertEquals("+79001234567#42", msg.getSourceAddress());
		assertFalse(msg.hasAddressPrefix());
		assertFalse(msg.hasTransactionId());

		msg.setAddressPrefix(".5.0.");
		msg.setSourceAddress("INFO");
		msg.setTransactionId("");
		// An empty transaction id adds no '#', and a .5.0. prefix is folded in its dotted form.
		connector("cutTonNpiTrID", "true").prepareSourceAddress(msg);
		assertEquals(".5.0.INFO", msg.getSourceAddress());

		msg.setAddressPrefix(".5.0.");
		// With "off" nothing is folded: the source keeps its value from the step before and the
		// prefix stays on the message.
		connector("cutTonNpiTrID", "off").prepareSourceAddress(msg);
		assertEquals(".5.0.INFO", msg.getSourceAddress());
		assertTrue(msg.hasAddressPrefix());
	}

	@Test
	public void chargeMappingReplacesTheSourceOrPassesTheContentType() throws Exception {
		// The test expects charge-mapping.properties to map content type ringtone to source
		// .5.0.PAID, and picture to have no entry.
		ConnectorImpl connector = connector("charge.mapping", "charge-mapping.properties",
		        "cutSibincoExtraTLVs", "no");
		Message mapped = message("79001234567", new byte[] { 'a' }, 0);
		mapped.setMessageContentType("ringtone");
		SubmitSM submit = connector.prepareSubmitSm(mapped);
		assertEquals(".5.0.PAID", mapped.getSourceAddress());
		assertEquals("PAID", submit.getSourceAddr().getAddress());
		assertNull(submit.getOptionals().get((short) 0x4903));

		Message unmapped = message("79001234567", new byte[] { 'a' }, 0);
		unmapped.setMessageContentType("picture");
		submit = connector.prepareSubmitSm(unmapped);
		assertEquals("79005550000", submit.getSourceAddr().getAddress());
		// Unmapped, the source stays and the content type is sent in 0x4903 as a NUL-terminated
		// ISO8859_1 string; when the source is replaced, 0x4903 is absent.
		assertArrayEquals("picture\0".getBytes("ISO8859_1"), submit.getOptionals().get((short) 0x4903));
	}

	@Test
	public void inKorRouteFollowsTheLongestDestinationPrefix() throws Exception {
		// 7901234… gets route-b and 7901999… gets route-a, so the longer matching prefix wins;
		// 7900… has no route.
		assertEquals("route-b", InKorMapping.getInstance().lookup("79012345678"));
		assertEquals("route-a", InKorMapping.getInstance().lookup("79019999999"));
		assertNull(InKorMapping.getInstance().lookup("79001234567"));

		SubmitSM submit = connector().prepareSubmitSm(message("79012345678", new byte[] { 'a' }, 0));
		// The route goes into 0x1402 NUL-terminated; a route set on the message takes its place,
		// and with no route the TLV is absent.
		assertArrayEquals("route-b\0".getBytes("ISO8859_1"), submit.getOptionals().get((short) 0x1402));
		Message routed = message("79012345678", new byte[] { 'a' }, 0);
		routed.setDeliverRoute("given");
		submit = connector().prepareSubmitSm(routed);
		assertArrayEquals("given\0".getBytes("ISO8859_1"), submit.getOptionals().get((short) 0x1402));
		submit = connector().prepareSubmitSm(message("79001234567", new byte[] { 'a' }, 0));
		assertNull(submit.getOptionals().get((short) 0x1402));
	}

	@Test
	public void textIsRecodedBetweenGsm7AndLatin1() throws Exception {
		// GSM7 '@' is 0x00, Latin-1 '@' is 0x40; the UDH stays in front unchanged
		Message gsm = message("79001234567", new byte[] { 2, 0x70, 0x00, 0x00, 0x01 }, 0);
		gsm.setEsmClass((byte) 0x40);
		// Esm class 0x40 marks a UDH whose bytes, its own 0x00 included, are kept, while the
		// text's 0x00 and 0x01 become Latin-1 0x40 and 0xa3 ('£'); with defaultIsLatin1 the data
		// coding stays 0.
		SubmitSM submit = connector("defaultIsLatin1", "true", "latin1Supported", "true").prepareSubmitSm(gsm);
		assertArrayEquals(new byte[] { 2, 0x70, 0x00, 0x40, (byte) 0xa3 }, submit.getShortMessage());
		assertEquals(0, submit.getDataCoding());

		Message latin = message("79001234567", new byte[] { 0x40, (byte) 0xa3 }, 3);
		// The default connector turns Latin-1 (encoding 3) into GSM7 and sends coding 0; with
		// latin1Supported below, the bytes and coding 3 pass through.
		submit = connector().prepareSubmitSm(latin);
		assertArrayEquals(new byte[] { 0x00, 0x01 }, submit.getShortMessage());
		assertEquals(0, submit.getDataCoding());

		submit = connector("latin1Supported", "true").prepareSubmitSm(
		        message("79001234567", new byte[] { 0x40, (byte) 0xa3 }, 3));
		assertArrayEquals(new byte[] { 0x40, (byte) 0xa3 }, submit.getShortMessage());
		assertEquals(3, submit.getDataCoding());
	}

	@Test
	public void bodyGoesIntoMessagePayloadWhenLongOrAskedFor() throws Exception {
		// 255 bytes exceed the 254 that short_message holds, so the body moves to message_payload
		// and short_message is empty; 254 still fit.
		SubmitSM submit = connector().prepareSubmitSm(message("79001234567", new byte[255], 4));
		assertEquals(0, submit.getShortMessage().length);
		assertEquals(255, submit.getMessagePayload().length);

		submit = connector().prepareSubmitSm(message("79001234567", new byte[254], 4));
		assertEquals(254, submit.getShortMessage().length);
		assertNull(submit.getMessagePayload());

		submit = connector("useMessagePayloadInSubmitSM", "true").prepareSubmitSm(
		        message("79001234567", new byte[] { 1 }, 4));
		assertArrayEquals(new byte[] { 1 }, submit.getMessagePayload());
	}

	@Test
	public void udhIsSplitFromTheText() throws Exception {
		// The first byte, 5, is the UDH length, so the UDH is 6 bytes with that byte; getUdhLength
		// reports 5, the text is "Hi", and getMessage still returns all 8 bytes.
		Message msg = message("79001234567", new byte[] { 5, 0, 3, 9, 2, 1, 'H', 'i' }, 3);
		msg.setEsmClass((byte) 0x40);
		assertTrue(msg.hasUDH());
		assertEquals(5, msg.getUdhLength());
		assertArrayEquals(new byte[] { 5, 0, 3, 9, 2, 1 }, msg.getUdh());
		assertEquals("Hi", msg.getMessageString());
		assertEquals(8, msg.getMessage().length);
	}
}
