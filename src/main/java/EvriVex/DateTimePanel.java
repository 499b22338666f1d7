/*
 * Shows and edits a remote controller's NTP, time-zone and daylight-saving settings inside an
 * expandable panel, and keeps them current by polling. Loads go through refresh or the polling
 * task to the IPMIDateTimeControl, and its results arrive as numbered status codes in
 * updateStatus, which fills the widgets through update. Saves check the server fields, build an
 * attribute object with snapshot and pass it to the same controller. The last loaded attributes
 * (attributeBackup), the time-zone catalogue in timeZoneItems and the single polling executor are
 * shared across all of these paths. setTabListener and setLayoutSettings must be called before any
 * status arrives, because the locking and message code uses their values without a null check.
 */
package EvriVex;

import EvriVex.blade.SWindow;

import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.IPMIOEMWebSettingCommand;
import com.velvera.redfish.text.NTPConfigurationHelper;
import com.velvera.redfish.text.NTPConfigurationHelper.NTPAttributes;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DateTimePanel extends ExpandableComponent implements DateTimeInterface {
    private JPanel bodyPanel = new JPanel();
	/**
	 * Receives the same wait or default cursor as this panel whenever the panel is locked or
	 * unlocked.
	 */
	private JPanel parantPanel = null;

	private JPanel ntpStatusRowPanel = new JPanel();
	private JPanel timeZoneRowPanel = new JPanel();
    private JPanel primaryServerRowPanel = new JPanel();
	private JPanel secondaryServerRowPanel = new JPanel();
	private JPanel tertiaryServerRowPanel = new JPanel();
	private JPanel currentDateTimeRowPanel = new JPanel();
	private JPanel dateTimeSavingStatusRowPanel = new JPanel();
	private JPanel autoRefreshRowPanel = new JPanel();

	private JLabel ntpStatusLabel = new JLabel();
	private JLabel timeZoneLabel =  new JLabel();
    private JLabel primaryServerLabel = new JLabel();
	private JLabel secondaryServerLabel = new JLabel();
	private JLabel tertiaryServerLabel = new JLabel();
	private JLabel currentDateTimeLabel = new JLabel();
	private JLabel dateTimeSavingStatusLabel = new JLabel();
	private JLabel autoRefreshStatusLabel = new JLabel();

	private ToggleSwitch ntpStatusToggleSwitch = new ToggleSwitch();
    private ToggleSwitch daylightSavingStatusToggleSwitch = new ToggleSwitch();
	private ToggleSwitch autoRefreshStatusToggleSwitch = new ToggleSwitch();

	/**
	 * Entries are added in the order of timeZoneItems.getItems(), so a combo index doubles as an
	 * index into that catalogue and into its auto-DST support list.
	 */
	private WideComboBox<WideComboBoxItem<String>> timeZoneWComboBox = new WideComboBox<>();
	private RoundTextField primaryServerTextField = new RoundTextField();
	private RoundTextField secondaryServerTextField = new RoundTextField();
	private RoundTextField tertiaryServerTextField = new RoundTextField();
	private RoundTextField currentDateTimeTextField = new RoundTextField();

	/**
	 * One status field per server row; isConfigurationValid treats a visible field as an
	 * outstanding input error, so these also act as the save gate.
	 */
	private ErrorStatusTextField primaryNTPStatusLabel = new ErrorStatusTextField();
	private ErrorStatusTextField secondaryNTPStatusLabel = new ErrorStatusTextField();
	private ErrorStatusTextField tertiaryNTPStatusLabel = new ErrorStatusTextField();

	/**
	 * Holds the time-zone names, the auto-DST support flags per zone and the index and DST state
	 * of the zone last loaded from the device.
	 */
	private NTPTimeZoneItems timeZoneItems = new NTPTimeZoneItems();
	/**
	 * Null until the first non-null update; while null, empty server fields count as invalid, the
	 * tertiary field stays disabled and snapshot reports OEM NTP as supported.
	 */
	private NTPAttributes attributeBackup = null;

	/**
	 * At most one live executor; null means no polling is scheduled, and startTimer relies on that
	 * to avoid a second schedule.
	 */
	private ScheduledExecutorService pollingExecutor;
	/**
	 * Owned by the application's main window and reused for every save progress message.
	 */
	private SWindow popupWindow;
	
	private ComboTabListener comboTabListener = null;
	private IPMIDateTimeControl controller = null;
	/**
	 * Target for the "Get/Set NTP settings" result texts written in updateStatus.
	 */
	private JLabel bottomMessage = null;

	/**
	 * The setup steps run in order: widgets are configured and filled, labelled, sized, placed
	 * into rows, and only then are listeners attached, so that filling the combo box here does not
	 * trigger the time-zone listener.
	 */
	public DateTimePanel(JPanel parant) {
		controller = new IPMIDateTimeControl(this);
		parantPanel = parant;

		setComponetsMisc();
		setComponentsText();
		setComponentsSize();
		setComponentsLayout();
		setComponentsListenser();
	}
	
	/**
	 * Must be called before the first status reaches updateStatus, since the success and failure
	 * branches write to this label directly.
	 */
	public void setLayoutSettings(JLabel label) {
		bottomMessage = label;
	}

	public void setIPMIConfig(IPMIInterfaceConfig config) {
		controller.setConfig(config);
	}
	
	/**
	 * Must be set before any lock, unlock or privilege status, because setComponetLocked and
	 * setWholePanelDisable call it without checking for null.
	 */
	public void setTabListener(ComboTabListener listener){
		comboTabListener = listener;
	}

	/**
	 * Does nothing while an executor exists, so when several statuses ask for a restart, the first
	 * call after a stop sets the delay. For example, startTimer(5000) runs the first reload after
	 * 5 s and each later one 15 s after the previous run finished; a slow reload therefore pushes
	 * the next one back.
	 */
	public void startTimer(long delay) {
		if (pollingExecutor == null) {
			pollingExecutor = Executors.newScheduledThreadPool(1);
			pollingExecutor.scheduleWithFixedDelay(new PollingTask(), delay, 15 * 1000, TimeUnit.MILLISECONDS);
		}
	}

	public void stopTimer() {
		if (pollingExecutor != null) {
			// shutdown lets a reload that is already running finish but schedules no further runs;
			// clearing the field is what allows startTimer to create a fresh executor.
			pollingExecutor.shutdown();
			pollingExecutor = null;
		}
	}
	
	//invoked by the polling timer and by refresh()
	private void reload() {
		// Only issues the request; the widgets change later, when the status-0 result is handled
		// in update.
		controller.getNTPSettings();
	}

	/**
	 * Polling is paused for a manual load so that a timer run does not overlap it; a successful
	 * load or the finishing status restarts it while auto refresh is on.
	 */
	public synchronized void refresh() {
		if (autoRefreshStatusToggleSwitch.isActivated()) {
			stopTimer();
		}

		reload();
	}

	/**
	 * The timer is stopped before validation so that a poll cannot overwrite the fields while the
	 * user is saving them.
	 */
	public synchronized void save() {
		if (autoRefreshStatusToggleSwitch.isActivated()) {
			stopTimer();
		}

		if (isConfigurationValid()) {
			// snapshot reads the current widget values, so any field the user edited is sent as
			// typed.
			controller.setNTPSettings(snapshot());
		} else if (autoRefreshStatusToggleSwitch.isActivated()) {
			// No status follows a refused save, so polling resumes here.
			startTimer(15 * 1000);
		}
	}

	/**
	 * Stops polling only when auto refresh is on, because no executor is scheduled otherwise.
	 */
	public synchronized void stop() {
		if (autoRefreshStatusToggleSwitch.isActivated()) {
			stopTimer();
		}
	}

	@Override
	public void setExpanded(boolean isExpanded) {
		super.setExpanded(isExpanded);
	}
	
	/**
	 * All widget changes are queued on the event thread, so status callbacks may come from any
	 * thread. Toolbar state 1 and then 2 is sent on lock and 0 on unlock.
	 */
	@Override
	protected void setComponetLocked(boolean locked) {
		SwingUtilities.invokeLater(() -> {
			if (locked) {
				comboTabListener.toolbarStatus(1);
				comboTabListener.toolbarStatus(2);
			} else {
				comboTabListener.toolbarStatus(0);
			}

			ntpStatusToggleSwitch.setEnabled(!locked);
			autoRefreshStatusToggleSwitch.setEnabled(!locked);
			// The server and time-zone options are re-enabled only if NTP is switched on, so
			// unlocking never enables fields for a disabled NTP.
			setOptionsEnable(!locked && ntpStatusToggleSwitch.isActivated());
			setCursor(new Cursor(locked ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
			parantPanel.setCursor(new Cursor(locked ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
		});
	}

	/**
	 * Used on insufficient privilege: every control, including the NTP and auto-refresh switches,
	 * is disabled and the cursor reset, while the toolbar is given the REFRESH entry through state
	 * 3.
	 */
	private void setWholePanelDisable() {
		comboTabListener.toolbarStatus(0);
		comboTabListener.toolbarStatus(3, EvriVex.REFRESH, 1);

		ntpStatusToggleSwitch.setEnabled(false);
		autoRefreshStatusToggleSwitch.setEnabled(false);
		setOptionsEnable(false);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		parantPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Fills the combo box from whatever timeZoneItems holds at construction; the catalogue from
	 * the device is appended later, in the first update.
	 */
	private void setComponetsMisc () {
		timeZoneItems.getItems().forEach(e -> timeZoneWComboBox.addItem(new WideComboBoxItem<String>(timeZoneItems.getDispalyFormat(e))));

		primaryNTPStatusLabel.setEditable(false);
		secondaryNTPStatusLabel.setEditable(false);
		tertiaryNTPStatusLabel.setEditable(false);
		primaryNTPStatusLabel.setHidColor(new Color(240, 240, 240));
		secondaryNTPStatusLabel.setHidColor(new Color(240, 240, 240));
		tertiaryNTPStatusLabel.setHidColor(new Color(240, 240, 240));

		// The server fields start in the valid look so that no error border shows before the first
		// load runs validation.
		primaryServerTextField.setValid(true);
		secondaryServerTextField.setValid(true);
		tertiaryServerTextField.setValid(true);
		// The date-time field is display-only; it is filled from the loaded attributes and never
		// read back by snapshot.
		currentDateTimeTextField.setEditable(false);
		currentDateTimeTextField.setEnabled(false);
		currentDateTimeTextField.setValid(true);

		popupWindow = new SWindow(EvriVex.getInstance());
	}
	
	/**
	 * The daylight-saving caption set here is replaced in update when the device reports auto-DST
	 * support.
	 */
	private void setComponentsText() {
		super.setHeaderText("Date and Time");

		ntpStatusLabel.setText("NTP Enable");
		timeZoneLabel.setText("Time Zone");
		primaryServerLabel.setText("Primary NTP Server");
		secondaryServerLabel.setText("Secondary NTP Server");
		tertiaryServerLabel.setText("Tertiary NTP Server");
		currentDateTimeLabel.setText("Date and Time");
		dateTimeSavingStatusLabel.setText("Daylight Savings Time");
		autoRefreshStatusLabel.setText("Auto Refresh");
		// Empty status text is the no-error state that setPrimaryNTPStatus and its siblings also
		// write for valid input.
		primaryNTPStatusLabel.setTextField("");
		secondaryNTPStatusLabel.setTextField("");
		tertiaryNTPStatusLabel.setTextField("");
	}

	/**
	 * Min, max and preferred sizes are set to the same value where a widget must not stretch under
	 * BoxLayout, which sizes children between their minimum and maximum.
	 */
	private void setComponentsSize () {
		ntpStatusToggleSwitch.setMinimumSize(new Dimension(57, 20));
		ntpStatusToggleSwitch.setMaximumSize(new Dimension(57, 20));
		ntpStatusToggleSwitch.setPreferredSize(new Dimension(57, 20));
		daylightSavingStatusToggleSwitch.setMinimumSize(new Dimension(57, 20));
		daylightSavingStatusToggleSwitch.setMaximumSize(new Dimension(57, 20));
		daylightSavingStatusToggleSwitch.setPreferredSize(new Dimension(57, 20));
		autoRefreshStatusToggleSwitch.setMinimumSize(new Dimension(57, 20));
		autoRefreshStatusToggleSwitch.setMaximumSize(new Dimension(57, 20));
		autoRefreshStatusToggleSwitch.setPreferredSize(new Dimension(57, 20));

		// Rows may grow to any width but no taller than 60 pixels, so extra vertical space falls
		// to the glue at the bottom of the body.
		int maxPanelW = Integer.MAX_VALUE;
        int maxPanelH = 60;
		ntpStatusRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
		timeZoneRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
		primaryServerRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
		secondaryServerRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
		tertiaryServerRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
		currentDateTimeRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
		dateTimeSavingStatusRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));
		autoRefreshRowPanel.setMaximumSize(new Dimension(maxPanelW, maxPanelH));

		// Fixing every caption at 200 by 30 pixels keeps the input column aligned across rows.
		int maxLabelW = 200;
        int maxLabelH = 30;
		ntpStatusLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
		timeZoneLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
		primaryServerLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
		secondaryServerLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
		tertiaryServerLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
		currentDateTimeLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
		dateTimeSavingStatusLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
		autoRefreshStatusLabel.setMinimumSize(new Dimension(maxLabelW, maxLabelH));
		ntpStatusLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
		timeZoneLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
		primaryServerLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
		secondaryServerLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
		tertiaryServerLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
		currentDateTimeLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
		dateTimeSavingStatusLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
		autoRefreshStatusLabel.setPreferredSize(new Dimension(maxLabelW, maxLabelH));
		ntpStatusLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
		timeZoneLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
		primaryServerLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
		secondaryServerLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
		tertiaryServerLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
		currentDateTimeLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
		dateTimeSavingStatusLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));
		autoRefreshStatusLabel.setMaximumSize(new Dimension(maxLabelW, maxLabelH));

		// Inputs are at least 150 pixels wide and take up any extra row width, but their height
		// stays at 20 pixels.
		int textFieldMinW = 150;
        int textFieldMinH = 20;
		timeZoneWComboBox.setMinimumSize(new Dimension(textFieldMinW, textFieldMinH));
		primaryServerTextField.setMinimumSize(new Dimension(textFieldMinW, textFieldMinH));
		secondaryServerTextField.setMinimumSize(new Dimension(textFieldMinW, textFieldMinH));
		tertiaryServerTextField.setMinimumSize(new Dimension(textFieldMinW, textFieldMinH));
		currentDateTimeTextField.setMinimumSize(new Dimension(textFieldMinW, textFieldMinH));
		timeZoneWComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, textFieldMinH));
		primaryServerTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, textFieldMinH));
		secondaryServerTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, textFieldMinH));
		tertiaryServerTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, textFieldMinH));
		currentDateTimeTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, textFieldMinH));

		// Error fields keep a fixed 260-pixel width, so a row keeps its layout whether or not a
		// message is shown.
		int errorLabelMinW = 260;
		primaryNTPStatusLabel.setMinimumSize(new Dimension(errorLabelMinW, textFieldMinH));
		primaryNTPStatusLabel.setMaximumSize(new Dimension(errorLabelMinW, textFieldMinH));
		primaryNTPStatusLabel.setPreferredSize(new Dimension(errorLabelMinW, textFieldMinH));

		secondaryNTPStatusLabel.setMinimumSize(new Dimension(errorLabelMinW, textFieldMinH));
		secondaryNTPStatusLabel.setMaximumSize(new Dimension(errorLabelMinW, textFieldMinH));
		secondaryNTPStatusLabel.setPreferredSize(new Dimension(errorLabelMinW, textFieldMinH));

		tertiaryNTPStatusLabel.setMinimumSize(new Dimension(errorLabelMinW, textFieldMinH));
		tertiaryNTPStatusLabel.setMaximumSize(new Dimension(errorLabelMinW, textFieldMinH));
		tertiaryNTPStatusLabel.setPreferredSize(new Dimension(errorLabelMinW, textFieldMinH));
	}

	/**
	 * The body stacks the eight rows vertically with 5-pixel gaps; each row lays out horizontally
	 * as strut, caption, strut, input, and for the server rows a 10-pixel strut and a status
	 * field, then a closing strut.
	 */
	private void setComponentsLayout () {
        int verticalStrut = 5;
		bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.Y_AXIS));
		bodyPanel.add(ntpStatusRowPanel);
		bodyPanel.add(Box.createVerticalStrut(verticalStrut));
		bodyPanel.add(timeZoneRowPanel);
        bodyPanel.add(Box.createVerticalStrut(verticalStrut));
		bodyPanel.add(primaryServerRowPanel);
		bodyPanel.add(Box.createVerticalStrut(verticalStrut));
		bodyPanel.add(secondaryServerRowPanel);
        bodyPanel.add(Box.createVerticalStrut(verticalStrut));
		bodyPanel.add(tertiaryServerRowPanel);
		bodyPanel.add(Box.createVerticalStrut(verticalStrut));
		bodyPanel.add(currentDateTimeRowPanel);
		bodyPanel.add(Box.createVerticalStrut(verticalStrut));
		bodyPanel.add(dateTimeSavingStatusRowPanel);
		bodyPanel.add(Box.createVerticalStrut(verticalStrut));
		bodyPanel.add(autoRefreshRowPanel);
		// Vertical glue takes up any leftover height so the rows stay at the top.
		bodyPanel.add(Box.createVerticalGlue());

		// Hands the filled body to the expandable base class together with the value 285.
		super.setBodyComponet(bodyPanel, 285);

		ntpStatusRowPanel.setLayout(new BoxLayout(ntpStatusRowPanel, BoxLayout.X_AXIS));
		timeZoneRowPanel.setLayout(new BoxLayout(timeZoneRowPanel, BoxLayout.X_AXIS));
		primaryServerRowPanel.setLayout(new BoxLayout(primaryServerRowPanel, BoxLayout.X_AXIS));
		secondaryServerRowPanel.setLayout(new BoxLayout(secondaryServerRowPanel, BoxLayout.X_AXIS));
		tertiaryServerRowPanel.setLayout(new BoxLayout(tertiaryServerRowPanel, BoxLayout.X_AXIS));
		currentDateTimeRowPanel.setLayout(new BoxLayout(currentDateTimeRowPanel, BoxLayout.X_AXIS));
		dateTimeSavingStatusRowPanel.setLayout(new BoxLayout(dateTimeSavingStatusRowPanel, BoxLayout.X_AXIS));
		autoRefreshRowPanel.setLayout(new BoxLayout(autoRefreshRowPanel, BoxLayout.X_AXIS));

		// Each row gets 40-pixel struts on the left, between caption and input and on the right.
		int leftPadding = 40;
        int midPadding = 40;
        int rightPadding = 40;
		int errorLabelPadding = 10;
		ntpStatusRowPanel.add(Box.createHorizontalStrut(leftPadding));
		ntpStatusRowPanel.add(ntpStatusLabel);
		ntpStatusRowPanel.add(Box.createHorizontalStrut(midPadding));
		ntpStatusRowPanel.add(ntpStatusToggleSwitch);
		ntpStatusRowPanel.add(Box.createHorizontalStrut(rightPadding));

		timeZoneRowPanel.add(Box.createHorizontalStrut(leftPadding));
		timeZoneRowPanel.add(timeZoneLabel);
		timeZoneRowPanel.add(Box.createHorizontalStrut(midPadding));
		timeZoneRowPanel.add(timeZoneWComboBox);
		// The time-zone row has no status field, so only the 10-pixel gap and the right padding
		// follow the combo box.
		timeZoneRowPanel.add(Box.createHorizontalStrut(errorLabelPadding));
		timeZoneRowPanel.add(Box.createHorizontalStrut(rightPadding));

		primaryServerRowPanel.add(Box.createHorizontalStrut(leftPadding));
		primaryServerRowPanel.add(primaryServerLabel);
		primaryServerRowPanel.add(Box.createHorizontalStrut(midPadding));
		primaryServerRowPanel.add(primaryServerTextField);
		primaryServerRowPanel.add(Box.createHorizontalStrut(errorLabelPadding));
		primaryServerRowPanel.add(primaryNTPStatusLabel);
		primaryServerRowPanel.add(Box.createHorizontalStrut(rightPadding));

		secondaryServerRowPanel.add(Box.createHorizontalStrut(leftPadding));
		secondaryServerRowPanel.add(secondaryServerLabel);
		secondaryServerRowPanel.add(Box.createHorizontalStrut(midPadding));
		secondaryServerRowPanel.add(secondaryServerTextField);
		secondaryServerRowPanel.add(Box.createHorizontalStrut(errorLabelPadding));
		secondaryServerRowPanel.add(secondaryNTPStatusLabel);
		secondaryServerRowPanel.add(Box.createHorizontalStrut(rightPadding));

		tertiaryServerRowPanel.add(Box.createHorizontalStrut(leftPadding));
		tertiaryServerRowPanel.add(tertiaryServerLabel);
		tertiaryServerRowPanel.add(Box.createHorizontalStrut(midPadding));
		tertiaryServerRowPanel.add(tertiaryServerTextField);
		tertiaryServerRowPanel.add(Box.createHorizontalStrut(errorLabelPadding));
		tertiaryServerRowPanel.add(tertiaryNTPStatusLabel);
		tertiaryServerRowPanel.add(Box.createHorizontalStrut(rightPadding));

		currentDateTimeRowPanel.add(Box.createHorizontalStrut(leftPadding));
		currentDateTimeRowPanel.add(currentDateTimeLabel);
		currentDateTimeRowPanel.add(Box.createHorizontalStrut(midPadding));
		currentDateTimeRowPanel.add(currentDateTimeTextField);
		currentDateTimeRowPanel.add(Box.createHorizontalStrut(rightPadding));

		dateTimeSavingStatusRowPanel.add(Box.createHorizontalStrut(leftPadding));
		dateTimeSavingStatusRowPanel.add(dateTimeSavingStatusLabel);
		dateTimeSavingStatusRowPanel.add(Box.createHorizontalStrut(midPadding));
		dateTimeSavingStatusRowPanel.add(daylightSavingStatusToggleSwitch);
		dateTimeSavingStatusRowPanel.add(Box.createHorizontalStrut(rightPadding));

		autoRefreshRowPanel.add(Box.createHorizontalStrut(leftPadding));
		autoRefreshRowPanel.add(autoRefreshStatusLabel);
		autoRefreshRowPanel.add(Box.createHorizontalStrut(midPadding));
		autoRefreshRowPanel.add(autoRefreshStatusToggleSwitch);
		autoRefreshRowPanel.add(Box.createHorizontalStrut(rightPadding));
	}

	/**
	 * Wires the two switches, the focus-loss validation of the three server fields and the
	 * time-zone change handling.
	 */
	private void setComponentsListenser () {
		// The lambda receives the switch's new activation state, so switching NTP off also
		// restores invalid server texts from attributeBackup through setOptionsEnable.
		ntpStatusToggleSwitch.addActionListenser(e -> setOptionsEnable(e));
		// Stopping first and then starting with no delay gives an immediate reload when auto
		// refresh is switched on, and ends polling when it is switched off.
		autoRefreshStatusToggleSwitch.addActionListenser(e -> {
			stopTimer();
			if (e) startTimer(0L);
		});

		// Validation runs only when focus leaves a server field, not on each keystroke; focus gain
		// does nothing.
		FocusListener textFieldFocusListener = new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				eventHandler(e);
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		};

		primaryServerTextField.addFocusListener(textFieldFocusListener);
		secondaryServerTextField.addFocusListener(textFieldFocusListener);
		tertiaryServerTextField.addFocusListener(textFieldFocusListener);

		// Runs only for the newly selected item, and only when the device supports auto DST;
		// otherwise changing the zone leaves the daylight-saving switch as it was.
		timeZoneWComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED && timeZoneItems.isAutoDstSupported()) {
				ArrayList<Boolean> supportedAutoList = timeZoneItems.getSupportList();
				@SuppressWarnings("unchecked")
				WideComboBoxItem<String> item = (WideComboBoxItem<String>) e.getItem();
				// The item's own index selects the support flag, which assumes the combo entries
				// follow the order of the support list.
				int selectedIndex = item.getIndex();

				daylightSavingStatusToggleSwitch.setEnabled(supportedAutoList.get(selectedIndex));

				// Reselecting the zone last loaded from the device brings back its loaded DST
				// state, while any other zone starts with DST off. For example, if zone 12 was
				// loaded with DST on, moving to 13 turns it off and moving back to 12 turns it on
				// again.
				if (selectedIndex == timeZoneItems.getCurrentTimezoneIndex()) {
					daylightSavingStatusToggleSwitch.setActivated(timeZoneItems.isCurrentItemAutoDstEnabled());
				} else {
					daylightSavingStatusToggleSwitch.setActivated(false);
				}
			}
		});
	}

	/**
	 * Forwards focus events from the three server fields; the source is cast to JTextField, so it
	 * is meant only for text-field listeners.
	 */
	private void eventHandler(ComponentEvent e) {
		verifyInputTextField((JTextField) e.getSource());
	}

	/**
	 * Accepts an IPv4 address, an IPv6 address (checked with the false flag) or a domain name.
	 */
	private boolean isValidNTPServer(String address) {
		// An empty entry is accepted only once attributes have been loaded and they report OEM NTP
		// as unsupported; before the first load, "" is invalid.
		if (address.isEmpty()) return attributeBackup != null && !attributeBackup.isOemNTPSupported();

		return NetworkSettingUtility.isValidIPv4(address)
		               || NetworkSettingUtility.isValidIPv6(address, false)
		               || NetworkSettingUtility.isValidDomainName(address);
	}

	/**
	 * Works out which row the field belongs to by identity with the three server fields; any other
	 * field is validated but its result is dropped.
	 */
	private void verifyInputTextField(JTextField textField) {
		String content = textField.getText();
		boolean isValid = isValidNTPServer(content);

		if (textField.equals(primaryServerTextField)) {
			setPrimaryNTPStatus(isValid);
		} else if (textField.equals(secondaryServerTextField)) {
			setSecondaryNTPStatus(isValid);
		} else if (textField.equals(tertiaryServerTextField)) {
			setTertiaryNTPStatus(isValid);
		}
	}

	/**
	 * Queued on the event thread; invalid input gets the message and the invalid style, while
	 * valid input gets empty text and the valid style.
	 */
	private void setPrimaryNTPStatus(boolean isValid) {
		SwingUtilities.invokeLater(() -> {
			primaryNTPStatusLabel.setTextField(isValid ? "" : "      It is illegal IPv4/IPv6 address or domain name!");
			primaryNTPStatusLabel.invalidate();
			primaryNTPStatusLabel.repaint();
			primaryServerTextField.setValid(isValid);
			// updateUI is called on the whole row so the changed status field and border are laid
			// out and repainted together.
			primaryServerRowPanel.updateUI();
		});
	}

	/**
	 * Same steps as setPrimaryNTPStatus, for the secondary row.
	 */
	private void setSecondaryNTPStatus(boolean isValid) {
		SwingUtilities.invokeLater(() -> {
			secondaryNTPStatusLabel.setTextField(isValid ? "" : "      It is illegal IPv4/IPv6 address or domain name!");
			secondaryNTPStatusLabel.invalidate();
			secondaryNTPStatusLabel.repaint();
			secondaryServerTextField.setValid(isValid);
			secondaryServerRowPanel.updateUI();
		});
	}

	/**
	 * Same steps as setPrimaryNTPStatus, for the tertiary row.
	 */
	private void setTertiaryNTPStatus(boolean isValid) {
		SwingUtilities.invokeLater(() -> {
			tertiaryNTPStatusLabel.setTextField(isValid ? "" : "      It is illegal IPv4/IPv6 address or domain name!");
			tertiaryNTPStatusLabel.invalidate();
			tertiaryNTPStatusLabel.repaint();
			tertiaryServerTextField.setValid(isValid);
			tertiaryServerRowPanel.updateUI();
		});
	}

	/**
	 * Enables or disables the NTP-dependent inputs. Disabling also reverts invalid server texts to
	 * the last loaded values and clears their error displays, so a switched-off NTP cannot block a
	 * save.
	 */
	private void setOptionsEnable(boolean enable) {
		timeZoneWComboBox.setEnabled(enable);
		primaryServerTextField.setEnabled(enable);
		secondaryServerTextField.setEnabled(enable);
		// The tertiary server field stays disabled unless attributes have been loaded and they
		// report OEM NTP as unsupported.
		tertiaryServerTextField.setEnabled(enable && (attributeBackup != null && !attributeBackup.isOemNTPSupported()));

		// Only invalid texts are reverted and only when attributeBackup exists; a valid edit
		// survives switching NTP off, and the tertiary field is skipped when it is not in use.
		if (!enable) {
			if (!isValidNTPServer(primaryServerTextField.getText()) && attributeBackup != null) primaryServerTextField.setText(attributeBackup.getPrimaryNTPServer());
			if (!isValidNTPServer(secondaryServerTextField.getText()) && attributeBackup != null) secondaryServerTextField.setText(attributeBackup.getSecondaryNTPServer());
			if (!isValidNTPServer(tertiaryServerTextField.getText()) && attributeBackup != null && !attributeBackup.isOemNTPSupported()) tertiaryServerTextField.setText(attributeBackup.getTertiaryNTPServer());
			if (primaryNTPStatusLabel.isVisible()) setPrimaryNTPStatus(true);
			if (secondaryNTPStatusLabel.isVisible()) setSecondaryNTPStatus(true);
			if (tertiaryNTPStatusLabel.isVisible()) setTertiaryNTPStatus(true);
		}

		// With auto DST, the switch follows the support flag of the selected zone, and is always
		// off when the options are disabled; without auto DST, it simply follows enable.
		if (timeZoneItems.isAutoDstSupported()) {
			// getSelectedIndex returns -1 when nothing is selected, which would be used directly
			// as the list index here.
			boolean toggleSwitchStatus = enable ? timeZoneItems.getSupportList().get(timeZoneWComboBox.getSelectedIndex()) : false;
			daylightSavingStatusToggleSwitch.setEnabled(toggleSwitchStatus);
		} else {
			daylightSavingStatusToggleSwitch.setEnabled(enable);
		}
	}
	
	/**
	 * Fills a fresh configuration instance from the controller's helper, so each save sends a
	 * complete set of values built from the current widgets.
	 */
	private NTPAttributes snapshot() {
		NTPConfigurationHelper helper = controller.getConfigurationHelper();
		NTPAttributes attributes = helper.getConfigurationInstance();

		// The capability flags are taken from timeZoneItems, which copied them from the first
		// loaded attributes.
		attributes.setTimezoneCountrySupported(timeZoneItems.isTimezoneCountrySupported());
		attributes.setDaylightSavingTimeReadOnly(timeZoneItems.isDaylightSavingTimeReadOnly());
		attributes.setAutoDstSupported(timeZoneItems.isAutoDstSupported());

		attributes.setNTPEnable(ntpStatusToggleSwitch.isActivated());
		attributes.setDaylightSavingTimeEnable(daylightSavingStatusToggleSwitch.isActivated());
		attributes.setPrimaryNTPServer(primaryServerTextField.getText());
		attributes.setSecondaryNTPServer(secondaryServerTextField.getText());
		attributes.setTertiaryNTPServer(tertiaryServerTextField.getText());
		// Passes false as the second argument to getItemValue to turn the selected index into the
		// time-zone value.
		attributes.setTimezone(timeZoneItems.getItemValue(timeZoneWComboBox.getSelectedIndex(), false));
		// The device index is one higher than the combo index, so the first entry (combo index 0)
		// is sent as 1.
		attributes.setTimezoneIndex(timeZoneWComboBox.getSelectedIndex() + 1);
		// With no loaded attributes the OEM flag defaults to true, which matches the tertiary
		// field staying unused until a load.
		attributes.setOemNTPSupported(attributeBackup != null ? attributeBackup.isOemNTPSupported() : true);

		return attributes;
	}
	
	/**
	 * A non-null argument replaces the displayed settings; null clears them and also switches auto
	 * refresh off.
	 */
	private void update(NTPAttributes attributes) {
		if (attributes != null) {
			// Stored before any widget changes, because the validation and enable logic called
			// below reads it.
			attributeBackup = attributes;

			// The device's time-zone catalogue and capability flags are loaded only once; later
			// updates reuse them and change only the selection and values.
			if (!timeZoneItems.isTimezoneSetup()) {
				if (attributes.isTimezoneCountrySupported()) {
					// A time-zone type of 2 selects the corrected name and support lists; any
					// other type gets the other list set.
					boolean isCorrectedVersion = (attributes.getTimezoneType() == 2);
					timeZoneItems.setItems(IPMIOEMWebSettingCommand.getNTPTimeZoneNameArrayList(isCorrectedVersion));
					timeZoneItems.setSupportList(IPMIOEMWebSettingCommand.getNTPTimeZoneSupportAutoList(isCorrectedVersion));
				} else {
					timeZoneItems.setItems(IPMIOEMWebSettingCommand.getNTPTimeZoneList());
				}

				if (attributes.isAutoDstSupported()) {
					dateTimeSavingStatusLabel.setText("Auto Daylight Savings Time");
				}

				timeZoneItems.setAutoDstSupported(attributes.isAutoDstSupported());
				timeZoneItems.setTimezoneCountrySupported(attributes.isTimezoneCountrySupported());
				timeZoneItems.setDaylightSavingTimeReadOnly(attributes.isDaylightSavingTimeReadOnly());
				// Appends the device catalogue to the combo box, after any entries added at
				// construction.
				timeZoneItems.getItems().forEach(e -> timeZoneWComboBox.addItem(new WideComboBoxItem<String>(timeZoneItems.getDispalyFormat(e))));
			}

			// Computes the combo index for the device's time zone from the loaded catalogue.
			int selectedIndex = timeZoneItems.getItemIndex(attributes.getTimezone());

			ntpStatusToggleSwitch.setActivated(attributes.isNTPEnable());
			daylightSavingStatusToggleSwitch.setActivated(attributes.isDaylightSavingTimeEnable());
			primaryServerTextField.setText(attributes.getPrimaryNTPServer());
			secondaryServerTextField.setText(attributes.getSecondaryNTPServer());
			tertiaryServerTextField.setText(attributes.getTertiaryNTPServer());

			// Recording the loaded zone and its DST state lets the combo listener restore that
			// state when the user returns to this zone.
			timeZoneItems.setCurrentTimezoneIndex(selectedIndex);
			timeZoneItems.setCurrentItemAutoDstEnabled(attributes.isDaylightSavingTimeEnable());

			// Setting the selection fires the item listener, which may change the DST switch that
			// was set just above.
			timeZoneWComboBox.setSelectedIndex(selectedIndex);
			currentDateTimeTextField.setText(attributes.getDateTime());

			// This reapplies the per-zone DST enable rule after the selection change, ignoring
			// whether NTP is switched on.
			if (attributes.isAutoDstSupported()) {
				daylightSavingStatusToggleSwitch.setEnabled(timeZoneItems.getSupportList().get(selectedIndex));
			} else {
				daylightSavingStatusToggleSwitch.setEnabled(true);
			}

			// Re-validating after the new texts are set refreshes the error fields, which is what
			// save checks.
			verifyInputTextField(primaryServerTextField);
			verifyInputTextField(secondaryServerTextField);
			// The tertiary field is checked only when it is in use; with OEM NTP support its
			// status field is left as it was.
			if (!attributes.isOemNTPSupported()) verifyInputTextField(tertiaryServerTextField);

		} else {
			// Resets to the first entry only if something past it is selected.
			if (timeZoneWComboBox.getSelectedIndex() > 0) timeZoneWComboBox.setSelectedIndex(0);

			ntpStatusToggleSwitch.setActivated(false);
			daylightSavingStatusToggleSwitch.setActivated(false);
			autoRefreshStatusToggleSwitch.setActivated(false);
			primaryServerTextField.setText("");
			secondaryServerTextField.setText("");
			tertiaryServerTextField.setText("");
			currentDateTimeTextField.setText("");
		}
	}

	/**
	 * Relies on the error fields written by the last validation instead of re-checking the texts;
	 * on error, a modal dialog is shown first.
	 */
	private boolean isConfigurationValid() {
		// A tertiary error counts only when attributes have been loaded and they report OEM NTP as
		// unsupported.
		if (primaryNTPStatusLabel.isVisible() ||
		    secondaryNTPStatusLabel.isVisible() ||
		    (attributeBackup != null && !attributeBackup.isOemNTPSupported() && tertiaryNTPStatusLabel.isVisible())) {
			Object[] options = {"OK"};
			JOptionPane.showOptionDialog(this, "Invalid NTP server setting", "Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
			return false;
		}

		return true;
	}
	
	/**
	 * Handles the numbered progress codes of the DateTimeInterface callback; the comments mark
	 * what each code means, and unlisted codes, including 2 and 6, fall to the final branch.
	 */
	@Override
	public void updateStatus(int status, Object obj) {
		// reload started
		if (status == 1) {
			// Locks the options and shows the wait cursor while the load is in progress.
			setComponetLocked(true);

		// reload succeeded
		} else if (status == 0) {
			// update runs before unlocking, so setComponetLocked's enable decision sees the newly
			// loaded NTP switch state.
			update((NTPAttributes) obj);

			setComponetLocked(false);
			bottomMessage.setText("Get NTP settings done");
	
			// Schedules the next poll 5 s later; if a later status also calls startTimer while
			// this executor exists, that call changes nothing.
			if (autoRefreshStatusToggleSwitch.isActivated()) startTimer(5 * 1000);
		
		// save started
		} else if (status == 4) {
			// Polling is stopped so that no reload overlaps a save in progress.
			if (autoRefreshStatusToggleSwitch.isActivated()) stopTimer();
			setComponetLocked(true);

			// A null detail object produces "Saving... " with nothing after it.
			String suffix = obj != null ? obj.toString() : "";
			popupWindow.setMessage("Saving... " + suffix , "", "");
			popupWindow.setVisible(true);
		
		// save succeeded
		} else if (status == 5) {
			popupWindow.setMessage("Done", "", "");
			bottomMessage.setText("Set NTP settings done");
		//action finish anyway call here
		} else if (status == 3) {
			setComponetLocked(false);
			popupWindow.setVisible(false);

			// Restarts polling with an immediate first run, unless an earlier status already
			// started an executor.
			if (autoRefreshStatusToggleSwitch.isActivated()) startTimer(0);
		// insufficient privilege
		} else if (status == 7) {
			// Stopped unconditionally, unlike the other branches, since a privilege failure ends
			// polling whatever the switch says.
			stopTimer();
			// A null object here goes through update's clearing branch, which also switches auto
			// refresh off.
			update((NTPAttributes) obj);
			setWholePanelDisable();
			popupWindow.setVisible(false);
			bottomMessage.setText("Insufficient privilege to get NTP information");
		} else {
			// Failures unlock the panel and close the popup; only codes 2 and 6 also change the
			// bottom message.
			setComponetLocked(false);
			popupWindow.setVisible(false);

			if (status == 2) {
				bottomMessage.setText("Get NTP settings failed");
			} else if (status == 6) {
				bottomMessage.setText("Set NTP settings failed");
			}
		}
	}

	/**
	 * Although declared as a TimerTask, it is run as a plain Runnable by pollingExecutor, so each
	 * scheduled run is just a reload.
	 */
	private class PollingTask extends TimerTask {
		@Override
		public void run() {
			reload();
		}
	}
}
