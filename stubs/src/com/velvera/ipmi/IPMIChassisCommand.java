// Replacement of the maker's IPMI library (not to be had): IPMI chassis commands (power, boot device).
package com.velvera.ipmi;

import com.velvera.ipmi.GlobalDefine.BootDevice;

public class IPMIChassisCommand extends IPMICommand {
    public IPMIChassisCommand(IPMIInterface ipmiInterface) { super(ipmiInterface); }

    /** Get Chassis Status (00/01): system power on. */
    public boolean isPowerOn() throws IPMIException { return (send(0x00, 0x01)[0] & 0x01) != 0; }

    public boolean powerDown() { return set(0x02, 0); }

    public boolean powerUp() { return set(0x02, 1); }

    public boolean powerCycle() { return set(0x02, 2); }

    public boolean reset() { return set(0x02, 3); }

    public boolean softShutdown() { return set(0x02, 5); }

    /** Boot flags (Get System Boot Options parameter 5). Boards with the older boot order know no EFI boot type. */
    public BootDevice getBootDeviceOption(boolean olderBootOrder) throws IPMIException {
        byte[] r = send(0x00, 0x09, (byte) 5, (byte) 0, (byte) 0);
        if ((r[2] & 0x80) == 0) {
            return BootDevice.NONE;
        }
        return BootDevice.of((r[3] >> 2) & 0x0F, !olderBootOrder && (r[2] & 0x20) != 0);
    }

    /** Sets the boot flags (parameter 5) valid for the next boot; false for an EFI device on the older boot order. */
    public boolean setBootDeviceOption(BootDevice device, boolean olderBootOrder) {
        if (olderBootOrder && device.efi) {
            return false;
        }
        return set(0x08, 5, 0x80 | (device.efi ? 0x20 : 0), device.selector << 2, 0, 0, 0);
    }

    /** Parameter 3: the BMC keeps the boot flag valid bit past its 60 s timeout. */
    public boolean keepBootFlagValidBit() { return set(0x08, 3, 0x10); }

    private boolean set(int cmd, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        try {
            send(0x00, cmd, bytes);
            return true;
        } catch (IPMIException e) {
            return false;
        }
    }
}
