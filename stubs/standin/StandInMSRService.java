/*
 * Stand-in for the card reader and its JavaPOS device service. The real reader and its service can't
 * be had, so this plain MSR service takes each card swipe as one line on standard input, the way a
 * keyboard-wedge reader types it, and follows the UnifiedPOS MSR rules that the sample window uses.
 * Its "3DEA DUKPT" encryption stands in for DUKPT and is not DUKPT: each track is encrypted with
 * DESede/ECB/PKCS5Padding under the fixed EncryptionKey of the jpos.xml entry.
 */
package standin;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static jpos.JposConst.*;
import static jpos.MSRConst.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

public class StandInMSRService implements MSRService113 {
	private static final String[] CARD_PROPERTIES = { "AccountNumber", "ExpirationDate", "FirstName", "MiddleInitial",
			"ServiceCode", "Suffix", "Surname", "Title" };
	private static final String[] STATISTICS = { "GoodReadCount", "FailedReadCount" };
	private static final int[] TRACK_BITS = { MSR_TR_1, MSR_TR_2, MSR_TR_3 };

	// One reader of standard input serves the whole process and hands each line to the open service.
	private static Thread swipeReader;
	private static StandInMSRService openService;
	private static boolean swipeInputEnded;

	private final JposEntry entry;
	private final int capDataEncryption;
	private EventCallbacks callbacks;
	private int state = JPOS_S_CLOSED;
	private boolean claimed;
	private boolean deviceEnabled;
	private boolean freezeEvents;
	private boolean dataEventEnabled;
	private boolean autoDisable;
	private boolean decodeData = true;
	private boolean parseDecodeData = true;
	private boolean transmitSentinels;
	private int tracksToRead = MSR_TR_1_2_3;
	private int errorReportingType = MSR_ERT_CARD;
	private int dataEncryptionAlgorithm;
	private String checkHealthText = "";
	private int goodReadCount;
	private int failedReadCount;
	private final List<Pending> queue = new ArrayList<Pending>();
	private Card card = new Card();

	/**
	 * The properties of one swipe; they become the service's properties when its event is delivered.
	 */
	private static class Card {
		byte[][] tracks = { {}, {}, {}, {} };
		byte[][] encrypted = { {}, {}, {}, {} };
		int[] encryptedLength = new int[4];
		byte[] discretionary1 = {};
		byte[] discretionary2 = {};
		String cardType = "";
		String[] properties = { "", "", "", "", "", "", "", "" };
	}

	private static class Pending {
		Pending(JposEvent event, Card card) {
			this.event = event;
			this.card = card;
		}

		JposEvent event;
		Card card;
	}

	public StandInMSRService(JposEntry entry) {
		this.entry = entry;
		capDataEncryption = Integer.parseInt(entryValue("CapDataEncryption"));
		dataEncryptionAlgorithm = capDataEncryption;
	}

	private String entryValue(String name) {
		return String.valueOf(entry.getPropertyValue(name));
	}

	private static synchronized void startSwipeReader() {
		if (swipeReader != null) {
			return;
		}
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		swipeReader = new Thread(new Runnable() {
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						StandInMSRService service = openService();
						if (service != null) {
							service.swipe(line);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				endSwipeInput();
			}
		}, "Stand-in swipe input");
		swipeReader.setDaemon(true);
		swipeReader.start();
	}

	private static synchronized StandInMSRService openService() {
		return openService;
	}

	private static synchronized void endSwipeInput() {
		swipeInputEnded = true;
	}

	private static synchronized boolean swipeInputEnded() {
		return swipeInputEnded;
	}

	/**
	 * Takes one swipe: track 1 starts at '%', track 2 at the first ';', track 3 at the second ';' or
	 * '+', and each ends at '?'.
	 */
	synchronized void swipe(String line) {
		if (!deviceEnabled) {
			return;
		}
		int start2 = line.indexOf(';');
		int start3 = start2 < 0 ? -1 : line.indexOf(';', start2 + 1);
		if (start3 < 0) {
			start3 = line.indexOf('+', Math.max(start2, 0));
		}
		int[] starts = { line.indexOf('%'), start2, start3 };
		String[] text = new String[3];
		Card swiped = new Card();
		int status = 0;
		int errors = 0;
		for (int t = 0; t < 3; t++) {
			if ((tracksToRead & TRACK_BITS[t]) == 0 || starts[t] < 0) {
				continue;
			}
			int next = line.length();
			for (int start : starts) {
				if (start > starts[t] && start < next) {
					next = start;
				}
			}
			int end = line.indexOf('?', starts[t]);
			if (end < 0 || end > next) {
				errors |= JPOS_EMSR_END << (8 * t);
				continue;
			}
			text[t] = line.substring(starts[t] + 1, end);
			String data = transmitSentinels ? line.substring(starts[t], end + 1) : text[t];
			byte[] track = data.getBytes(US_ASCII);
			if (!decodeData) {
				for (int i = 0; i < track.length; i++) {
					track[i] -= t == 0 ? 0x20 : 0x30;
				}
			}
			swiped.tracks[t] = track;
			status |= track.length << (8 * t);
			if (dataEncryptionAlgorithm == MSR_DE_3DEA_DUKPT) {
				swiped.encrypted[t] = encrypt(track);
				swiped.encryptedLength[t] = track.length;
			}
		}
		if (parseDecodeData) {
			parse(swiped, text[0], text[1]);
		}
		if (autoDisable) {
			deviceEnabled = false;
		}
		Object source = callbacks.getEventSource();
		if (errors == 0) {
			goodReadCount++;
			queue.add(new Pending(new DataEvent(source, status), swiped));
		} else {
			failedReadCount++;
			if (errorReportingType == MSR_ERT_CARD) {
				queue.add(new Pending(new ErrorEvent(source, JPOS_E_FAILURE, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR), null));
			} else {
				int locus = status == 0 ? JPOS_EL_INPUT : JPOS_EL_INPUT_DATA;
				queue.add(new Pending(new ErrorEvent(source, JPOS_E_EXTENDED, errors, locus, JPOS_ER_CLEAR),
						status == 0 ? null : swiped));
			}
		}
		deliver();
	}

	private byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(entryValue("EncryptionKey")), "DESede"));
			return HexFormat.of().withUpperCase().formatHex(cipher.doFinal(data)).getBytes(US_ASCII);
		} catch (Exception e) {
			throw new IllegalStateException("EncryptionKey of " + entry.getLogicalName() + " is not a triple-DES key", e);
		}
	}

	/**
	 * Parses ISO bank cards: track 1 "B" account "^" name "^" YYMM, service code, discretionary data;
	 * track 2 account "=" YYMM, service code, discretionary data. Track 1 wins where both give a field.
	 */
	private static void parse(Card card, String track1, String track2) {
		String[] p = card.properties;
		int separator = track2 == null ? -1 : track2.indexOf('=');
		if (separator > 0 && track2.length() >= separator + 8) {
			String rest = track2.substring(separator + 1);
			p[0] = track2.substring(0, separator);
			p[1] = rest.substring(0, 4);
			p[4] = rest.substring(4, 7);
			card.discretionary2 = rest.substring(7).getBytes(US_ASCII);
			card.cardType = "BANK";
		}
		String[] fields = track1 == null ? new String[0] : track1.split("\\^", -1);
		if (fields.length == 3 && fields[0].startsWith("B") && fields[2].length() >= 7) {
			p[0] = fields[0].substring(1);
			p[1] = fields[2].substring(0, 4);
			p[4] = fields[2].substring(4, 7);
			card.discretionary1 = fields[2].substring(7).getBytes(US_ASCII);
			card.cardType = "BANK";
			// SURNAME[ SUFFIX]/FIRST[ M][.TITLE]
			String[] name = fields[1].split("/", 2);
			String[] surname = name[0].trim().split(" ", 2);
			p[6] = surname[0];
			p[5] = surname.length > 1 ? surname[1].trim() : "";
			if (name.length > 1) {
				String[] title = name[1].split("\\.", 2);
				String[] given = title[0].trim().split(" ", 2);
				p[2] = given[0];
				p[3] = given.length > 1 ? given[1].trim() : "";
				p[7] = title.length > 1 ? title[1].trim() : "";
			}
		}
	}

	/**
	 * Delivers what waits, oldest first: DirectIO events unless frozen, and the oldest data or error
	 * event while DataEventEnabled is true as well.
	 */
	private void deliver() {
		for (int i = 0; i < queue.size() && !freezeEvents;) {
			Pending pending = queue.get(i);
			if (pending.event instanceof DirectIOEvent) {
				queue.remove(i);
				callbacks.fireDirectIOEvent((DirectIOEvent) pending.event);
			} else if (dataEventEnabled) {
				queue.remove(i);
				if (pending.card != null) {
					card = pending.card;
				}
				if (pending.event instanceof DataEvent) {
					dataEventEnabled = false;
					callbacks.fireDataEvent((DataEvent) pending.event);
				} else {
					callbacks.fireErrorEvent((ErrorEvent) pending.event);
				}
			} else {
				i++;
			}
		}
	}

	private static JposException unsupported(String what) {
		return new JposException(JPOS_E_ILLEGAL, what + " is not supported by this reader");
	}

	// Common methods

	public synchronized void open(String logicalName, EventCallbacks callbacks) {
		this.callbacks = callbacks;
		state = JPOS_S_IDLE;
		synchronized (StandInMSRService.class) {
			openService = this;
		}
		startSwipeReader();
	}

	/**
	 * The timeout is ignored here and the claim always succeeds. In UnifiedPOS, claim waits up to
	 * the timeout while another holder has the device and then fails with JPOS_E_TIMEOUT.
	 */
	public synchronized void claim(int timeout) {
		claimed = true;
	}

	public synchronized void release() throws JposException {
		if (!claimed) {
			throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
		}
		deviceEnabled = false;
		claimed = false;
	}

	public synchronized void close() {
		deviceEnabled = false;
		claimed = false;
		queue.clear();
		state = JPOS_S_CLOSED;
		synchronized (StandInMSRService.class) {
			if (openService == this) {
				openService = null;
			}
		}
	}

	public void deleteInstance() {
	}

	public synchronized void checkHealth(int level) throws JposException {
		if (level != JPOS_CH_INTERNAL) {
			throw unsupported("Health check level " + level);
		}
		if (!deviceEnabled) {
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}
		checkHealthText = swipeInputEnded() ? "Internal HCheck: Failed, the swipe input (standard input) has ended"
				: "Internal HCheck: Successful";
	}

	public synchronized void directIO(int command, int[] data, Object object) {
		int length = 0;
		while (data != null && length < data.length && data[length] != 0) {
			length++;
		}
		queue.add(new Pending(new DirectIOEvent(callbacks.getEventSource(), command, length, object), null));
		deliver();
	}

	public synchronized void clearInput() {
		for (Iterator<Pending> it = queue.iterator(); it.hasNext();) {
			if (!(it.next().event instanceof DirectIOEvent)) {
				it.remove();
			}
		}
	}

	public synchronized void clearInputProperties() {
		card = new Card();
	}

	public synchronized void retrieveStatistics(String[] statistics) throws JposException {
		int[] values = { goodReadCount, failedReadCount };
		String[] wanted = statistics[0].isEmpty() ? STATISTICS : statistics[0].split(",");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UPOSStat version=\"1.13.0\">\n");
		xml.append("  <Equipment>\n    <UnifiedPOSVersion>1.13</UnifiedPOSVersion>\n    <DeviceCategory UPOS=\"MSR\"/>\n");
		xml.append("    <ManufacturerName>" + entryValue(JposEntry.VENDOR_NAME_PROP_NAME) + "</ManufacturerName>\n");
		xml.append("    <ModelName>" + entryValue(JposEntry.PRODUCT_NAME_PROP_NAME) + "</ModelName>\n  </Equipment>\n");
		for (String name : wanted) {
			// Only the two listed names or an empty string are accepted here. UnifiedPOS also
			// takes "U_" and "M_" to mean all standard or all manufacturer statistics, which this
			// stub rejects as unknown.
			int i = Arrays.asList(STATISTICS).indexOf(name.trim());
			if (i < 0) {
				throw new JposException(JPOS_E_ILLEGAL, "Unknown statistic " + name);
			}
			xml.append("  <Parameter>\n    <Name>" + STATISTICS[i] + "</Name>\n    <Value>" + values[i] + "</Value>\n  </Parameter>\n");
		}
		statistics[0] = xml.append("</UPOSStat>\n").toString();
	}

	public synchronized void retrieveCardProperty(String name, String[] value) throws JposException {
		int i = Arrays.asList(CARD_PROPERTIES).indexOf(name);
		if (i < 0) {
			throw new JposException(JPOS_E_ILLEGAL, name + " is not in CardPropertyList");
		}
		value[0] = card.properties[i];
	}

	// Common properties

	public synchronized String getCheckHealthText() {
		return checkHealthText;
	}

	public synchronized boolean getClaimed() {
		return claimed;
	}

	public synchronized boolean getDeviceEnabled() {
		return deviceEnabled;
	}

	public synchronized void setDeviceEnabled(boolean enabled) throws JposException {
		if (enabled && !claimed) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		deviceEnabled = enabled;
	}

	public String getDeviceServiceDescription() {
		return entryValue(JposEntry.VENDOR_NAME_PROP_NAME) + " " + entryValue(JposEntry.PRODUCT_NAME_PROP_NAME);
	}

	public int getDeviceServiceVersion() {
		String[] version = entryValue(JposEntry.JPOS_VERSION_PROP_NAME).split("\\.");
		return Integer.parseInt(version[0]) * 1000000 + Integer.parseInt(version[1]) * 1000;
	}

	public synchronized boolean getFreezeEvents() {
		return freezeEvents;
	}

	public synchronized void setFreezeEvents(boolean freeze) {
		freezeEvents = freeze;
		deliver();
	}

	public String getPhysicalDeviceDescription() {
		return entryValue(JposEntry.PRODUCT_DESCRIPTION_PROP_NAME);
	}

	public String getPhysicalDeviceName() {
		return entryValue(JposEntry.PRODUCT_NAME_PROP_NAME);
	}

	public synchronized int getState() {
		return state;
	}

	public int getCapPowerReporting() {
		return JPOS_PR_NONE;
	}

	public int getPowerNotify() {
		return JPOS_PN_DISABLED;
	}

	public void setPowerNotify(int powerNotify) throws JposException {
		throw unsupported("PowerNotify");
	}

	public int getPowerState() {
		return JPOS_PS_UNKNOWN;
	}

	public boolean getCapStatisticsReporting() {
		return true;
	}

	public boolean getCapUpdateStatistics() {
		return false;
	}

	public void resetStatistics(String statistics) throws JposException {
		throw unsupported("resetStatistics");
	}

	public void updateStatistics(String statistics) throws JposException {
		throw unsupported("updateStatistics");
	}

	public boolean getCapCompareFirmwareVersion() {
		return false;
	}

	public boolean getCapUpdateFirmware() {
		return false;
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
		throw unsupported("compareFirmwareVersion");
	}

	public void updateFirmware(String firmwareFileName) throws JposException {
		throw unsupported("updateFirmware");
	}

	// MSR capabilities

	public boolean getCapISO() {
		return true;
	}

	public boolean getCapJISOne() {
		return false;
	}

	public boolean getCapJISTwo() {
		return false;
	}

	public boolean getCapTransmitSentinels() {
		return true;
	}

	public int getCapWritableTracks() {
		return MSR_TR_NONE;
	}

	public String getCapCardAuthentication() {
		return "";
	}

	public int getCapDataEncryption() {
		return capDataEncryption;
	}

	public int getCapDeviceAuthentication() {
		return MSR_DA_NOT_SUPPORTED;
	}

	public boolean getCapTrackDataMasking() {
		return false;
	}

	// MSR properties

	public synchronized boolean getAutoDisable() {
		return autoDisable;
	}

	public synchronized void setAutoDisable(boolean autoDisable) {
		this.autoDisable = autoDisable;
	}

	public synchronized int getDataCount() {
		int count = 0;
		for (Pending pending : queue) {
			if (pending.event instanceof DataEvent) {
				count++;
			}
		}
		return count;
	}

	public synchronized boolean getDataEventEnabled() {
		return dataEventEnabled;
	}

	public synchronized void setDataEventEnabled(boolean enabled) {
		dataEventEnabled = enabled;
		deliver();
	}

	public synchronized boolean getDecodeData() {
		return decodeData;
	}

	public synchronized void setDecodeData(boolean decodeData) {
		this.decodeData = decodeData;
		if (!decodeData) {
			parseDecodeData = false;
		}
	}

	public synchronized boolean getParseDecodeData() {
		return parseDecodeData;
	}

	public synchronized void setParseDecodeData(boolean parseDecodeData) {
		this.parseDecodeData = parseDecodeData;
		if (parseDecodeData) {
			decodeData = true;
		}
	}

	public synchronized boolean getTransmitSentinels() {
		return transmitSentinels;
	}

	public synchronized void setTransmitSentinels(boolean transmitSentinels) {
		this.transmitSentinels = transmitSentinels;
	}

	public synchronized int getErrorReportingType() {
		return errorReportingType;
	}

	public synchronized void setErrorReportingType(int type) throws JposException {
		if (type != MSR_ERT_CARD && type != MSR_ERT_TRACK) {
			throw new JposException(JPOS_E_ILLEGAL, "ErrorReportingType " + type + " is neither CARD nor TRACK");
		}
		errorReportingType = type;
	}

	public synchronized int getTracksToRead() {
		return tracksToRead;
	}

	public synchronized void setTracksToRead(int tracks) {
		tracksToRead = tracks;
	}

	public int getTracksToWrite() {
		return MSR_TR_NONE;
	}

	public void setTracksToWrite(int tracks) throws JposException {
		throw unsupported("TracksToWrite");
	}

	public int getEncodingMaxLength() {
		return 0;
	}

	public synchronized int getDataEncryptionAlgorithm() {
		return dataEncryptionAlgorithm;
	}

	public synchronized void setDataEncryptionAlgorithm(int algorithm) throws JposException {
		if (Integer.bitCount(algorithm) != 1 || (algorithm & capDataEncryption) == 0) {
			throw unsupported("DataEncryptionAlgorithm " + algorithm);
		}
		dataEncryptionAlgorithm = algorithm;
	}

	public boolean getDeviceAuthenticated() {
		return false;
	}

	public int getDeviceAuthenticationProtocol() {
		return MSR_AP_NONE;
	}

	public String getWriteCardType() {
		return "";
	}

	public void setWriteCardType(String type) throws JposException {
		throw unsupported("WriteCardType");
	}

	public void writeTracks(byte[][] data, int timeout) throws JposException {
		throw unsupported("writeTracks");
	}

	public void authenticateDevice(byte[] response) throws JposException {
		throw unsupported("authenticateDevice");
	}

	public void deauthenticateDevice(byte[] response) throws JposException {
		throw unsupported("deauthenticateDevice");
	}

	public void retrieveDeviceAuthenticationData(byte[] challenge) throws JposException {
		throw unsupported("retrieveDeviceAuthenticationData");
	}

	public void retrieveDeviceAuthenticationData(byte[][] challenge) throws JposException {
		throw unsupported("retrieveDeviceAuthenticationData");
	}

	public void updateKey(String key, String keyName) throws JposException {
		throw unsupported("updateKey");
	}

	// Card properties, from the last delivered swipe

	public synchronized String getCardType() {
		return card.cardType;
	}

	public String getCardTypeList() {
		return "BANK";
	}

	public String getCardPropertyList() {
		return String.join(",", CARD_PROPERTIES);
	}

	public synchronized String getAccountNumber() {
		return card.properties[0];
	}

	public synchronized String getExpirationDate() {
		return card.properties[1];
	}

	public synchronized String getFirstName() {
		return card.properties[2];
	}

	public synchronized String getMiddleInitial() {
		return card.properties[3];
	}

	public synchronized String getServiceCode() {
		return card.properties[4];
	}

	public synchronized String getSuffix() {
		return card.properties[5];
	}

	public synchronized String getSurname() {
		return card.properties[6];
	}

	public synchronized String getTitle() {
		return card.properties[7];
	}

	public synchronized byte[] getTrack1Data() {
		return card.tracks[0];
	}

	public synchronized byte[] getTrack2Data() {
		return card.tracks[1];
	}

	public synchronized byte[] getTrack3Data() {
		return card.tracks[2];
	}

	public synchronized byte[] getTrack4Data() {
		return card.tracks[3];
	}

	public synchronized byte[] getTrack1DiscretionaryData() {
		return card.discretionary1;
	}

	public synchronized byte[] getTrack2DiscretionaryData() {
		return card.discretionary2;
	}

	public synchronized byte[] getTrack1EncryptedData() {
		return card.encrypted[0];
	}

	public synchronized byte[] getTrack2EncryptedData() {
		return card.encrypted[1];
	}

	public synchronized byte[] getTrack3EncryptedData() {
		return card.encrypted[2];
	}

	public synchronized byte[] getTrack4EncryptedData() {
		return card.encrypted[3];
	}

	public synchronized int getTrack1EncryptedDataLength() {
		return card.encryptedLength[0];
	}

	public synchronized int getTrack2EncryptedDataLength() {
		return card.encryptedLength[1];
	}

	public synchronized int getTrack3EncryptedDataLength() {
		return card.encryptedLength[2];
	}

	public synchronized int getTrack4EncryptedDataLength() {
		return card.encryptedLength[3];
	}

	public byte[] getAdditionalSecurityInformation() {
		return new byte[0];
	}

	public byte[] getCardAuthenticationData() {
		return new byte[0];
	}

	public int getCardAuthenticationDataLength() {
		return 0;
	}
}
