// Replacement of the maker's IPMI library (not to be had): shared definitions.
package com.velvera.ipmi;

public class GlobalDefine {
    /** Boot devices in the Device tab's index order (ordinal = index), each with its boot device selector
     *  (System Boot Options parameter 5, data 2 bits 5:2) and whether it boots the EFI way (data 1 bit 5). */
    public enum BootDevice {
        NONE(0, false), PXE(1, false), HD_DEFAULT(2, false), CD_DVD(5, false), BIOS(6, false),
        USB_KEY(0xF, false), USB_HDD(0xB, false), USB_FLOPPY(7, false), USB_CD_DVD(8, false),
        UEFI_HD(2, true), UEFI_CD_DVD(5, true), UEFI_USB_KEY(0xF, true), UEFI_USB_HDD(0xB, true),
        UEFI_USB_CDDVD(8, true), UEFI_PXE(1, true);

        public final int selector;
        public final boolean efi;

        BootDevice(int selector, boolean efi) {
            this.selector = selector;
            this.efi = efi;
        }

        /** The device for a selector, preferring the one of the given boot type; null for an unknown selector. */
        public static BootDevice of(int selector, boolean efi) {
            BootDevice found = null;
            for (BootDevice d : values()) {
                if (d.selector == selector && (found == null || d.efi == efi)) {
                    found = d;
                }
            }
            return found;
        }
    }
}
