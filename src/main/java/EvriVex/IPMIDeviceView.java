/*
 * Swing panel that shows a BMC's device information and hosts the UID, fan, boot and power
 * sub-panels. init turns the session into an IPMIInterfaceConfig and creates the
 * IPMIDeviceControl, so it must run before reload or the timer. reload asks the controller for
 * data, choosing OEM or Redfish calls by BMC generation. The controller and sub-panels answer
 * through numbered events in updateState, which refreshes panels, relays user requests to the
 * controller and starts or stops the 5-second polling timer.
 */
package EvriVex;

import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.IPMIMessagingCommand;

import java.awt.BorderLayout;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IPMIDeviceView extends JPanel 
	implements IPMIDeviceControlInterface, ComboTabListener{
	private JPanel		controlPanel			= new JPanel();

	private JLabel 		mainWindowToolbarBottomMessage;
	private IPMIDeviceFanPanel		fanControlPanel		= new IPMIDeviceFanPanel(this);
	private IPMIDeviceUidPanel 		uidControlPanel		= new IPMIDeviceUidPanel(this);
	private IPMIDevicePowerPanel	powerControlPanel	= new IPMIDevicePowerPanel(this);;
	
	private IPMIDeviceBootPanel		bootControlPanel	= new IPMIDeviceBootPanel(this);
	private IPMIDeviceInfoPanel 	infoPanel			= new IPMIDeviceInfoPanel();

	private IPMIInterfaceConfig		interfaceConfig		= new IPMIInterfaceConfig();
	private IPMIDeviceControl		controller;
	private ComboTabListener		comboTabListener;
	private Timer					pollingTimer;
	/**
	 * True for privilege 3 or 4; other users see the fan, UID and boot panels locked and receive
	 * only system information.
	 */
	private boolean 				isOperatorEnabled;
	private boolean					isBeforeX12;

	public IPMIDeviceView(ComboTabListener listener){
		setLayout(new BorderLayout());
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
		controlPanel.add(uidControlPanel);
		controlPanel.add(fanControlPanel);
		controlPanel.add(bootControlPanel);
		controlPanel.add(powerControlPanel);
		powerControlPanel.setExpanded(false);
		this.comboTabListener = listener;
		add(controlPanel, BorderLayout.NORTH);
		add(infoPanel, BorderLayout.CENTER);
	}
	public void init(CSession session, JLabel botMessage){
		interfaceConfig.setIp(session.SIP);
		interfaceConfig.setUserName(session.userID);
		interfaceConfig.setPassword(session.getPasswordStr());
		interfaceConfig.setPrivilege(session.MaxLevel[0]);
		interfaceConfig.setSmcRAKP(session.isSMCRAKP);

		this.mainWindowToolbarBottomMessage = botMessage;
		this.controller = new IPMIDeviceControl(this.interfaceConfig, this);
		this.powerControlPanel.setAccountPermission(this.interfaceConfig.getPrivilege());

		isOperatorEnabled = (interfaceConfig.getPrivilege() == 4 || (interfaceConfig.getPrivilege() == 3));
		isBeforeX12 = IPMIMessagingCommand.isBeforeX12(session.guid);
	}
	/**
	 * Does nothing if the timer is already running; the zero initial delay makes the first reload
	 * happen at once on the timer thread.
	 */
	public void startTimer(){
		if(pollingTimer==null){
			pollingTimer = new Timer();
			pollingTimer.schedule(new PollingTask(), 0, 5000);
		}
	}
	public void stopTimer(){
		if(pollingTimer!=null){
			pollingTimer.cancel();
			pollingTimer = null;
		}
	}
	/**
	 * Synchronized so that timer reloads, refresh reloads and the delayed toolbar reset in
	 * updateState do not interleave their toolbar status calls.
	 */
	public synchronized void reload(boolean needsLock){
		comboTabListener.toolbarStatus(1);
		comboTabListener.toolbarStatus(2);
		// Manual refreshes lock the panels until event 0 or 2 unlocks them; timer polls pass false
		// so the user is not locked out every 5 s.
		if(needsLock){
			setSubPanelEnable(false);
		}
		controller.getSystemInformation();
		if (isOperatorEnabled) {
			if (isBeforeX12) {
				controller.getFanCapability();
				controller.getFanSpeed();
				controller.getUidMode();
			} else {
				controller.getFanCapabilityRedfish();
				controller.getFanSpeedRedfish();
				controller.getUidModeRedfish();
			}
			controller.getBootOption();
		}
	}
	/**
	 * Passing true unlocks. The power panel follows b for every user, while the other panels stay
	 * locked for users without privilege 3 or 4.
	 */
	private void setSubPanelEnable(boolean b){
		fanControlPanel.setComponetLocked(isOperatorEnabled?(!b):true);
		uidControlPanel.setComponetLocked(isOperatorEnabled?(!b):true);
		powerControlPanel.setComponetLocked(!b);
		bootControlPanel.setComponetLocked(isOperatorEnabled?(!b):true);
	}
	
	// For test ******************************/
	public static void main(String[] argv){}
	// End of Test *****************************/
	
	@Override
	public void updateState(int event, Integer... data) {
		if(event==1){
			mainWindowToolbarBottomMessage.setText("running");
		}else if(event==0){
			mainWindowToolbarBottomMessage.setText("done");
			// Event 0 means the requested data arrived: the panels refresh from the controller's
			// profile and unlock.
			infoPanel.updateInfo(controller.getDeviceProfile());
			powerControlPanel.setCurrentPowerOn(controller.getDeviceProfile().isPowerState());
			powerControlPanel.setCurrentEnable(controller.getDeviceProfile().isPowerState());
			setSubPanelEnable(true);
			//new thread to fire status bar
			new Thread(()->{
				try{
					Thread.sleep(500);
					}catch(InterruptedException ex){}
				// After 500 ms the toolbar status is reset under the view's lock, so the reset
				// waits for any reload already in progress.
				synchronized(IPMIDeviceView.this){
					comboTabListener.toolbarStatus(0);
				}
			}).start();
			
		}else if(event==2){
			mainWindowToolbarBottomMessage.setText("error");
			setSubPanelEnable(true);
		//power control callback
			/* 1: unlock the panel , otherwise lock  */
		}else if(event==3){
			// Event 3 comes from the power panel: 1 resumes polling and unlocks, any other value
			// stops polling and locks.
			if(data==null || data[0]==null)
				return;
			if(data[0]==1){
				startTimer();
				setSubPanelEnable(true);
			}else{
				stopTimer();
				setSubPanelEnable(false);
			}
		}else if(event==4){
			if(data==null || data[0]==null)
				return;
			controller.setChassisPowerState(data[0]);
		}else if(event==5){
			if(data==null || data[0]==null)
				return;
			// Event 5 reports which power command was sent; codes 4 and 6 share the reset message
			// and unlisted codes blank the text. Polling restarts so that the new power state
			// appears.
			String msg = "";
			switch(data[0]){
			case 0:
				msg = L.t("device.power-up_command_was_sent");
				break;
			case 1:
				msg = L.t("device.sending_the_power-down_command");
				break;
			case 2:
				msg = L.t("device.graceful_shutdown_command_was_sent");
				break;
			case 3:
				msg = L.t("device.power-cycle_command_was_sent");
				break;
			case 4: //power reset
				msg = L.t("device.reset_command_was_sent");
				break;
			case 6:
				msg = L.t("device.reset_command_was_sent");
				break;
			default:
				break;
			}
			mainWindowToolbarBottomMessage.setText(msg);
			powerControlPanel.setComponentEnable(false);
			startTimer();
		}else if(event==8){
			if(data==null || data[0]==null)
				return;
			// Event 8 forwards a UID request; like the fan and boot setters, the call is chosen by
			// BMC generation.
			if(isBeforeX12) {
				controller.setUidMode(data[0]==1);
			} else {
				controller.setUidModeRedfish(data[0]==1);
			}
		} else if (event == 6) {
			if (data != null && data[0] != null) {
				// data[0] is uid status (1: on)
				uidControlPanel.setUidState(data[0] == 1);
				uidControlPanel.setComponetLocked(!isOperatorEnabled);
			}
		} else if (event == 9) {
			if (data != null && data[0] != null) {
				fanControlPanel.setFanModeCapability(data[0].byteValue());
			}
		} else if (event == 10) {
			if (data != null && data[0] != null) {
				fanControlPanel.setFanMode(data[0].intValue());
			}
		} else if (event == 12) {
			if (data != null && data[0] != null) {
				if (isBeforeX12) {
					controller.setFanSpeed(data[0].intValue());
				} else {
					controller.setFanSpeedRedfish(data[0].intValue());
				}
			}
		} else if (event == 11) {	
			if (data != null && data[0] != null) {	
				mainWindowToolbarBottomMessage.setText("Set FAN speed "+ (data[0].intValue() == 1?"done":"fail"));
				fanControlPanel.setFanModeCapability(controller.getDeviceProfile().getFanSpeedCapability());
			}
		} else if (event == 7) {	
			if (data != null && data[0] != null) {
				// data[0] is the requested UID state and data[1] the result, with 1 meaning done.
				mainWindowToolbarBottomMessage.setText((data[0] == 1?"Enable":"Disable") + " UID " + (data[1] == 1?"done":"fail"));
				uidControlPanel.setComponetLocked(!isOperatorEnabled);
			}
		} else if (event == 13) {	// Also set current boot option to combo box.
			if (data != null && data[0] != null) {
				bootControlPanel.setBootoption(data[0]);
				bootControlPanel.setComponetLocked(!isOperatorEnabled);
			}
		} else if (event == 15) {
			if (data != null && data[0] != null) {
				mainWindowToolbarBottomMessage.setText("Set BootOption ...");
				controller.setBootOption(data[0]);
			}
		} else if (event == 14) {	
			if (data != null && data[0] != null) {	
				bootControlPanel.setComponetLocked(!isOperatorEnabled);
				// A null current boot option is reported as clearing the next boot option.
				String message = bootControlPanel.getCurrentBootoption() == null?"Clear next Bootoption":"Set BootOption to " + bootControlPanel.getCurrentBootoption();
				mainWindowToolbarBottomMessage.setText(message + " " + (data[0] == 1?"done":"fail"));
			}
		}
	}
	@Override
	public void toolbarAction(int actionType) {
		if(actionType==EvriVex.REFRESH){
			// Stopping first keeps a timer reload from running alongside the locked manual reload;
			// restarting then fires one more unlocked reload right away.
			stopTimer();
			reload(true);
			startTimer();
		}
	}
	
	private class PollingTask extends TimerTask{
		@Override
		public void run() {
			reload(false);
		}
	}
}
