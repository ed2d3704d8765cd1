/*
 * Builds a Swing test window for a JavaPOS magnetic stripe reader control and routes every button,
 * checkbox and combo box action to a call on that one control. Each failing call ends in
 * processJposException, which shows the exception in an error dialog. Device callbacks for data,
 * error and DirectIO events are copied into small Runnables and queued with
 * SwingUtilities.invokeLater; those Runnables push report lines into listModel, whose newest line
 * sits at index 0. State shared across handlers is the control itself, the enabled flag that
 * tracks DeviceEnabled, and the two event counters. The frame does not check call order such as
 * open, then claim, then enable; when the control rejects a call made out of sequence, its
 * JposException appears as a dialog.
 */
package Sample;

import static jpos.JposConst.*;
import static jpos.MSRConst.*;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import jpos.JposException;
import jpos.MSR;
import jpos.MSRControl113;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

/**
 * The frame is its own listener for all four JavaPOS event kinds, so callbacks reach the instance
 * methods near the end of the class and can use listModel, the checkboxes and the counters
 * directly.
 */
@SuppressWarnings("serial")
class MSRSampleFrame extends JFrame implements DataListener, DirectIOListener, ErrorListener, StatusUpdateListener {
	/**
	 * The single control instance used by every handler and by both event Runnables. It is created
	 * with the frame, and its listeners are attached once in the constructor, not in open().
	 */
	MSRControl113 msr = new MSR();

	JLabel logicalDeviceNameLabel = new JLabel("MSR Logical Device Name");
	JComboBox logicalDeviceNameComboBox = new JComboBox();

	JButton openButton = new JButton("Open");

    JButton claimButton = new JButton("Claim");

	JCheckBox deviceEnableCheckBox = new JCheckBox("EnableDevice");

	JCheckBox dataEventEnabledCheckBox = new JCheckBox("DataEventEnable");

    JButton checkHealthButton = new JButton("CheckHealth");

    JButton clearInputButton = new JButton("ClearInput");

    JButton clearInputPropertiesButton = new JButton("ClearInputProperties");

    JButton closeButton = new JButton("Close");

	JButton releaseButton = new JButton("Release");


	JCheckBox freezeEventsCheckBox = new JCheckBox("FreezeEvents");

	JCheckBox autoDisableCheckBox = new JCheckBox("AutoDisable");

	JButton statisticsButton = new JButton("Statistics");

	JButton directIOButton = new JButton("DirectIO");

	JButton propertiesButton = new JButton("Properties");

	/**
	 * Output log shown in a scrolling list. Every report inserts its lines at index 0, so the
	 * latest report appears at the top and reads top-down only after all of its lines are in.
	 */
	JList outputList;
	DefaultListModel listModel;

	JCheckBox decodeDataCheckBox = new JCheckBox("DecodeData");

	JCheckBox parseDecodeDataCheckBox = new JCheckBox("ParseDecodeData");

	JCheckBox transmitSentinelsCheckBox = new JCheckBox("TransmitSentinels");

	JLabel tracksToReadLabel = new JLabel("TracksToRead");
	JComboBox tracksToReadComboBox = new JComboBox();

	JLabel dataEncryptionAlgorithmLabel = new JLabel("DataEncryptionAlgorithm");
	JComboBox dataEncryptionAlgorithmComboBox = new JComboBox();

	JLabel retrieveCardPropertyLabel = new JLabel("RetrieveCardProperty");
	JComboBox retrieveCardPropertyComboBox = new JComboBox();

	JLabel errorReportingTypeLabel = new JLabel("ErrorReportingType");
	JComboBox errorReportingTypeComboBox = new JComboBox();

	JButton clearButton = new JButton("Clear");


	/**
	 * These count events since the last close(); they are incremented in the device callbacks and
	 * reset to 0 only in close(). Each Runnable receives the value at the moment its event
	 * arrived, so the "(n)" in a report matches that event even when several are queued.
	 */
	int dataEventCounter = 0;
	int errorEventCounter = 0;
	/**
	 * Tracks the last DeviceEnabled state this frame saw. deviceEnabled, open, release, close,
	 * dataOccurred under AutoDisable, and properties write it. properties is the only reader, and
	 * it uses it to decide whether to run checkHealth.
	 */
	boolean enabled = false;

	String infoLine = "";
	String resultValue = "";
	/**
	 * These defaults match each combo box's initial selection. The Process methods compare them
	 * with ==, which matches because getSelectedItem returns the same literal String objects that
	 * were passed to addItem, and literals are interned.
	 */
	String logicalDeviceName = "MagTekMSR";
	/**
	 * "TR_1_2_3" is entry 10 of the tracks list, the index selected in the constructor, so field
	 * and combo box start out in agreement.
	 */
	String tracksToRead = "TR_1_2_3";
	String dataEncryptionAlgorithm = "3DEA_DUKPT";
	String retrieveCardProperty = "AccountNumber";
	String errorReportingType = "CARD";

	public MSRSampleFrame() {
		// Turns on delivery of window events to this frame. Window closing itself is handled by
		// the WindowAdapter registered further down.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		JPanel logicalDevicePanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		JPanel outputPanel = new JPanel();
		JPanel optionsPanel = new JPanel();
		JPanel clearPanel = new JPanel();
		
		GridBagLayout logicalDeviceLayout = new GridBagLayout();
		GridBagLayout buttonLayout = new GridBagLayout();
		GridBagLayout outputLayout = new GridBagLayout();
		GridBagLayout optionsLayout = new GridBagLayout();
		GridBagLayout clearLayout = new GridBagLayout();

		logicalDevicePanel.setLayout(logicalDeviceLayout);
		buttonPanel.setLayout(buttonLayout);
		outputPanel.setLayout(outputLayout);
		optionsPanel.setLayout(optionsLayout);
		clearPanel.setLayout(clearLayout);

		// The default content pane of a JFrame is a JPanel, so this cast holds unless something
		// replaces the content pane before this point.
		JPanel contentPane = (JPanel) getContentPane();

		contentPane.setLayout(logicalDeviceLayout);
		contentPane.setLayout(buttonLayout);
		contentPane.setLayout(outputLayout);
		contentPane.setLayout(optionsLayout);
		contentPane.setLayout(clearLayout);

		setTitle("MagTek JavaPOS MSR Sample Application v1.13");

		// The model must exist before the JList is built on it, because all later output goes
		// through listModel rather than through the list.
		listModel = new DefaultListModel();
		outputList = new JList(listModel);
		outputList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		outputList.setSelectedIndex(0);
		// Sixteen visible rows set the list's preferred height. The 364 and 107 pixel internal
		// padding given when the scroll pane is added widens and heightens it beyond that.
		outputList.setVisibleRowCount(16);
		JScrollPane outputScrollPane = new JScrollPane(outputList);
				
		// Add logical device name controls
		contentPane.add(logicalDevicePanel,
				new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 5, 5), 30, 3));
		logicalDevicePanel.add(logicalDeviceNameComboBox,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 2, 0), 0, -3));
		logicalDevicePanel.add(logicalDeviceNameLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(7, 10, 0, 0), 100, -3));
		
		// Add control buttons
		contentPane.add(buttonPanel,
				new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 5, 5), 30, 3));
		buttonPanel.add(openButton, 
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 3, 5), 0, -3));
		buttonPanel.add(claimButton,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 3, 5), 13, -3));
		buttonPanel.add(deviceEnableCheckBox, 
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, -3));
		buttonPanel.add(dataEventEnabledCheckBox,
				new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 1, 5, 5), 5, -3));
		buttonPanel.add(checkHealthButton, 
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, -3));
		buttonPanel.add(clearInputButton, 
				new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 8, -3));
		buttonPanel.add(clearInputPropertiesButton,
				new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, -3));
		buttonPanel.add(closeButton, 
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(8, 0, 5, 5), 0, -3));
		buttonPanel.add(releaseButton, 
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(8, 5, 5, 5), 0, -3));
		buttonPanel.add(freezeEventsCheckBox,
				new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 5, 5, 5), 0, -3));
		buttonPanel.add(autoDisableCheckBox,
				new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 2, 5, 5), 5, -3));
		buttonPanel.add(statisticsButton,
				new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 5, 5, 5), 18, -3));
		buttonPanel.add(directIOButton, 
				new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 5, 5, 5), 20, -3));
		buttonPanel.add(propertiesButton, 
				new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 5, 5, 0), 58, -3));
		
		// Add output panel
		contentPane.add(outputPanel,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 5, 5, 2), 0, 0));
		outputPanel.add(outputScrollPane, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 364, 107));

		// Add checkbox options controls
		contentPane.add(optionsPanel,
				new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

		// The options stack vertically in column 1, rows 2 through 12, each combo box directly
		// under its label. The extra bottom inset of 8 after each combo box separates one label
		// and box pair from the next.
		optionsPanel.add(decodeDataCheckBox, 
				new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		optionsPanel.add(parseDecodeDataCheckBox,
				new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		optionsPanel.add(transmitSentinelsCheckBox, 
				new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		optionsPanel.add(tracksToReadLabel,
				new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 30, 0));
		optionsPanel.add(tracksToReadComboBox,
				new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 8, 0), 56, 0));
		optionsPanel.add(dataEncryptionAlgorithmLabel,
				new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 30, 0));
		optionsPanel.add(dataEncryptionAlgorithmComboBox,
				new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 8, 0), 51, 0));
		optionsPanel.add(retrieveCardPropertyLabel,
				new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 30, 0));
		optionsPanel.add(retrieveCardPropertyComboBox,
				new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 8, 0), 35, 0));
		optionsPanel.add(errorReportingTypeLabel, 
				new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 30, 0));
		optionsPanel.add(errorReportingTypeComboBox,
				new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 87, 0));

		// Add clear button
		contentPane.add(clearPanel,
				new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 30, 0));
		clearPanel.add(clearButton,
				new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, -5));

		// All combo entries are added and selected before any ActionListener is attached. These
		// initial selections therefore never call the Process methods, and no device property
		// changes until the user picks a different entry.
		logicalDeviceNameComboBox.addItem("MagTekMSR");
		logicalDeviceNameComboBox.addItem("MagTekMSR_Encrypted");
		logicalDeviceNameComboBox.setSelectedIndex(0);

		tracksToReadComboBox.addItem("TR_1");
		tracksToReadComboBox.addItem("TR_2");
		tracksToReadComboBox.addItem("TR_3");
		tracksToReadComboBox.addItem("TR_4");
		tracksToReadComboBox.addItem("TR_1_2");
		tracksToReadComboBox.addItem("TR_1_3");
		tracksToReadComboBox.addItem("TR_1_4");
		tracksToReadComboBox.addItem("TR_2_3");
		tracksToReadComboBox.addItem("TR_2_4");
		tracksToReadComboBox.addItem("TR_3_4");
		tracksToReadComboBox.addItem("TR_1_2_3");
		tracksToReadComboBox.addItem("TR_1_2_4");
		tracksToReadComboBox.addItem("TR_1_3_4");
		tracksToReadComboBox.addItem("TR_2_3_4");
		tracksToReadComboBox.addItem("TR_1_2_3_4");
		// Index 10, counting TR_1 as 0, is TR_1_2_3, which agrees with the tracksToRead default.
		tracksToReadComboBox.setSelectedIndex(10);

		dataEncryptionAlgorithmComboBox.addItem("NONE");
		dataEncryptionAlgorithmComboBox.addItem("3DEA_DUKPT");
		// Index 1 is "3DEA_DUKPT", which agrees with the dataEncryptionAlgorithm default.
		dataEncryptionAlgorithmComboBox.setSelectedIndex(1);

		retrieveCardPropertyComboBox.addItem("AccountNumber");
		retrieveCardPropertyComboBox.addItem("ExpirationDate");
		retrieveCardPropertyComboBox.addItem("FirstName");
		retrieveCardPropertyComboBox.addItem("MiddleInitial");
		retrieveCardPropertyComboBox.addItem("ServiceCode");
		retrieveCardPropertyComboBox.addItem("Suffix");
		retrieveCardPropertyComboBox.addItem("Surname");
		retrieveCardPropertyComboBox.addItem("Title");
		retrieveCardPropertyComboBox.setSelectedIndex(0);

		errorReportingTypeComboBox.addItem("CARD");
		errorReportingTypeComboBox.addItem("TRACK");
		errorReportingTypeComboBox.setSelectedIndex(0);

		// pack() must run before centerFrame, because centerFrame reads getSize() and the frame
		// has no size until it has been packed.
		pack();
		centerFrame();

		// Listeners are registered before any open, so events are routed to this frame from the
		// first device session onward.
		msr.addDataListener(this);
		msr.addDirectIOListener(this);
		msr.addErrorListener(this);
		msr.addStatusUpdateListener(this);		
		
		// Closing the window ends the process through exit(), which calls System.exit without
		// calling close or release on the control first.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		openButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				open();
			}
		});

		claimButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				claim();
			}
		});

		deviceEnableCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deviceEnabled();
			}
		});

		dataEventEnabledCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dataEventEnabled();
			}
		});

		checkHealthButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkHealth();
			}
		});

		clearInputButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearInput();
			}
		});

		clearInputPropertiesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearInputProperties();
			}
		});

		propertiesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				properties();
			}
		});

		decodeDataCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				decodeData();
			}
		});

		parseDecodeDataCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				parseDecodeData();
			}
		});

		transmitSentinelsCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				transmitSentinels();
			}
		});

		// Changing the device name only stores it. It takes effect at the next open(), and any
		// session already open stays on the earlier device.
		logicalDeviceNameComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logicalDeviceName = (String) logicalDeviceNameComboBox.getSelectedItem();
			}
		});

		// Unlike the device name, picking an entry here, or in the next three combo boxes, sends
		// the setting to the control at once. If the device is not open, or the setting is not
		// allowed in its current state, the exception appears as a dialog.
		tracksToReadComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tracksToRead = (String) tracksToReadComboBox.getSelectedItem();
				ProcessTracksToRead();
			}
		});

		dataEncryptionAlgorithmComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dataEncryptionAlgorithm = (String) dataEncryptionAlgorithmComboBox.getSelectedItem();
				ProcessDataEncryptionAlgorithm();
			}
		});

		retrieveCardPropertyComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				retrieveCardProperty = (String) retrieveCardPropertyComboBox.getSelectedItem();
				ProcessRetrieveCardProperty();
			}
		});

		errorReportingTypeComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				errorReportingType = (String) errorReportingTypeComboBox.getSelectedItem();
				ProcessErrorReportingType();
			}
		});

		directIOButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				directIO();
			}
		});

		statisticsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				retrieveStatistics();
			}
		});

		autoDisableCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				autoDisable();
			}
		});

		freezeEventsCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				freezeEvents();
			}
		});

		releaseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				release();
			}
		});

		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});

		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clear();
			}
		});

	}

	/**
	 * Centers the frame on the primary screen. For example, a 1920x1080 screen and an 800x600
	 * frame give a location of 960-400 = 560 and 540-300 = 240.
	 */
	private void centerFrame() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(screenSize.width / 2 - (getSize().width / 2), screenSize.height / 2 - (getSize().height / 2));
	}

	void exit() {
		System.exit(0);
	}

	/**
	 * Opens the device under the name chosen in the combo box. On success, the checkboxes are
	 * reset to the state this frame assumes for a freshly opened device. On failure, the
	 * checkboxes are left as they were.
	 */
	void open() {
		try {
			msr.open(logicalDeviceName);
			deviceEnableCheckBox.setSelected(false);
			enabled = false;
			dataEventEnabledCheckBox.setSelected(false);
			freezeEventsCheckBox.setSelected(false);
			autoDisableCheckBox.setSelected(false);
			// DecodeData and ParseDecodeData are shown ticked here without reading those
			// properties from the device. Use the Properties button to see the real values.
			decodeDataCheckBox.setSelected(true);
			parseDecodeDataCheckBox.setSelected(true);
		} catch (JposException e) {
			processJposException(e);
		}
	}

	/**
	 * Claims exclusive use of the opened device, waiting up to 1000 ms if another application
	 * holds it.
	 */
	void claim() {
		try {
			msr.claim(1000);
		} catch (JposException e) {
			processJposException(e);
		}
	}

	/**
	 * The checkbox has already toggled when this runs. On failure, both the checkbox and the
	 * enabled flag are turned back, so they keep matching the device rather than the click.
	 */
	void deviceEnabled() {
		if (deviceEnableCheckBox.isSelected()) {
			try {
				msr.setDeviceEnabled(true);
				enabled = true;
			} catch (JposException e) {
				deviceEnableCheckBox.setSelected(false);
				enabled = false;
				processJposException(e);
			}
		} else {
			try {
				msr.setDeviceEnabled(false);
				enabled = false;
			} catch (JposException e) {
				deviceEnableCheckBox.setSelected(true);
				enabled = true;
				processJposException(e);
			}
		}
	}

	/**
	 * dataOccurred clears this checkbox after each data event. To receive the next swipe, the user
	 * must tick it again, which sends DataEventEnabled true once more.
	 */
	void dataEventEnabled() {
		if (dataEventEnabledCheckBox.isSelected()) {
			try {
				msr.setDataEventEnabled(true);
			} catch (JposException e) {
				dataEventEnabledCheckBox.setSelected(false);
				processJposException(e);
			}
		} else {
			try {
				msr.setDataEventEnabled(false);
			} catch (JposException e) {
				dataEventEnabledCheckBox.setSelected(false);
				processJposException(e);
			}
		}
	}

	/**
	 * Runs the internal-level health check and reports the text the device stores for it.
	 */
	void checkHealth() {
		String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		String timeStampLine = "Time stamp: [ " + timeStamp + " ] ";
		int level = JPOS_CH_INTERNAL;

		try {
			msr.checkHealth(level);
			// The three lines are pushed in reverse order: blank, result, then timestamp. The list
			// therefore reads timestamp, result, blank from the top.
			listModel.add(0, " ");
			listModel.add(0, "CheckHealth = " + msr.getCheckHealthText());
			listModel.add(0, timeStampLine);
		} catch (JposException e) {
			processJposException(e);
		}
	}

	void clearInput() {
		try {
			msr.clearInput();
		} catch (JposException e) {
			processJposException(e);
		}
	}

	void clearInputProperties() {
		try {
			msr.clearInputProperties();
		} catch (JposException e) {
			processJposException(e);
		}
	}

	// Lists all device properties; entries are inserted at the top, so they appear in reverse order
	void properties()
	{
		// The timestamp is taken at the start, but its header line is added last so that it lands
		// above every property line of this report.
		String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		String timeStampLine = "Time stamp: [ " + timeStamp + " ] ";

		// The blank line and the separator are pushed first, so they end up at the bottom of the
		// report and divide it from older output below.
		listModel.add(0, " ");
		listModel.add(0, "__________________________________________________________________ ");

		try {
			// Peripheral Features Properties
			String retValueWriteCardType = msr.getWriteCardType();
			listModel.add(0, "WriteCardType = " + retValueWriteCardType);

			if (msr.getTransmitSentinels()) {
				listModel.add(0, "TransmitSentinels = True");
			} else {
				listModel.add(0, "TransmitSentinels = False");
			}

			String retValueTracksToWriteName = MSRTracksString(msr.getTracksToWrite());
			listModel.add(0, "TracksToWrite = " + retValueTracksToWriteName);

			String retValueTracksToReadName = MSRTracksString(msr.getTracksToRead());

			listModel.add(0, "TracksToRead = " + retValueTracksToReadName);

			int rVTrack4EncryptedDataLength = msr.getTrack4EncryptedDataLength();
			listModel.add(0, "Track4EncryptedDataLength = " + Integer.toString(rVTrack4EncryptedDataLength));

			byte[] rBVTrack4EncryptedData = msr.getTrack4EncryptedData();
			// new String(byte[]) decodes with the platform default charset, so binary or encrypted
			// bytes appear as whatever characters that charset maps them to.
			String retValueTrack4EncryptedData = new String(rBVTrack4EncryptedData);
			if (retValueTrack4EncryptedData.length() == 0) {
				retValueTrack4EncryptedData = "";
			}
			listModel.add(0, "Track4EncryptedData = " + retValueTrack4EncryptedData);

			byte[] rBVTrack4Data = msr.getTrack4Data();
			String retValueTrack4Data = new String(rBVTrack4Data);
			if (retValueTrack4Data.length() == 0) {
				retValueTrack4Data = "";
			}
			listModel.add(0, "Track4Data = " + retValueTrack4Data);

			int rVTrack3EncryptedDataLength = msr.getTrack3EncryptedDataLength();
			listModel.add(0, "Track3EncryptedDataLength = " + Integer.toString(rVTrack3EncryptedDataLength));

			byte[] rBVTrack3EncryptedData = msr.getTrack3EncryptedData();
			String retValueTrack3EncryptedData = new String(rBVTrack3EncryptedData);
			if (retValueTrack3EncryptedData.length() == 0) {
				retValueTrack3EncryptedData = "";
			}
			listModel.add(0, "Track3EncryptedData = " + retValueTrack3EncryptedData);

			byte[] rBVTrack3Data = msr.getTrack3Data();
			String retValueTrack3Data = new String(rBVTrack3Data);
			if (retValueTrack3Data.length() == 0) {
				retValueTrack3Data = "";
			}
			listModel.add(0, "Track3Data = " + retValueTrack3Data);

			int rVTrack2EncryptedDataLength = msr.getTrack2EncryptedDataLength();
			listModel.add(0, "Track2EncryptedDataLength = " + Integer.toString(rVTrack2EncryptedDataLength));

			byte[] rBVTrack2EncryptedData = msr.getTrack2EncryptedData();
			String retValueTrack2EncryptedData = new String(rBVTrack2EncryptedData);
			if (retValueTrack2EncryptedData.length() == 0) {
				retValueTrack2EncryptedData = "";
			}
			listModel.add(0, "Track2EncryptedData = " + retValueTrack2EncryptedData);

			byte[] rBVTrack2DiscretionaryData = msr.getTrack2DiscretionaryData();
			String retValueTrack2DiscretionaryData = new String(rBVTrack2DiscretionaryData);
			if (retValueTrack2DiscretionaryData.length() == 0) {
				retValueTrack2DiscretionaryData = "";
			}
			listModel.add(0, "Track2DiscretionaryData = " + retValueTrack2DiscretionaryData);

			byte[] rBVTrack2Data = msr.getTrack2Data();
			String retValueTrack2Data = new String(rBVTrack2Data);
			if (retValueTrack2Data.length() == 0) {
				retValueTrack2Data = "";
			}
			listModel.add(0, "Track2Data = " + retValueTrack2Data);

			int rVTrack1EncryptedDataLength = msr.getTrack1EncryptedDataLength();
			listModel.add(0, "Track1EncryptedDataLength = " + Integer.toString(rVTrack1EncryptedDataLength));

			byte[] rBVTrack1EncryptedData = msr.getTrack1EncryptedData();
			String retValueTrack1EncryptedData = new String(rBVTrack1EncryptedData);
			if (retValueTrack1EncryptedData.length() == 0) {
				retValueTrack1EncryptedData = "";
			}
			listModel.add(0, "Track1EncryptedData = " + retValueTrack1EncryptedData);

			byte[] rBVTrack1DiscretionaryData = msr.getTrack1DiscretionaryData();
			String retValueTrack1DiscretionaryData = new String(rBVTrack1DiscretionaryData);
			if (retValueTrack1DiscretionaryData.length() == 0) {
				retValueTrack1DiscretionaryData = "";
			}
			listModel.add(0, "Track1DiscretionaryData = " + retValueTrack1DiscretionaryData);

			byte[] rBVTrack1Data = msr.getTrack1Data();
			String retValueTrack1Data = new String(rBVTrack1Data);
			if (retValueTrack1Data.length() == 0) {
				retValueTrack1Data = "";
			}
			listModel.add(0, "Track1Data = " + retValueTrack1Data);

			String retValueExpirationDate = msr.getExpirationDate();
			listModel.add(0, "ExpirationDate = " + retValueExpirationDate);

			String retValueAccountNumber = msr.getAccountNumber();
			listModel.add(0, "AccountNumber = " + retValueAccountNumber);

			String retValueSuffix = msr.getSuffix();
			listModel.add(0, "Suffix = " + retValueSuffix);

			String retValueSurname = msr.getSurname();
			listModel.add(0, "Surname = " + retValueSurname);

			String retValueMiddleInitial = msr.getMiddleInitial();
			listModel.add(0, "MiddleInitial = " + retValueMiddleInitial);

			String retValueFirstName = msr.getFirstName();
			listModel.add(0, "FirstName = " + retValueFirstName);

			String retValueTitle = msr.getTitle();
			listModel.add(0, "Title = " + retValueTitle);

			String retValueServiceCode = msr.getServiceCode();
			listModel.add(0, "ServiceCode = " + retValueServiceCode);


			// The parsed fields just above come from the last decoded swipe and are shown
			// regardless of whether parsing is on now.
			if (msr.getParseDecodeData()) {
				listModel.add(0, "ParseDecodeData = True");
			} else {
				listModel.add(0, "ParseDecodeData = False");
			}

			// Only the two named values produce a line. Any other value returned here adds nothing
			// to the report.
			int rVErrorReportingType = msr.getErrorReportingType();
			switch (rVErrorReportingType) {
			case MSR_ERT_CARD:
				listModel.add(0, "ErrorReportingType = MSR_ERT_CARD");
				break;
			case MSR_ERT_TRACK:
				listModel.add(0, "ErrorReportingType = MSR_ERT_TRACK");
				break;
			}

			// Common Properties
			int rVEncodingMaxLength = msr.getEncodingMaxLength();
			listModel.add(0, "EncodingMaxLength = " + Integer.toString(rVEncodingMaxLength));

			int rVDeviceAuthenticationProtocol = msr.getDeviceAuthenticationProtocol();
			switch (rVDeviceAuthenticationProtocol) {
			case MSR_AP_NONE:
				listModel.add(0, "DeviceAuthenticationProtocol = MSR_AP_NONE");
				break;
			case MSR_AP_CHALLENGERESPONSE:
				listModel.add(0, "DeviceAuthenticationProtocol = MSR_AP_CHALLENGERESPONSE");
				break;
			}

			if (msr.getDeviceAuthenticated()) {
				listModel.add(0, "DeviceAuthenticated = True");
			} else {
				listModel.add(0, "DeviceAuthenticated = False");
			}

			if (msr.getDecodeData()) {
				listModel.add(0, "DecodeData = True");
			} else {
				listModel.add(0, "DecodeData = False");
			}

			// Unlike the other switches, this one has a default, so an unexpected value still
			// yields a line, reading "Other".
			int rVDataEncryptionAlgorithm = msr.getDataEncryptionAlgorithm();
			switch (rVDataEncryptionAlgorithm) {
			case MSR_DE_NONE:
				listModel.add(0, "DataEncryptionAlgorithm = MSR_DE_NONE");
				break;
			case MSR_DE_3DEA_DUKPT:
				listModel.add(0, "DataEncryptionAlgorithm = MSR_DE_3DEA_DUKPT");
				break;
			case JPOS_E_ILLEGAL:
				listModel.add(0, "DataEncryptionAlgorithm = OPOS_E_ILLEGAL");
				break;
			default:
				listModel.add(0, "DataEncryptionAlgorithm = Other");
				break;
			}

			String retValueCardTypeList = msr.getCardTypeList();
			listModel.add(0, "CardTypeList = " + retValueCardTypeList);

			String retValueCardType = msr.getCardType();
			listModel.add(0, "CardType = " + retValueCardType);

			String retValueCardPropertyList = msr.getCardPropertyList();
			listModel.add(0, "CardPropertyList = " + retValueCardPropertyList);

			int rVCardAuthenticationDataLength = msr.getCardAuthenticationDataLength();
			listModel.add(0, "CardAuthenticationDataLength = " + Integer.toString(rVCardAuthenticationDataLength));

			byte[] rBVCardAuthenticationData = msr.getCardAuthenticationData();
			String retValueCardAuthenticationData = new String(rBVCardAuthenticationData);
			if (retValueCardAuthenticationData.length() == 0) {
				retValueCardAuthenticationData = "";
			}
			listModel.add(0, "CardAuthenticationData = " + retValueCardAuthenticationData);
			
			byte[] rBVAdditionalSecurityInformation = msr.getAdditionalSecurityInformation();
			String retValueAdditionalSecurityInformation = new String(rBVAdditionalSecurityInformation);
			if (retValueAdditionalSecurityInformation.length() == 0) {
				retValueAdditionalSecurityInformation = "";
			}
			listModel.add(0, "AdditionalSecurityInformation = " + retValueAdditionalSecurityInformation);

			// Capabilities Properties
			String retValueCapWritableTracksName = MSRTracksString(msr.getCapWritableTracks());

			listModel.add(0, "CapWritableTracks = " + retValueCapWritableTracksName);

			if (msr.getCapTransmitSentinels()) {
				listModel.add(0, "CapTransmitSentinels = True");
			} else {
				listModel.add(0, "CapTransmitSentinels = False");
			}

			if (msr.getCapTrackDataMasking()) {
				listModel.add(0, "CapTrackDataMasking = True");
			} else {
				listModel.add(0, "CapTrackDataMasking = False");
			}

			if (msr.getCapJISTwo()) {
				listModel.add(0, "CapJISTwo = True");
			} else {
				listModel.add(0, "CapJISTwo = False");
			}

			if (msr.getCapJISOne()) {
				listModel.add(0, "CapJISOne = True");
			} else {
				listModel.add(0, "CapJISOne = False");
			}

			if (msr.getCapISO()) {
				listModel.add(0, "CapISO = True");
			} else {
				listModel.add(0, "CapISO = False");
			}

			// A capability value outside these three cases adds no line.
			int rVCapDeviceAuthentication = msr.getCapDeviceAuthentication();
			switch (rVCapDeviceAuthentication) {
			case MSR_DA_NOT_SUPPORTED:
				listModel.add(0, "CapDeviceAuthentication = MSR_DA_NOT_SUPPORTED");
				break;
			case MSR_DA_OPTIONAL:
				listModel.add(0, "CapDeviceAuthentication = MSR_DA_OPTIONAL");
				break;
			case MSR_DA_REQUIRED:
				listModel.add(0, "CapDeviceAuthentication = MSR_DA_REQUIRED");
				break;
			}

			int rVCapDataEncryption = msr.getCapDataEncryption();
			switch (rVCapDataEncryption) {
			case MSR_DE_NONE:
				listModel.add(0, "CapDataEncryption = MSR_DE_NONE");
				break;
			case MSR_DE_3DEA_DUKPT:
				listModel.add(0, "CapDataEncryption = MSR_DE_3DEA_DUKPT");
				break;
			}

			String retValueCapCardAuthentication = msr.getCapCardAuthentication();
			listModel.add(0, "CapCardAuthentication = " + retValueCapCardAuthentication);

			// State Properties
			String retValuePhysicalDeviceName = msr.getPhysicalDeviceName();
			listModel.add(0, "PhysicalDeviceName = " + retValuePhysicalDeviceName);

			String retValuePhysicalDeviceDescription = msr.getPhysicalDeviceDescription();
			listModel.add(0, "PhysicalDeviceDescription = " + retValuePhysicalDeviceDescription);

			int rVDeviceServiceVersion = msr.getDeviceServiceVersion();
			listModel.add(0, "DeviceServiceVersion = " + Integer.toString(rVDeviceServiceVersion));

			String retValueDeviceServiceDescription = msr.getDeviceServiceDescription();
			listModel.add(0, "DeviceServiceDescription = " + retValueDeviceServiceDescription);

			int rVDeviceControlVersion = msr.getDeviceControlVersion();
			listModel.add(0, "DeviceControlVersion = " + Integer.toString(rVDeviceControlVersion));

			String retValueDeviceControlDescription = msr.getDeviceControlDescription();
			listModel.add(0, "DeviceControlDescription = " + retValueDeviceControlDescription);

			// Any state value outside these four adds no line.
			int rVState = msr.getState();
			switch (rVState) {
			case JPOS_S_CLOSED:
				listModel.add(0, "State = JPOS_S_CLOSED");
				break;
			case JPOS_S_IDLE:
				listModel.add(0, "State = JPOS_S_IDLE");
				break;
			case JPOS_S_BUSY:
				listModel.add(0, "State = JPOS_S_BUSY");
				break;
			case JPOS_S_ERROR:
				listModel.add(0, "State = JPOS_S_ERROR");
				break;
			}

			int rVCapPowerReporting = msr.getCapPowerReporting();
			// PowerState is read only when the device reports power at all. Without power
			// reporting, the report shows JPOS_PS_UNKNOWN without asking the device.
			if (rVCapPowerReporting != JPOS_PR_NONE) {
				int rVPowerState = msr.getPowerState();
				switch (rVPowerState) {
				case JPOS_PS_UNKNOWN:
					listModel.add(0, "PowerState = JPOS_PS_UNKNOWN");
					break;
				case JPOS_PS_ONLINE:
					listModel.add(0, "PowerState = JPOS_PS_ONLINE");
					break;
				case JPOS_PS_OFF:
					listModel.add(0, "PowerState = JPOS_PS_OFF");
					break;
				case JPOS_PS_OFFLINE:
					listModel.add(0, "PowerState = JPOS_PS_OFFLINE");
					break;
				case JPOS_PS_OFF_OFFLINE:
					listModel.add(0, "PowerState = JPOS_PS_OFF_OFFLINE");
					break;
				}
			} else {
				listModel.add(0, "PowerState = JPOS_PS_UNKNOWN");
			}

			// PowerNotify follows the same rule: it is read only when power reporting exists, and
			// JPOS_PN_DISABLED is shown otherwise.
			if (rVCapPowerReporting != JPOS_PR_NONE) {
				int rVPowerNotify = msr.getPowerNotify();
				switch (rVPowerNotify) {
				case JPOS_PN_DISABLED:
					listModel.add(0, "PowerNotify = JPOS_PN_DISABLED");
					break;
				case JPOS_PN_ENABLED:
					listModel.add(0, "PowerNotify = JPOS_PN_ENABLED");
					break;
				}
			} else {
				listModel.add(0, "PowerNotify = JPOS_PN_DISABLED");
			}

			if (msr.getFreezeEvents()) {
				listModel.add(0, "FreezeEvents = True");
			} else {
				listModel.add(0, "FreezeEvents = False");
			}

			// Besides reporting, this resynchronizes the DeviceEnabled checkbox and the enabled
			// flag with the device. It is the one place where the frame reads the real state back
			// into its own controls.
			if (msr.getDeviceEnabled()) {
				enabled = true;
				deviceEnableCheckBox.setSelected(true);
				listModel.add(0, "DeviceEnabled = True");
			} else {
				enabled = false;
				deviceEnableCheckBox.setSelected(false);
				listModel.add(0, "DeviceEnabled = False");
			}

			if (msr.getDataEventEnabled()) {
				listModel.add(0, "DataEventEnabled = True");
			} else {
				listModel.add(0, "DataEventEnabled = False");
			}

			int rVDataCount = msr.getDataCount();
			listModel.add(0, "DataCount = " + Integer.toString(rVDataCount));

			if (msr.getAutoDisable()) {
				listModel.add(0, "AutoDisable = True");
			} else {
				listModel.add(0, "AutoDisable = False");
			}

			if (msr.getClaimed()) {
				listModel.add(0, "Claimed = True");
			} else {
				listModel.add(0, "Claimed = False");
			}

			// The health check runs only when this frame believes the device is enabled. Otherwise
			// the CheckHealthText shown is whatever text the device kept from an earlier check.
			if (enabled) {
				msr.checkHealth(JPOS_CH_INTERNAL);
			}
			String retValueCheckHealthText = msr.getCheckHealthText();
			listModel.add(0, "CheckHealthText = " + retValueCheckHealthText);


			if (msr.getCapUpdateStatistics()) {
				listModel.add(0, "CapUpdateStatistics = True");
			} else {
				listModel.add(0, "CapUpdateStatistics = False");
			}

			if (msr.getCapUpdateFirmware()) {
				listModel.add(0, "CapUpdateFirmware = True");
			} else {
				listModel.add(0, "CapUpdateFirmware = False");
			}

			if (msr.getCapCompareFirmwareVersion()) {
				listModel.add(0, "CapCompareFirmwareVersion = True");
			} else {
				listModel.add(0, "CapCompareFirmwareVersion = False");
			}

			if (msr.getCapStatisticsReporting()) {
				listModel.add(0, "CapStatisticsReporting = True");
			} else {
				listModel.add(0, "CapStatisticsReporting = False");
			}

			// This reuses the CapPowerReporting value read for the PowerState decision instead of
			// querying the device a second time.
			switch (rVCapPowerReporting) {
			case JPOS_PR_NONE:
				listModel.add(0, "CapPowerReporting = JPOS_PR_NONE");
				break;
			case JPOS_PR_STANDARD:
				listModel.add(0, "CapPowerReporting = JPOS_PR_STANDARD");
				break;
			case JPOS_PR_ADVANCED:
				listModel.add(0, "CapPowerReporting = JPOS_PR_ADVANCED");
				break;
			}

		} catch (JposException e) {
			processJposException(e);
		}

		listModel.add(0, " ");
		listModel.add(0, "JavaPOS Properties - " + timeStampLine);
	}

	/**
	 * Sends the new DecodeData value to the device. If enabling fails, the checkbox is cleared
	 * again so it does not claim decoding is on.
	 */
	void decodeData() {
		if (decodeDataCheckBox.isSelected()) {
			try {
				msr.setDecodeData(true);
			} catch (JposException e) {
				decodeDataCheckBox.setSelected(false);
				processJposException(e);
			}
		} else {
			try {
				msr.setDecodeData(false);
			} catch (JposException e) {
				decodeDataCheckBox.setSelected(false);
				processJposException(e);
			}
		}
	}

	/**
	 * Turning parsing on also ticks the DecodeData checkbox, keeping it in step with parsing being
	 * on. Turning parsing off leaves DecodeData as it is.
	 */
	void parseDecodeData() {
		if (parseDecodeDataCheckBox.isSelected()) {
			try {
				msr.setParseDecodeData(true);
				decodeDataCheckBox.setSelected(true);
			} catch (JposException e) {
				parseDecodeDataCheckBox.setSelected(false);
				processJposException(e);
			}
		} else {
			try {
				msr.setParseDecodeData(false);
			} catch (JposException e) {
				parseDecodeDataCheckBox.setSelected(false);
				processJposException(e);
			}
		}
	}

	/**
	 * Sends TransmitSentinels to the device on each toggle. A failed attempt to turn it on clears
	 * the checkbox again.
	 */
	void transmitSentinels() {
		if (transmitSentinelsCheckBox.isSelected()) {
			try {
				msr.setTransmitSentinels(true);
			} catch (JposException e) {
				transmitSentinelsCheckBox.setSelected(false);
				processJposException(e);
			}
		} else {
			try {
				msr.setTransmitSentinels(false);
			} catch (JposException e) {
				transmitSentinelsCheckBox.setSelected(false);
				processJposException(e);
			}
		}
	}

	/**
	 * Maps the chosen label to its track constant through a chain of == tests on interned
	 * literals. Only one test can match. For example, "TR_2_4" selects MSR_TR_2_4, and a string
	 * matching none of them leaves the MSR_TR_1_2_3 default.
	 */
	void ProcessTracksToRead() {
		try {
			int value = MSR_TR_1_2_3;
			if (tracksToRead == "TR_1") {
				value = MSR_TR_1;
			}
			if (tracksToRead == "TR_2") {
				value = MSR_TR_2;
			}
			if (tracksToRead == "TR_3") {
				value = MSR_TR_3;
			}
			if (tracksToRead == "TR_4") {
				value = MSR_TR_4;
			}
			if (tracksToRead == "TR_1_2") {
				value = MSR_TR_1_2;
			}
			if (tracksToRead == "TR_1_3") {
				value = MSR_TR_1_3;
			}
			if (tracksToRead == "TR_1_4") {
				value = MSR_TR_1_4;
			}
			if (tracksToRead == "TR_2_3") {
				value = MSR_TR_2_3;
			}
			if (tracksToRead == "TR_2_4") {
				value = MSR_TR_2_4;
			}
			if (tracksToRead == "TR_3_4") {
				value = MSR_TR_3_4;
			}
			if (tracksToRead == "TR_1_2_3") {
				value = MSR_TR_1_2_3;
			}
			if (tracksToRead == "TR_1_2_4") {
				value = MSR_TR_1_2_4;
			}
			if (tracksToRead == "TR_1_3_4") {
				value = MSR_TR_1_3_4;
			}
			if (tracksToRead == "TR_2_3_4") {
				value = MSR_TR_2_3_4;
			}
			if (tracksToRead == "TR_1_2_3_4") {
				value = MSR_TR_1_2_3_4;
			}

			// The property is sent even when the value did not change, so picking the current
			// entry again still reaches the device.
			msr.setTracksToRead(value);
		} catch (JposException e) {
			processJposException(e);
		}
	}

	/**
	 * Maps the encryption label to a constant, starting from MSR_DE_3DEA_DUKPT. "NONE" selects
	 * MSR_DE_NONE. The other combo item, "3DEA_DUKPT", matches neither test, so it keeps the
	 * starting value.
	 */
	void ProcessDataEncryptionAlgorithm() {
		try {
			int value = MSR_DE_3DEA_DUKPT;
			if (dataEncryptionAlgorithm == "NONE") {
				value = MSR_DE_NONE;
			}
			if (dataEncryptionAlgorithm == "DUKPT") {
				value = MSR_DE_3DEA_DUKPT;
			}
			msr.setDataEncryptionAlgorithm(value);
		} catch (JposException e) {
			processJposException(e);
		}
	}

	/**
	 * Asks the device for one named card property and logs the answer with a timestamp. This runs
	 * each time the user picks an entry in the property combo box.
	 */
	void ProcessRetrieveCardProperty() {
		// The one-element array acts as an out parameter: retrieveCardProperty writes its answer
		// into slot 0. If the slot is left null, the log line shows the text "null".
		String[] dataBuffer = new String[1];
		dataBuffer[0] = null;
		String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		String timeStampLine = "Time stamp: [ " + timeStamp + " ] ";

		try {
			// Each test maps a combo label to the same property name, and AccountNumber is used
			// when nothing matches.
			String property = "AccountNumber";
			if (retrieveCardProperty == "AccountNumber") {
				property = "AccountNumber";
			}
			if (retrieveCardProperty == "ExpirationDate") {
				property = "ExpirationDate";
			}
			if (retrieveCardProperty == "FirstName") {
				property = "FirstName";
			}
			if (retrieveCardProperty == "MiddleInitial") {
				property = "MiddleInitial";
			}
			if (retrieveCardProperty == "ServiceCode") {
				property = "ServiceCode";
			}
			if (retrieveCardProperty == "Suffix") {
				property = "Suffix";
			}
			if (retrieveCardProperty == "Surname") {
				property = "Surname";
			}
			if (retrieveCardProperty == "Title") {
				property = "Title";
			}

			msr.retrieveCardProperty(property, dataBuffer);
			// The lines are pushed in reverse so that the timestamp ends up above the result.
			listModel.add(0, " ");
			listModel.add(0, "RetrieveCardProperty: " + property + " = " + dataBuffer[0]);
			listModel.add(0, timeStampLine);
		} catch (JposException e) {
			processJposException(e);
		}
	}

	void ProcessErrorReportingType() {
		try {
			int value = MSR_ERT_CARD;
			if (errorReportingType == "CARD") {
				value = MSR_ERT_CARD;
			}
			if (errorReportingType == "TRACK") {
				value = MSR_ERT_TRACK;
			}
			msr.setErrorReportingType(value);
		} catch (JposException e) {
			processJposException(e);
		}
	}

	void directIO() // Sends a test command string to the device through DirectIO
	{
		// The DirectIO payload is one int per character code, placed from index 0 and followed by
		// zeros. "Test Command" fills indexes 0 to 11, for example data[0] = 'T' = 84, and the
		// remaining 244 entries stay 0.
		int[] data = new int[256];
		Object object = null;

		int i = 0;
		for (i = 0; i < 256; i++) {
			data[i] = 0;
		}

		int command = 0;
		String cmd = "Test Command";

		for (i = 0; i < cmd.length(); i++) {
			data[i] = cmd.charAt(i);
		}

		try {
			// Sends command number 0 with the int array and a null object. Any reply comes back
			// through directIOOccurred, not as a return value here.
			msr.directIO(command, data, object);
		} catch (JposException e) {
			processJposException(e);
		}
	}

	/**
	 * Fetches the device statistics as a single string, shows it in a dialog, then writes the same
	 * string to a file.
	 */
	void retrieveStatistics() {
		// Only slot 0 is read after the call. It is preset to an empty string so the dialog and
		// the file get text even if the call leaves the slot unchanged.
		String[] statistics = new String[1024];
		statistics[0] = "";
		
		try {
			msr.retrieveStatistics(statistics);
			// The dialog is built and shown before the file is written, so its contents do not
			// depend on the file write succeeding.
			XmlDialog dialog = new XmlDialog(statistics[0]);
			dialog.setTitle("JavaPOS MSR Statistics");
			dialog.pack();
			dialog.setVisible(true);
			dialog.setModal(true);
			
	        try {
	            // The relative name resolves against the process's working directory, and each run
	            // replaces the file's previous contents. Write errors are reported in their own
	            // dialog, separate from device errors.
	            FileWriter fWriter = new FileWriter("Sample.xml");
	            try {
	                fWriter.write(statistics[0]);
	            } finally {
	                // Closing in finally releases the file handle even when write throws. The
	                // outer catch then reports the failure.
	                fWriter.close();
	            }
	        } catch (Exception err) {
				JOptionPane.showMessageDialog(this, "File IO Error: JavaException message = " + err.getMessage(), "JavaException Occurred", JOptionPane.ERROR_MESSAGE);
	        }
		} catch (JposException e) {
			processJposException(e);
		}	
	}

	/**
	 * Sends AutoDisable to the device. When it is ticked, dataOccurred also clears the
	 * DeviceEnabled checkbox after each data event.
	 */
	void autoDisable() {
		if (autoDisableCheckBox.isSelected()) {
			try {
				msr.setAutoDisable(true);
			} catch (JposException e) {
				autoDisableCheckBox.setSelected(false);
				processJposException(e);
			}
		} else {
			try {
				msr.setAutoDisable(false);
			} catch (JposException e) {
				autoDisableCheckBox.setSelected(false);
				processJposException(e);
			}
		}
	}

	/**
	 * Sends FreezeEvents to the device on each toggle. A failed attempt to freeze clears the
	 * checkbox again.
	 */
	void freezeEvents() {
		if (freezeEventsCheckBox.isSelected()) {
			try {
				msr.setFreezeEvents(true);
			} catch (JposException e) {
				freezeEventsCheckBox.setSelected(false);
				processJposException(e);
			}
		} else {
			try {
				msr.setFreezeEvents(false);
			} catch (JposException e) {
				freezeEventsCheckBox.setSelected(false);
				processJposException(e);
			}
		}
	}

	/**
	 * The checkbox and the enabled flag are cleared before release is called. Because of that
	 * order, they stay cleared even when release throws.
	 */
	void release() {
		try {
			deviceEnableCheckBox.setSelected(false);
			enabled = false;
			msr.release();
		} catch (JposException e) {
			processJposException(e);
		}
	}

	/**
	 * Resets every device-state checkbox, the enabled flag, both counters and the output list
	 * before closing the device. The next event after reopening is therefore numbered 1, and a
	 * failing close still leaves the window reset.
	 */
	void close() {
		try {
			deviceEnableCheckBox.setSelected(false);
			dataEventEnabledCheckBox.setSelected(false);
			freezeEventsCheckBox.setSelected(false);
			autoDisableCheckBox.setSelected(false);
			enabled = false;
			dataEventCounter = 0;
			errorEventCounter = 0;
			listModel.clear();
			msr.close();
		} catch (JposException e) {
			processJposException(e);
		}
	}

	/**
	 * Clears only the visible log. The event counters keep counting, so numbering continues from
	 * where it was.
	 */
	void clear() {
		listModel.clear();
	}
	/**
	 * Read-only style dialog that shows one block of text, here the statistics string, in a
	 * scrollable text area sized 16 columns by 18 rows.
	 */
	class XmlDialog extends JDialog {
		JScrollPane jScrollPane = new JScrollPane();
		JTextArea jTextArea = new JTextArea();
		GridBagLayout gridBagLayout1 = new GridBagLayout();

		/**
		 * If building the layout throws, the stack trace is printed and the dialog is still
		 * constructed, though possibly without its text.
		 */
		public XmlDialog(String xmlData) throws HeadlessException {
			try {
				jbInit();
				jTextArea.append(xmlData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The scroll pane fills the dialog in both directions through BOTH fill and weights of
		 * 1.0. The text area is placed as the scroll pane's viewport view.
		 */
		private void jbInit() throws Exception {
			getContentPane().setLayout(gridBagLayout1);
			jTextArea.setColumns(16);
			jTextArea.setRows(18);
			this.getContentPane().add(jScrollPane,
				new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(15, 17, 0, 15), 364, 213));
			jScrollPane.getViewport().add(jTextArea, null);
		}
	}

	/**
	 * Counts the event and hands only its status and its number to the Swing thread. The checkbox
	 * updates that follow happen on the thread that delivered the event.
	 */
	public void dataOccurred(DataEvent e) {
		int status = e.getStatus();
		dataEventCounter++;

		// Device events can arrive outside the Swing event thread, so the list update is queued
		// with invokeLater. Only the status and the event's count are handed to the runnable; the
		// event object itself is not kept.
		SwingUtilities.invokeLater(new updateDataEventList(status, dataEventCounter));

		// Clearing the checkbox keeps it in step with the device no longer delivering data events
		// after this one. When AutoDisable is ticked, the device-enabled display and flag are
		// cleared for the same reason.
		dataEventEnabledCheckBox.setSelected(false);
		if (autoDisableCheckBox.isSelected()) {
			deviceEnableCheckBox.setSelected(false);
			enabled = false;
		}
	}

	/**
	 * Formats one data event for the log. Track lengths come from the status captured when the
	 * event arrived. Track contents are read from the control when this runs.
	 */
	private class updateDataEventList implements Runnable {
		private updateDataEventList(int status, int counter) {
			this.status = status;
			this.counter = counter;
		}

		public void run() {
			// This timestamp marks when the report is displayed, which can be slightly later than
			// when the event arrived.
			timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
			fTimeStamp = "Time stamp: [ " + timeStamp + " ] ";
			// Worked example: a status of 0x00002827 gives data[0] = 0x27 = 39 as Track1Length,
			// data[1] = 0x28 = 40 as Track2Length, and 0 for tracks 3 and 4. Java bytes are
			// signed, so a length byte of 0x9C would print as -100.
			data = new byte[4];

			// Status holds the track lengths, one byte per track
			data[3] = (byte) ((status >> 24) & 0xFF);
			data[2] = (byte) ((status >> 16) & 0xFF);
			data[1] = (byte) ((status >> 8) & 0xFF);
			data[0] = (byte) ((status >> 0) & 0xFF);

			listModel.add(0, " ");

			// Track data is fetched from the control now, on the Swing thread, so it reflects the
			// control's current data at the time this runs.
			try {
				// Tracks are pushed from 4 down to 1 so that, read top-down, the report lists
				// track 1 first, each length line directly under its data line.
				listModel.add(0, "Track4Length = " + data[3]);
				track = msr.getTrack4Data();
				sdata = new String(track);
				if (sdata.length() == 0) {
					sdata = "";
				}
				listModel.add(0, "Track4Data = " + sdata);

				listModel.add(0, "Track3Length = " + data[2]);
				track = msr.getTrack3Data();
				sdata = new String(track);
				if (sdata.length() == 0) {
					sdata = "";
				}
				listModel.add(0, "Track3Data = " + sdata);

				listModel.add(0, "Track2Length = " + data[1]);
				track = msr.getTrack2Data();
				sdata = new String(track);
				if (sdata.length() == 0) {
					sdata = "";
				}
				listModel.add(0, "Track2Data = " + sdata);

				listModel.add(0, "Track1Length = " + data[0]);
				track = msr.getTrack1Data();
				sdata = new String(track);
				if (sdata.length() == 0) {
					sdata = "";
				}
				listModel.add(0, "Track1Data = " + sdata);
				// The header is pushed last so it sits above all the track lines it introduces.
				listModel.add(0, "DataEvent - (" + counter + ") " + fTimeStamp);

			} catch (JposException err) {
				// A failure to read any track shows an error dialog and skips the lines for the
				// remaining tracks and the header.
				processJposException(err);
			}
		}

		/**
		 * Working fields of the Runnable. Each run() overwrites them, so the initial array
		 * contents are never shown.
		 */
		String timeStamp;
		String fTimeStamp;
		String sdata = "";
		byte[] data = new byte[4];
		byte[] track = new byte[256];
		int status;
		int counter;
	}

	/**
	 * Unlike data events, the timestamp and event number are captured on the delivering thread, at
	 * arrival. Only the list update is deferred to the Swing thread.
	 */
	public void directIOOccurred(DirectIOEvent e) {
		String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		final String timeStampLine = "Time stamp: [ " + timeStamp + " ] ";

		final String eventNumber = Integer.toString(e.getEventNumber());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				listModel.add(0, " ");
				listModel.add(0, "EventNumber = " + eventNumber);
				listModel.add(0, "DirectIOEvent - " + timeStampLine);
			}
		});
	}

	/**
	 * Copies the four error values and the updated count out of the event before queuing. The
	 * Runnable never touches the event object.
	 */
	public void errorOccurred(ErrorEvent e) {
		int code = e.getErrorCode();
		int codeExtended = e.getErrorCodeExtended();
		int locus = e.getErrorLocus();
		int response = e.getErrorResponse();
		errorEventCounter++;

		// As with data events, the four codes and the event's count are copied into the runnable now
		// and displayed later on the Swing thread.
		SwingUtilities.invokeLater(new updateErrorEventList(code, codeExtended, locus, response, errorEventCounter));
	}

	/**
	 * Formats one error event for the log. Response, locus and result code are each shown by name,
	 * and only recognized values produce a line.
	 */
	private class updateErrorEventList implements Runnable {
		private updateErrorEventList(int code, int codeExtended, int locus, int response, int counter) {
			this.errorCode = code;
			this.errorCodeExtended = codeExtended;
			this.errorLocus = locus;
			this.errorResponse = response;
			this.counter = counter;
		}

		public void run() {
			timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
			fTimeStamp = "Time stamp: [ " + timeStamp + " ] ";
			data = new byte[4];

			// The extended code is split into bytes the same way as the data status, low byte
			// first. For example, 0x00030201 gives Track1Error 1, Track2Error 2 and Track3Error 3.
			// The top byte is extracted but not displayed.
			data[3] = (byte) ((errorCodeExtended >> 24) & 0xFF);
			data[2] = (byte) ((errorCodeExtended >> 16) & 0xFF);
			data[1] = (byte) ((errorCodeExtended >> 8) & 0xFF);
			data[0] = (byte) ((errorCodeExtended >> 0) & 0xFF);

			listModel.add(0, " ");

			switch (errorResponse) {
			case JPOS_ER_RETRY:
				listModel.add(0, "ErrorResponse = JPOS_ER_RETRY");
				break;
			case JPOS_ER_CLEAR:
				listModel.add(0, "ErrorResponse = JPOS_ER_CLEAR");
				break;
			case JPOS_ER_CONTINUEINPUT:
				listModel.add(0, "ErrorResponse = JPOS_ER_CONTINUEINPUT");
				break;
			}

			switch (errorLocus) {
			case JPOS_EL_OUTPUT:
				listModel.add(0, "ErrorLocus = JPOS_EL_OUTPUT");
				break;
			case JPOS_EL_INPUT:
				listModel.add(0, "ErrorLocus = JPOS_EL_INPUT");
				break;
			case JPOS_EL_INPUT_DATA:
				listModel.add(0, "ErrorLocus = JPOS_EL_INPUT_DATA");
				break;
			}

			// Only JPOS_E_EXTENDED and JPOS_E_FAILURE add result lines. Any other code leaves the
			// report with response, locus and header only.
			switch (errorCode) {
			case JPOS_E_EXTENDED:
				listModel.add(0, "Track3Error = " + data[2]);
				listModel.add(0, "Track2Error = " + data[1]);
				listModel.add(0, "Track1Error = " + data[0]);
				listModel.add(0, "ResultCodeExtended = " + errorCodeExtended);
				listModel.add(0, "ResultCode = JPOS_E_EXTENDED");
				break;
			case JPOS_E_FAILURE:
				// For JPOS_E_FAILURE the extended code is printed as a fixed 0, not as the value
				// carried by the event.
				listModel.add(0, "ResultCodeExtended = 0");
				listModel.add(0, "ResultCode = JPOS_E_FAILURE");
				break;
			}
			// The header goes on last so it tops this error report, numbered with the count
			// captured when the error arrived.
			listModel.add(0, "ErrorEvent - (" + counter + ") " + fTimeStamp);
		}

		String timeStamp;
		String fTimeStamp;
		byte[] data = new byte[4];
		int errorCode;
		int errorCodeExtended;
		int errorLocus;
		int errorResponse;
		int counter;
	}

	public void statusUpdateOccurred(StatusUpdateEvent e) {

	}

	/**
	 * Turns a track-set constant into its name for the property report. A value matching none of
	 * the sixteen cases returns an empty string, so the report line ends right after "= ".
	 */
	private String MSRTracksString(int mSRTracks) {
		String tracksString = "";

		switch (mSRTracks) {
		case MSR_TR_NONE:
			tracksString = "MSR_TR_NONE";
			break;
		case MSR_TR_1:
			tracksString = "MSR_TR_1";
			break;
		case MSR_TR_2:
			tracksString = "MSR_TR_2";
			break;
		case MSR_TR_1_2:
			tracksString = "MSR_TR_1_2";
			break;
		case MSR_TR_3:
			tracksString = "MSR_TR_3";
			break;
		case MSR_TR_1_3:
			tracksString = "MSR_TR_1_3";
			break;
		case MSR_TR_2_3:
			tracksString = "MSR_TR_2_3";
			break;
		case MSR_TR_1_2_3:
			tracksString = "MSR_TR_1_2_3";
			break;
		case MSR_TR_4:
			tracksString = "MSR_TR_4";
			break;
		case MSR_TR_1_4:
			tracksString = "MSR_TR_1_4";
			break;
		case MSR_TR_2_4:
			tracksString = "MSR_TR_2_4";
			break;
		case MSR_TR_1_2_4:
			tracksString = "MSR_TR_1_2_4";
			break;
		case MSR_TR_3_4:
			tracksString = "MSR_TR_3_4";
			break;
		case MSR_TR_1_3_4:
			tracksString = "MSR_TR_1_3_4";
			break;
		case MSR_TR_2_3_4:
			tracksString = "MSR_TR_2_3_4";
			break;
		case MSR_TR_1_2_3_4:
			tracksString = "MSR_TR_1_2_3_4";
			break;
		}

		return tracksString;
	}

	/**
	 * Shows the exception's message, code and extended code in a modal dialog. The calling
	 * handler, or the event Runnable, waits until the user dismisses it before continuing.
	 */
	private void processJposException(JposException err) {
		JOptionPane.showMessageDialog(this,
			"JposException message = " + err.getMessage() + " with errorCode = " + err.getErrorCode() + ", errorCodeExtended = "
				+ err.getErrorCodeExtended(),
			"JposException Occurred", JOptionPane.ERROR_MESSAGE);
	}
}
