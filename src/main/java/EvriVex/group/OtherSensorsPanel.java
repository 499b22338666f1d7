/*
 * Shows the power-supply and chassis-intrusion sensors of the selected hosts in a sortable table,
 * one row per sensor, and lets the user clear chassis intrusion, save the table as comma-separated
 * text, or refresh it on a timer. A manual or timed query runs on its own thread through
 * queryUnlessRunning into doQuery. doQuery registers this panel with hostManager just for the run,
 * so each Host and then Result notification reaches update, which adds rows built by
 * makeFormatedData. Building those rows also sets chassisNormalFlag and chassisNotAlertHosts,
 * which the clear path then reads to pick the rows to keep and the hosts to hold back.
 */
package EvriVex.group;

import EvriVex.EvriVex;
import EvriVex.L;

import com.velvera.ipmi.MessageCenter;
import com.velvera.ipmi.SDRRecord;
import com.velvera.ipmi.group.CommandForClearChassisIntru;
import com.velvera.ipmi.group.CommandForReadingPowerSupplyAndIntrusion;
import com.velvera.ipmi.group.Host;
import com.velvera.ipmi.group.Result;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class OtherSensorsPanel extends PPanel implements Observer {

	/**
	 * Replaced each time auto refresh is switched on or its interval changes; the previous timer
	 * is cancelled first so only one schedule runs.
	 */
	Timer timer;
	/**
	 * Rows are always added and removed through ts.getTableModel(), which is cast to
	 * DefaultTableModel.
	 */
	TableSorter ts;
	/**
	 * Only assigned when doQuery finds ts null; showHeader builds its model in a local variable
	 * instead.
	 */
	DefaultTableModel dtm;
	CommandForReadingPowerSupplyAndIntrusion commandForReadingPowerSupplyAndIntrusion;

	CommandForClearChassisIntru commandForClearChassisIntru;
	Icon listIcon = new javax.swing.ImageIcon(getClass().getResource("/images/list.gif"));
	Icon saveIcon = new javax.swing.ImageIcon(getClass().getResource("/images/toolbar_save.gif"));
	Icon deleteIcon = new javax.swing.ImageIcon(getClass().getResource("/images/delete.gif"));
	Icon chassisNormalIcon = new javax.swing.ImageIcon(getClass().getResource("/images/Chassis-normal.gif"));
	Icon chassisIntrusionIcon = new javax.swing.ImageIcon(getClass().getResource("/images/Chassis-intrusion.gif"));

	/**
	 * Starts true, turns false when an opened intrusion sensor is read or a clear fails, and is
	 * reset by each query and by clearChassisAlertRows; it picks the clear button's icon and
	 * whether a clear is attempted.
	 */
	boolean chassisNormalFlag = true;
	/**
	 * Hosts whose intrusion sensors all read OK during a query (each listed once), or whose clear
	 * succeeded.
	 */
	ArrayList<String> chassisNotAlertHosts = new ArrayList<>();
	/**
	 * Hosts whose clear command returned false; emptied at the start of every query and every
	 * clear.
	 */
	ArrayList<String> chassisAlertHosts = new ArrayList<>();

	/**
	 * Layout is built before myInit fills the combo box; any failure is only printed, leaving a
	 * partly built panel.
	 */
	public OtherSensorsPanel() {
		try {
			jbInit();
			myInit();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
	JButton jQueryButton = new JButton();
	BorderLayout borderLayout2 = new BorderLayout();
	JTable jTable = new JTable();
	TitledBorder titledBorder1 = new TitledBorder("");
	JPanel jPanel3 = new JPanel();
	JComboBox<String> jComboBox1 = new javax.swing.JComboBox<String>();
	JLabel jLabel2 = new JLabel();
	JPanel jPanel4 = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	JCheckBox jCheckBox1 = new JCheckBox();
	JPanel jPanel5 = new JPanel();
	JLabel jLastUpdateLabel = new JLabel();

	/**
	 * Toolbar goes north; the titled table panel goes in the centre, with the refresh controls at
	 * its bottom left and the last-update label at its bottom right.
	 */
	private void jbInit() throws Exception {
		titledBorder1 = new TitledBorder(L.t("group.other.Power_Supply_and_Chassis_Intrusion"));
		this.setLayout(borderLayout1);
		jQueryButton.setToolTipText(L.t("group.table.toolbar.Get"));
		jQueryButton.setIcon(listIcon);
		jQueryButton.addActionListener(new OtherSensors_JQueryButton_actionAdapter(this));
		jPanel1.setLayout(borderLayout2);
		jPanel1.setBorder(titledBorder1);
		jLabel2.setText(L.t("group.other.seconds"));
		jPanel4.setLayout(borderLayout3);
		jCheckBox1.setText(L.t("group.other.Refresh_every"));
		jCheckBox1.addActionListener(new OtherSensors_JCheckBox1_actionAdapter(this));
		jComboBox1.addItemListener(new OtherSensors_JComboBox1_itemAdapter(this));
		jPanel2.setLayout(borderLayout4);
		jToolBar1.setFloatable(false);
		jSaveButton.setToolTipText(L.t("group.table.toolbar.Save"));
		jSaveButton.setIcon(saveIcon);
		jSaveButton.addActionListener(new OtherSensorsPanel_jSaveButton_actionAdapter(this));
		jClearButton.setToolTipText(L.t("group.table.toolbar.Clear"));
		jClearButton.setIcon(deleteIcon);
		jClearButton.addActionListener(new OtherSensorsPanel_jClearButton_actionAdapter(this));
		jClrintButton.setToolTipText(L.t("group.table.toolbar.ClrInt"));
		jClrintButton.setIcon(chassisNormalIcon);
		jClrintButton.addActionListener(new OtherSensorsPanel_jClrintButton_actionAdapter(this));
		this.add(jPanel1, BorderLayout.CENTER);
		jToolBar1.add(jQueryButton);
		jToolBar1.add(jClearButton);
		jToolBar1.add(jSaveButton);
		jToolBar1.add(jClrintButton);
		jScrollPane1.getViewport().add(jTable);
		jPanel1.add(jScrollPane1, BorderLayout.CENTER);
		jPanel3.add(jCheckBox1);
		jPanel3.add(jComboBox1);
		jPanel3.add(jLabel2);
		jPanel1.add(jPanel4, BorderLayout.SOUTH);
		jPanel4.add(jPanel3, BorderLayout.WEST);
		jPanel4.add(jPanel5, BorderLayout.EAST);
		jPanel5.add(jLastUpdateLabel);
		this.add(jPanel2, BorderLayout.NORTH);
		jPanel2.add(jToolBar1, BorderLayout.CENTER);
	}

	/**
	 * Index 4 is "60", so the default refresh interval is 60 seconds; the item events fired while
	 * filling are ignored because the checkbox is still unticked.
	 */
	private void myInit() {
		jComboBox1.addItem("10");
		jComboBox1.addItem("20");
		jComboBox1.addItem("30");
		jComboBox1.addItem("45");
		jComboBox1.addItem("60");
		jComboBox1.addItem("90");
		jComboBox1.addItem("120");
		jComboBox1.setSelectedIndex(4);
		this.showHeader();
	}

	/**
	 * Installs an empty sorter-wrapped model with only column headers.
	 */
	public void showHeader() {
		ArrayList headerList = this.getHeader();
		DefaultTableModel dtm = new DefaultTableModel(headerList.toArray(), 0);
		ts = new TableSorter(dtm);
		jTable.setModel(ts);
	}

	/**
	 * The same list is written as the first line of a saved file.
	 */
	public ArrayList getHeader() {
		ArrayList headerList = new ArrayList<>();

		headerList.add(L.t("group.other.Host") + "  ");
		headerList.add(L.t("group.other.IP") + "  ");
		headerList.add(L.t("group.other.Sensor_Name"));
		headerList.add(L.t("group.other.Status") + "  ");
		return headerList;
	}

	/**
	 * Runs on the calling background thread and blocks until hostManager.run returns, with all
	 * four toolbar buttons disabled meanwhile.
	 */
	public void doQuery() {
		// Timer ticks while the panel is hidden therefore do nothing.
		if (!isShowMeNow()) {
			return;
		}

		jQueryButton.setEnabled(false);
		jClearButton.setEnabled(false);
		jSaveButton.setEnabled(false);
		jClrintButton.setEnabled(false);

		// When initialData fails, the buttons are re-enabled and no command is sent.
		if (!initialData()) {
			jQueryButton.setEnabled(true);
			jClearButton.setEnabled(true);
			jSaveButton.setEnabled(true);
			jClrintButton.setEnabled(true);
			return;
		}
		// Flag and host lists describe only the latest query, so they are reset before any result
		// arrives.
		chassisNormalFlag = true;
		chassisNotAlertHosts.clear();
		chassisAlertHosts.clear();

		if (ts == null) {
			ArrayList headerList = this.getHeader();
			dtm = new DefaultTableModel(headerList.toArray(), 0);
			ts = new TableSorter(dtm);
		}
		else {
			// Removing row 0 rowCount times empties the model, e.g. three rows take three
			// removeRow(0) calls.
			int rowCount = ts.getTableModel().getRowCount();
			for (int i = 0; i < rowCount; i++) {
				((DefaultTableModel) ts.getTableModel()).removeRow(0);
			}
		}
		// Both observers exist only for this run; the finally block removes them so notifications
		// from later runs of other panels do not reach this one.
		OtherSensorsMessageCenterObserver otherSensorsMessageCenterObserver = new OtherSensorsMessageCenterObserver(OtherSensorsPanel.this);
		MessageCenter.getInstance().addObserver(otherSensorsMessageCenterObserver);
		hostManager.addObserver(OtherSensorsPanel.this);

		commandForReadingPowerSupplyAndIntrusion = new CommandForReadingPowerSupplyAndIntrusion();

		try {
			hostManager.run(commandForReadingPowerSupplyAndIntrusion);
			queryResult = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			queryResult = false;
			return;
		}
		finally {
			MessageCenter.getInstance().deleteObserver(otherSensorsMessageCenterObserver);
			hostManager.deleteObserver(OtherSensorsPanel.this);
			jQueryButton.setEnabled(true);
			jClearButton.setEnabled(true);
			jSaveButton.setEnabled(true);
			jClrintButton.setEnabled(true);
			// The finally block runs after a thrown exception too, so the buttons, last-update
			// label and clear icon are restored on either outcome.
			this.setLastUpdate();
			this.setClrintButtonStatus(chassisNormalFlag);

			xMessage.setText(queryResult ? L.t("group.other.Finish") : L.t("group.other.Error_occured"));
			// The empty-table dialog appears only after a successful run.
			if (queryResult && ts.getTableModel().getRowCount() == 0) {
				JOptionPane.showMessageDialog(null, "There are no Power Supply and Intrusion records.");
			}
		}
	}

	/**
	 * Holds the host from the latest Host notification; Result handling reads it, so each Result
	 * must follow its own Host notification.
	 */
	Host host = null;
	Result result = null;

	@Override
	public void update(Observable o, Object arg) {

		if (arg instanceof Host) {
			host = (Host) arg;
			xMessage.setText(L.t("group.other.Getting_sensors_data_from") + " " + host.getIp() + " ...");
		}
		else if (arg instanceof Result) {
			result = (Result) arg;
			// The command's text is the only thing that tells a clear result from a sensor read
			// result here.
			if (result.command.toString().equals("Clear Chassis Intrusion")) {
				if (result.booleanResult) {
					chassisNotAlertHosts.add(host.getHostname());
				}
				else {
					chassisAlertHosts.add(host.getHostname());
					// A host left opened keeps the clear available.
					chassisNormalFlag = false;
				}
				// The summary dialog appears when the tally reaches the number of selected hosts,
				// e.g. 3 selected, 2 cleared and 1 failed gives 3 == 1 + 2 and an error listing
				// the one host.
				if (selectedHostNames.length == chassisAlertHosts.size() + chassisNotAlertHosts.size()) {
					if (chassisAlertHosts.size() > 0) {
						String message = L.t("group.sen.Failed_to_clear_chassis_intrusion_on_the_following_systems") + "\n";
						message += String.join("\n", chassisAlertHosts);
						JOptionPane.showMessageDialog(EvriVex.getInstance(), message, "Error", JOptionPane.ERROR_MESSAGE);
					}
					else {
						JOptionPane.showMessageDialog(EvriVex.getInstance(), L.t("group.sen.Chassis_Intrusion_had_been_cleared_successfully"));
					}
				}
			}
			else {
				// Only intrusion and power-supply records of the host become rows; other sensor
				// types are skipped.
				if (result.booleanResult) {
					for (int i = 0; i < host.sdrRecords.size(); i++) {
						if (host.sdrRecords.get(i).getSensorType() == SDRRecord.SENSOR_TYPE_INTRUSION || host.sdrRecords.get(i).getSensorType() == SDRRecord.SENSOR_TYPE_POWER_SUPPLY) {
							ArrayList raw = makeFormatedData(host, host.sdrRecords.get(i));
							((DefaultTableModel) ts.getTableModel()).addRow(raw.toArray());
						}
					}
					// Model and renderers are reapplied after each host's rows so the red renderer
					// covers the sensor name and status columns.
					jTable.setModel(ts);
					OtherSensors_CellColorRenderer m_CellColorRenderer = new OtherSensors_CellColorRenderer(Color.red);
					for (int i = 0; i < jTable.getColumnCount(); i++) {
						jTable.getColumnModel().getColumn(2).setCellRenderer(m_CellColorRenderer);
						jTable.getColumnModel().getColumn(3).setCellRenderer(m_CellColorRenderer);
					}
					ts.setTableHeader(jTable.getTableHeader());
					jTable.invalidate();
				}
				else {
					// A failed read adds no rows and shows the result description with the host's
					// IP.
					JOptionPane.showMessageDialog(EvriVex.getInstance(), result.description + "\n" + result.host.getIp());
				}
			}
		}
	}

	/**
	 * Returns four cells, hostname, IP, sensor name and status text, matching getHeader; intrusion
	 * records also update chassisNormalFlag and chassisNotAlertHosts as a side effect.
	 */
	public ArrayList makeFormatedData(Host host, SDRRecord sdrRecord) {
		ArrayList raw = new ArrayList();
		raw.add(host.getHostname());
		raw.add(host.getIp());
		raw.add(sdrRecord.getSensorName());

		if (sdrRecord.getSensorType() == SDRRecord.SENSOR_TYPE_INTRUSION) {
			if (sdrRecord.isIsValueAvailable()) {
				// Bit 0 set means opened, e.g. 0x03 & 0x01 = 1 gives opened and 0x02 & 0x01 = 0
				// gives OK.
				if ((sdrRecord.getCurrentValue() & 0x01) == 1) {
					raw.add(L.t("group.other.Chassis_Opened_exclamation"));
					chassisNormalFlag = false;
				}
				else {
					raw.add(L.t("group.other.Chassis_OK"));
					// A host with an opened intrusion sensor is not listed, whatever its other sensors read.
					if (!chassisNotAlertHosts.contains(host.getHostname()) && host.sdrRecords.stream().noneMatch(r -> r.getSensorType() == SDRRecord.SENSOR_TYPE_INTRUSION
							&& r.isIsValueAvailable() && (r.getCurrentValue() & 0x01) == 1)) {
						chassisNotAlertHosts.add(host.getHostname());
					}
				}
			}
			else {
				// An unreadable intrusion sensor leaves the flag and host lists unchanged.
				raw.add(L.t("group.other.Chassis_Intrusion_state_unknown_exclamation"));
			}
		}
		else if (sdrRecord.getSensorType() == SDRRecord.SENSOR_TYPE_POWER_SUPPLY) {
			if (sdrRecord.isIsValueAvailable()) {
				// Bit 1 clear means failed, e.g. 0x01 & 0x02 = 0 gives failed and 0x02 & 0x02 = 2
				// gives OK.
				if ((sdrRecord.getCurrentValue() & 0x02) == 0) {
					raw.add(L.t("group.other.Power_Supply_Failed_exclamation"));
				}
				else {
					raw.add(L.t("group.other.Power_Supply_OK"));
				}
			}
			else {
				raw.add(L.t("group.other.Power_Supply_state_unknown_exclamation"));
			}
		}
		else {
			// Unreachable from update, which passes only intrusion and power-supply records.
			raw.add(L.t("group.other.unknown"));
		}
		return raw;
	}

	/**
	 * A separate thread keeps the event thread free while hostManager.run blocks.
	 */
	public void jQueryButton_actionPerformed(ActionEvent e) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				queryUnlessRunning();
			}
		};
		thread.start();
	}

	/**
	 * A query already running, timed or manual, makes this one skip.
	 */
	private void queryUnlessRunning() {
		if (isRunning) {
			return;
		}
		isRunning = true;
		try {
			doQuery();
		} finally {
			// Cleared in finally so a thrown query does not block every later query.
			isRunning = false;
		}
	}

	/**
	 * Ticking starts the refresh schedule and unticking cancels it.
	 */
	public void jCheckBox1_actionPerformed(ActionEvent e) {
		this.setReflashTimer();
	}
	/**
	 * Static, so one query in progress makes timed and manual queries from every instance of this
	 * panel skip.
	 */
	static boolean isRunning = false;

	JToolBar jToolBar1 = new JToolBar();
	BorderLayout borderLayout4 = new BorderLayout();
	JButton jSaveButton = new JButton();
	JButton jClearButton = new JButton();
	JButton jClrintButton = new JButton();
	/**
	 * Last chosen save path; the writer thread reads it after the dialog closes.
	 */
	String pathName;
	/**
	 * Static and created on first save, so every panel shares one chooser and its current
	 * directory.
	 */
	static JFileChooser fileChooser;

	/**
	 * The interval is the selected seconds, used both as first delay and period, e.g. "45" gives
	 * 45000 ms each. Each tick starts a thread that skips when loginID or loginPassword is null or
	 * empty, and otherwise goes through queryUnlessRunning.
	 */
	private void setReflashTimer() throws NumberFormatException {
		String flashRateStr = (String) jComboBox1.getSelectedItem();
		int flashRate = Integer.parseInt(flashRateStr);

		if (jCheckBox1.isSelected()) {
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					Thread th = new Thread() {
						@Override
						public void run() {
							if (loginID == null || loginID.length() == 0 || loginPassword == null || loginPassword.length() == 0) {
								return;
							}
							queryUnlessRunning();
						}
					};
					th.start();
				}
			};
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(tt, flashRate * 1000, flashRate * 1000);
		}
		else {
			timer.cancel();
		}
	}

	/**
	 * Shows the current time and, in parentheses, the table's row count.
	 */
	public void setLastUpdate() {
		SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		jLastUpdateLabel.setText(L.t("group.other.last_update_colon") + f.format(Calendar.getInstance().getTime()) + " (" + ts.getTableModel().getRowCount() + ")");
	}

	/**
	 * Changing the interval reschedules only while auto refresh is on.
	 */
	public void jComboBox1_itemStateChanged(ItemEvent e) {
		if (!jCheckBox1.isSelected()) {
			return;
		}
		this.setReflashTimer();
	}

	/**
	 * Only progress text from the three IPMI command classes reaches the status line; other
	 * messages are ignored.
	 */
	public void handleMessageCenterObserver(Observable o, Object arg) {
		MessageCenter.ClassMessage classMessage = (MessageCenter.ClassMessage) arg;
		if (classMessage.from.equals("com.velvera.ipmi.IPMISELCommand") || classMessage.from.equals("com.velvera.ipmi.IPMISDRCommand")
				|| classMessage.from.equals("com.velvera.ipmi.IPMIOEMCommand")) {
			xMessage.setText(classMessage.content);
		}
	}

	/**
	 * Empties the table only; chassisNormalFlag and both host lists keep their values, so the
	 * clear button still acts on the last query.
	 */
	public void jClearButton_actionPerformed(ActionEvent e) {
		int rowCount = ts.getTableModel().getRowCount();
		for (int i = 0; i < rowCount; i++) {
			((DefaultTableModel) ts.getTableModel()).removeRow(0);
		}
	}

	/**
	 * With chassisNormalFlag true the user is only told there is no intrusion; otherwise the alert
	 * rows are dropped first and then the clear command is started.
	 */
	public void jClrintButton_actionPerformed(ActionEvent e) {
		String msg = L.t("group.sen.Are_you_sure_you_want_to_clear_Chassis_Intrusion");

		int ret = JOptionPane.showConfirmDialog(EvriVex.getInstance(), msg, L.t("group.sen.Request_Confirmation"), JOptionPane.YES_NO_OPTION);
		if (ret == JOptionPane.YES_OPTION) {
			if (chassisNormalFlag) {
				JOptionPane.showMessageDialog(EvriVex.getInstance(), L.t("group.sen.No_Chassis_Intrusion"));
			}
			else {
				clearChassisAlertRows();
				doClearChassisIntrusion();
			}
		}
	}

	
	
	/**
	 * Keeps a row only when its hostname is in chassisNotAlertHosts, e.g. host A reading OK and
	 * host B opened leave only A's rows, and B's power-supply rows go as well; rows with a null
	 * hostname stay.
	 */
	private void clearChassisAlertRows() {
	    DefaultTableModel tableModel = (DefaultTableModel) ts.getTableModel();
	    int rowCount = tableModel.getRowCount();

	    // 從後往前遍歷，這樣刪除行時不會影響到還未處理的索引
	    for (int i = rowCount - 1; i >= 0; i--) {
	        Object hostnameObj = tableModel.getValueAt(i, 0);
	        if (hostnameObj != null) {
	            String hostname = hostnameObj.toString();

	            if (!chassisNotAlertHosts.contains(hostname)) {
	                tableModel.removeRow(i);
	            }
	        }
	    }

	    jTable.setModel(ts);
	    jTable.revalidate();
	    jTable.repaint();

	    // 假設操作成功後，更新底層狀態
	    chassisNormalFlag = true;
	}
	
	/**
	 * The command runs in the SwingWorker's background thread, and done() then updates the panel
	 * on the event thread.
	 */
	private void doClearChassisIntrusion() {
	    SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
	        
	        private OtherSensorsMessageCenterObserver observer;

	        @Override
	        protected Void doInBackground() throws Exception {
	            // 禁止測試
	            chassisAlertAllowTest(false);
	            // Failures of an earlier clear are not counted again.
	            chassisAlertHosts.clear();

	            // 初始化命令
	            commandForClearChassisIntru = new CommandForClearChassisIntru();

	            // 設定消息中心觀察者
	            observer = new OtherSensorsMessageCenterObserver(OtherSensorsPanel.this);
	            MessageCenter.getInstance().addObserver(observer);

	            // 新增觀察者
	            addThisObserver();

	            // finally removes both observers and calls setAllowTest again even when the
	            // command throws.
	            try {
	                // 執行命令
	                hostManager.run(commandForClearChassisIntru);
	            }
	            finally {
	                // 移除觀察者
	                MessageCenter.getInstance().deleteObserver(observer);
	                deleteThisObserver();

	                // 允許測試
	                chassisAlertAllowTest(true);
	            }
	            return null;
	        }

	        @Override
	        protected void done() {
	            // get() rethrows a background failure wrapped in ExecutionException, which the
	            // generic catch reports.
	            try {
	                get();
	                setLastUpdate();
	                setClrintButtonStatus(chassisNormalFlag);
	                xMessage.setText(L.t("group.other.Finish"));
	            }
	            catch (InterruptedException ex) {
	            	// Restores the interrupt status that get() cleared before reporting it.
	            	Thread.currentThread().interrupt();
	                JOptionPane.showMessageDialog(
	                        EvriVex.getInstance(),
	                        "Operation interrupted: " + ex.getMessage(),
	                        "Error",
	                        JOptionPane.ERROR_MESSAGE
	                    );
	            }
	            catch (Exception ex) {
	                JOptionPane.showMessageDialog(
	                    EvriVex.getInstance(), 
	                    "Error: " + ex.getMessage(), 
	                    "Error",
	                    JOptionPane.ERROR_MESSAGE
	                );
	            }
	            finally {
	                // The clear button comes back on in every outcome.
	                jClrintButton.setEnabled(true);
	            }
	        }
	    };

		// 禁用按鈕，啟動工作
	    jClrintButton.setEnabled(false);
	    // The button is disabled before execute so a second click cannot start another clear while
	    // one runs.
	    worker.execute();
	}


	/**
	 * Calls setAllowTest with the flag for each host in chassisNotAlertHosts; the clear worker
	 * passes false before running and true afterwards.
	 */
	private void chassisAlertAllowTest(boolean flag) {

		for (int i = 0; i < chassisNotAlertHosts.size(); i++) {
			String hostname = chassisNotAlertHosts.get(i);
			hostManager.setAllowTest(hostname, flag);
		}
	}

	/**
	 * Lets the clear worker receive the Host and Result notifications for its run.
	 */
	public void addThisObserver() {
		hostManager.addObserver(this);
	}

	public void deleteThisObserver() {
		hostManager.deleteObserver(this);

	}

	/**
	 * Refuses to save an empty table, asks before overwriting an existing file, and writes on a
	 * new thread so the event thread stays free.
	 */
	public void jSaveButton_actionPerformed(ActionEvent e) {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
		}

		int rowCount = jTable.getModel().getRowCount();
		if (rowCount == 0) {
			JOptionPane.showMessageDialog(EvriVex.getInstance(), L.t("group.table.toolbar.No_data"));
			return;
		}

		boolean save = false;

		if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			pathName = fileChooser.getSelectedFile().getAbsolutePath();
			File xfi = new File(pathName);

			if (xfi.exists()) {
				int ret = JOptionPane.showConfirmDialog(EvriVex.getInstance(), L.t("group.table.toolbar.Do_you_want_to_overwrite_it"), L.t("group.table.toolbar.Request_Confirmation"), JOptionPane.YES_NO_OPTION);
				if (ret == JOptionPane.YES_OPTION) {
					save = true;
				}
			}
			else {
				save = true;
			}
		}
		if (!save) {
			return;
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				// The output is the header line, then each row's cells joined by commas, one row
				// per line; println adds one more line break at the end.
				StringBuffer sb = new StringBuffer();
				ArrayList list = getHeader();
				for (int i = 0; i < list.size(); i++) {
					sb.append(list.get(i));
					if (i != (list.size() - 1)) {
						sb.append(",");
					}
				}
				sb.append("\n");
				for (int i = 0; i < jTable.getRowCount(); i++) {
					for (int j = 0; j < jTable.getColumnCount(); j++) {
						sb.append(jTable.getModel().getValueAt(i, j));
						if (j != jTable.getColumnCount() - 1) {
							sb.append(",");
						}
					}
					sb.append("\n");
				}

				try {
					FileWriter fout = new FileWriter(pathName);
					PrintWriter pw = new PrintWriter(fout);
					pw.println(sb.toString());
					// PrintWriter keeps write errors to itself until asked.
					if (pw.checkError()) {
						throw new IOException("write failed");
					}
					// Only the FileWriter is closed; the PrintWriter was already checked for
					// errors above.
					fout.close();
					JOptionPane.showMessageDialog(EvriVex.getInstance(), L.t("group.table.toolbar.save_to") + " " + pathName + " " + L.t("group.table.toolbar.completed"));
				}
				catch (IOException e) {
					JOptionPane.showMessageDialog(EvriVex.getInstance(), L.t("group.table.toolbar.Cannot_save_to_file_It_probably_is_locked_or_read-only"), L.t("group.table.toolbar.Warning"), JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		thread.start();
	}

	/**
	 * true shows the normal chassis icon, false the intrusion icon.
	 */
	public void setClrintButtonStatus(boolean flag) {

		if (flag) {
			jClrintButton.setIcon(chassisNormalIcon);
		}
		else {
			jClrintButton.setIcon(chassisIntrusionIcon);
		}
	}
}
