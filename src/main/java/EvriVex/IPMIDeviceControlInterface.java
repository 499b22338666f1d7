/*
 * Each event is a code plus optional integers; for example, event 15 carries a boot index.
 */
package EvriVex;

/**
 * Events between IPMIDeviceControl, the device panels and IPMIDeviceView; the codes are listed
 * in IPMIDeviceView.updateState.
 */
public interface IPMIDeviceControlInterface {
	void updateState(int event, Integer... data);
}
