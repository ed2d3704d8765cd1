package Sample;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jpos.JposConst;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the window's own controls against the real jpos.MSR control, jpos.xml and the stand-in
 * reader service, which takes swipes as lines on standard input.
 */
public class MSRSampleFrameTest {
	static final String TRACK1 = "B4111111111111111^DOE JR/JOHN Q.MR^2712101123456789";
	static final String TRACK2 = "4111111111111111=27121011234567";
	static final String CARD = "%" + TRACK1 + "?;" + TRACK2 + "?";
	static PipedOutputStream swipes;
	MSRSampleFrame frame;

	@BeforeClass
	public static void connectSwipeInput() throws Exception {
		swipes = new PipedOutputStream();
		System.setIn(new PipedInputStream(swipes));
	}

	@Before
	public void createFrame() throws Exception {
		frame = onEdt(() -> new MSRSampleFrame());
	}

	@After
	public void closeFrame() throws Exception {
		if (frame.msr.getState() != JposConst.JPOS_S_CLOSED) {
			frame.msr.close();
		}
		frame.dispose();
	}

	/**
	 * Runs the call on the event thread and waits. An exception thrown by the call comes back from
	 * task.get wrapped in an ExecutionException.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Polls up to 500 times, 20 ms apart (about 10 seconds), then checks once more, so a condition
	 * that becomes true on the last pass still passes.
	 */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
		}
		assertTrue("condition not met in time", condition.call());
	}

	/**
	 * Each click waits until it is done on the event thread before the next starts, so open, claim
	 * and enable run strictly in that order.
	 */
	void click(AbstractButton... buttons) throws Exception {
		for (AbstractButton button : buttons) {
			SwingUtilities.invokeAndWait(button::doClick);
		}
	}

	void pick(JComboBox<?> box, Object item) throws Exception {
		SwingUtilities.invokeAndWait(() -> box.setSelectedItem(item));
	}

	String log() throws Exception {
		return onEdt(() -> {
			// The leading newline puts a newline before and after every entry, so a check for
			// "\nName = value\n" matches whole lines only. An empty list gives just "\n".
			StringBuilder text = new StringBuilder("\n");
			for (int i = 0; i < frame.listModel.size(); i++) {
				text.append(frame.listModel.get(i)).append('\n');
			}
			return text.toString();
		});
	}

	String await(String text) throws Exception {
		waitUntil(() -> log().contains(text));
		return log();
	}

	/**
	 * The newline ends the line for the reader's readLine, and flush pushes the bytes into the
	 * pipe at once.
	 */
	static void swipe(String line) throws Exception {
		swipes.write((line + "\n").getBytes("US-ASCII"));
		swipes.flush();
	}

	void openClaimEnable() throws Exception {
		click(frame.openButton, frame.claimButton, frame.deviceEnableCheckBox);
	}

	/** Opens, claims and enables the device, enables data events and reads one card. */
	String readCard() throws Exception {
		openClaimEnable();
		click(frame.dataEventEnabledCheckBox);
		swipe(CARD);
		// Waits for the log entry of the first DataEvent instead of reading the log right away,
		// because delivery happens on the swipe reader's thread.
		return await("DataEvent - (1)");
	}

	/** Runs the action, closes the error dialog that it opens and returns the dialog's message. */
	String errorDialog(Runnable action) throws Exception {
		// invokeLater lets this thread go on to find and close the dialog. If the action opens a
		// modal dialog, waiting for it to finish would block until that dialog closes.
		SwingUtilities.invokeLater(action);
		// A one-slot array, so the polling lambda can hand the found dialog back.
		JDialog[] dialog = new JDialog[1];
		waitUntil(() -> (dialog[0] = showing(JOptionPane.class)) != null);
		String message = (String) ((JOptionPane) dialog[0].getContentPane().getComponent(0)).getMessage();
		onEdt(() -> {
			dialog[0].dispose();
			return null;
		});
		return message;
	}

	/**
	 * Returns the first showing JDialog whose content pane starts with a component of the given
	 * class, or null if none is showing yet.
	 */
	static JDialog showing(Class<?> content) {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				JDialog dialog = (JDialog) window;
				if (dialog.getContentPane().getComponentCount() > 0 && content.isInstance(dialog.getContentPane().getComponent(0))) {
					return dialog;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the named entry of the registry loaded from jpos.xml. The combo box items are cast to
	 * String as logical names.
	 */
	static JposEntry entry(Object logicalName) {
		return JposServiceLoader.getManager().getEntryRegistry().getJposEntry((String) logicalName);
	}

	@Test
	public void startShowsTheWindowAtTheDeclaredDefaults() throws Exception {
		// Afterwards the visible MSRSampleFrame found among all frames is taken as the one main
		// started.
		MSRSample.main(new String[0]);
		MSRSampleFrame started = null;
		for (Frame window : Frame.getFrames()) {
			if (window instanceof MSRSampleFrame && window.isVisible()) {
				started = (MSRSampleFrame) window;
			}
		}
		assertTrue(started.getTitle().contains("JavaPOS MSR Sample Application"));
		assertEquals(started.logicalDeviceName, started.logicalDeviceNameComboBox.getSelectedItem());
		assertEquals("TR_1_2_3", started.tracksToReadComboBox.getSelectedItem());
		assertEquals(started.tracksToRead, started.tracksToReadComboBox.getSelectedItem());
		assertEquals(started.dataEncryptionAlgorithm, started.dataEncryptionAlgorithmComboBox.getSelectedItem());
		assertEquals(started.retrieveCardProperty, started.retrieveCardPropertyComboBox.getSelectedItem());
		assertEquals(started.errorReportingType, started.errorReportingTypeComboBox.getSelectedItem());
		started.dispose();
	}

	@Test
	public void openReachesThePickedEntryOfJposXml() throws Exception {
		Object encrypted = frame.logicalDeviceNameComboBox.getItemAt(1);
		pick(frame.logicalDeviceNameComboBox, encrypted);
		click(frame.openButton, frame.propertiesButton);
		assertTrue(log().contains("\nPhysicalDeviceName = " + entry(encrypted).getPropertyValue("productName") + "\n"));
	}

	@Test
	public void swipeLogsOneDataEventPerDataEventEnable() throws Exception {
		String log = readCard();
		assertTrue(log.contains("\nTrack1Length = " + TRACK1.length() + "\n"));
		assertTrue(log.contains("\nTrack1Data = " + TRACK1 + "\n"));
		assertTrue(log.contains("\nTrack2Data = " + TRACK2 + "\n"));
		// The service clears DataEventEnabled when it delivers a DataEvent, so the box must show
		// unchecked before it is clicked again for a second event.
		waitUntil(() -> !frame.dataEventEnabledCheckBox.isSelected());
		click(frame.dataEventEnabledCheckBox);
		swipe(CARD);
		await("DataEvent - (2)");
	}

	@Test
	public void failedTrackIsReportedByErrorReportingType() throws Exception {
		openClaimEnable();
		click(frame.dataEventEnabledCheckBox);
		String track1Unended = "%B4111111111111111^DOE/JOHN^2712;" + TRACK2 + "?";
		swipe(track1Unended);
		// With the default CARD reporting the error is a plain JPOS_E_FAILURE. With TRACK it
		// becomes JPOS_E_EXTENDED, carrying one error byte per track and locus INPUT_DATA because
		// track 2 was read.
		await("ResultCode = JPOS_E_FAILURE");
		pick(frame.errorReportingTypeComboBox, "TRACK");
		swipe(track1Unended);
		String log = await("ResultCode = JPOS_E_EXTENDED");
		assertTrue(log.contains("\nTrack1Error = " + (byte) jpos.MSRConst.JPOS_EMSR_END + "\nTrack2Error = 0\nTrack3Error = 0\n"));
		assertTrue(log.contains("ErrorLocus = JPOS_EL_INPUT_DATA"));
	}

	@Test
	public void freezeEventsHoldsDataAndAutoDisableDisables() throws Exception {
		openClaimEnable();
		click(frame.freezeEventsCheckBox, frame.dataEventEnabledCheckBox);
		swipe(CARD);
		// While events are frozen the swipe stays queued, so DataCount reaches 1 but nothing is
		// logged until the freeze ends.
		waitUntil(() -> frame.msr.getDataCount() == 1);
		assertFalse(log().contains("DataEvent"));
		click(frame.freezeEventsCheckBox);
		await("DataEvent - (1)");
		// With AutoDisable on, the service disables the device as it takes the swipe.
		click(frame.autoDisableCheckBox, frame.dataEventEnabledCheckBox);
		swipe(CARD);
		await("DataEvent - (2)");
		waitUntil(() -> !frame.deviceEnableCheckBox.isSelected());
		assertFalse(frame.msr.getDeviceEnabled());
	}

	@Test
	public void clearInputDropsQueueAndClearInputPropertiesEmptiesCard() throws Exception {
		openClaimEnable();
		// DataEventEnabled is still off, so the swipe waits in the queue, where clearInput drops
		// it.
		swipe(CARD);
		waitUntil(() -> frame.msr.getDataCount() == 1);
		click(frame.clearInputButton, frame.propertiesButton);
		assertTrue(log().contains("\nDataCount = 0\n"));
		click(frame.dataEventEnabledCheckBox);
		swipe(CARD);
		await("DataEvent - (1)");
		// The clear button empties the log first, so the properties checked next are the only ones
		// listed.
		click(frame.clearButton, frame.propertiesButton);
		assertTrue(log().contains("\nAccountNumber = 4111111111111111\n"));
		// clearInputProperties replaces the last card with an empty one, so AccountNumber lists as
		// empty.
		click(frame.clearButton, frame.clearInputPropertiesButton, frame.propertiesButton);
		assertTrue(log().contains("\nAccountNumber = \n"));
	}

	@Test
	public void checkHealthNeedsAnEnabledDevice() throws Exception {
		openClaimEnable();
		click(frame.checkHealthButton);
		assertTrue(log().contains("\nCheckHealth = Internal HCheck: Successful\n"));
		// This click unchecks the box and disables the device, after which checkHealth gives
		// JPOS_E_DISABLED.
		click(frame.deviceEnableCheckBox);
		assertTrue(errorDialog(frame.checkHealthButton::doClick).contains("errorCode = " + JposConst.JPOS_E_DISABLED));
	}

	@Test
	public void propertiesListStateAndTheParsedCard() throws Exception {
		readCard();
		click(frame.propertiesButton);
		String log = log();
		// Parsed from CARD: the name field "DOE JR/JOHN Q.MR" splits into surname DOE, suffix JR,
		// first name JOHN, initial Q and title MR. "2712101123456789" gives expiry 2712, service
		// code 101 and discretionary 123456789. Track 2's "27121011234567" leaves 1234567.
		for (String line : new String[] { "State = JPOS_S_IDLE", "Claimed = True", "DeviceEnabled = True", "CardType = BANK",
				"AccountNumber = 4111111111111111", "ExpirationDate = 2712", "ServiceCode = 101", "Surname = DOE", "Suffix = JR",
				"FirstName = JOHN", "MiddleInitial = Q", "Title = MR", "Track1DiscretionaryData = 123456789",
				"Track2DiscretionaryData = 1234567", "CheckHealthText = Internal HCheck: Successful" }) {
			assertTrue(line, log.contains("\n" + line + "\n"));
		}
	}

	@Test
	public void readOptionsShapeTheTrackData() throws Exception {
		openClaimEnable();
		click(frame.transmitSentinelsCheckBox, frame.dataEventEnabledCheckBox);
		swipe(CARD);
		// With TransmitSentinels on, track 1 keeps its '%' and '?'.
		assertTrue(await("DataEvent - (1)").contains("\nTrack1Data = %" + TRACK1 + "?\n"));
		// The second click on transmitSentinels turns it off again. Without ParseDecodeData the
		// newly delivered card carries no parsed fields.
		click(frame.clearButton, frame.transmitSentinelsCheckBox, frame.parseDecodeDataCheckBox, frame.dataEventEnabledCheckBox);
		swipe(CARD);
		await("DataEvent - (2)");
		click(frame.propertiesButton);
		assertTrue(log().contains("\nAccountNumber = \n"));
		click(frame.clearButton, frame.decodeDataCheckBox, frame.dataEventEnabledCheckBox);
		swipe(CARD);
		await("DataEvent - (3)");
		assertEquals(4, frame.msr.getTrack2Data()[0]);
		// With only track 2 to read, track 1 comes back empty.
		pick(frame.tracksToReadComboBox, "TR_2");
		click(frame.clearButton, frame.dataEventEnabledCheckBox);
		swipe(CARD);
		assertTrue(await("DataEvent - (4)").contains("\nTrack1Data = \n"));
	}

	@Test
	public void dataEncryptionAlgorithmEncryptsOnlyWhereCapable() throws Exception {
		Object encrypted = frame.logicalDeviceNameComboBox.getItemAt(1);
		pick(frame.logicalDeviceNameComboBox, encrypted);
		readCard();
		byte[] key = HexFormat.of().parseHex((String) entry(encrypted).getPropertyValue("EncryptionKey"));
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
		byte[] hex = frame.msr.getTrack1EncryptedData();
		assertEquals(TRACK1, new String(cipher.doFinal(HexFormat.of().parseHex(new String(hex)))));
		assertEquals(TRACK1.length(), frame.msr.getTrack1EncryptedDataLength());
		click(frame.closeButton);
		pick(frame.logicalDeviceNameComboBox, frame.logicalDeviceNameComboBox.getItemAt(0));
		click(frame.openButton);
		// The first entry's CapDataEncryption lacks this algorithm's bit, so setting it fails with
		// JPOS_E_ILLEGAL.
		String message = errorDialog(() -> frame.dataEncryptionAlgorithmComboBox.setSelectedItem("3DEA_DUKPT"));
		assertTrue(message.contains("errorCode = " + JposConst.JPOS_E_ILLEGAL));
	}

	@Test
	public void retrieveCardPropertyLogsThePickedPropertyOfTheLastCard() throws Exception {
		readCard();
		pick(frame.retrieveCardPropertyComboBox, "Surname");
		assertTrue(log().contains("\nRetrieveCardProperty: Surname = DOE\n"));
	}

	@Test
	public void statisticsShowAndSaveTheGoodReadCount() throws Exception {
		readCard();
		swipe(CARD);
		waitUntil(() -> frame.msr.getDataCount() == 1);
		click(frame.statisticsButton);
		MSRSampleFrame.XmlDialog dialog = (MSRSampleFrame.XmlDialog) showing(javax.swing.JScrollPane.class);
		String count = "<Name>GoodReadCount</Name><Value>2</Value>";
		// Whitespace is removed so the check doesn't depend on line breaks or indentation.
		assertTrue(dialog.jTextArea.getText().replaceAll("\\s", "").contains(count));
		// The statistics are also written to Sample.xml in the working directory.
		assertTrue(new String(Files.readAllBytes(Paths.get("Sample.xml"))).replaceAll("\\s", "").contains(count));
		dialog.dispose();
	}

	@Test
	public void directIOLogsTheEvent() throws Exception {
		click(frame.openButton, frame.directIOButton);
		assertTrue(log().contains("\nEventNumber = 0\n"));
	}

	@Test
	public void clearReleaseCloseAndClaimBeforeOpen() throws Exception {
		// Claim before open fails with JPOS_E_CLOSED.
		assertTrue(errorDialog(frame.claimButton::doClick).contains("errorCode = " + JposConst.JPOS_E_CLOSED));
		openClaimEnable();
		click(frame.directIOButton, frame.clearButton);
		// Clear empties the log, even after the DirectIO entry.
		assertEquals("\n", log());
		click(frame.releaseButton);
		// After release, enabling the device fails with JPOS_E_NOTCLAIMED.
		assertTrue(errorDialog(frame.deviceEnableCheckBox::doClick).contains("errorCode = " + JposConst.JPOS_E_NOTCLAIMED));
		click(frame.closeButton);
		assertTrue(errorDialog(frame.propertiesButton::doClick).contains("errorCode = " + JposConst.JPOS_E_CLOSED));
	}
}
