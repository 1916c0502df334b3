package com.vmware.vsphere.client.network.util;

import com.vmware.vim.binding.vim.host.PciDevice;
import com.vmware.vim.binding.vim.host.PhysicalNic;

public class NetworkDeviceUtil {
   /**
    * Compare two NIC devices by their ids
    *
    * @param nic1 NIC device id
    * @param nic2 NIC device id
    * @param nicPrefix NIC device prefix e.g. "vmnic" or "vmhba". NIC device id should be in
    *           following format [nicPrefix + "x"]
    * @return a negative value if nic1 is before nic2, 0 if they are equal, a positive value otherwise
    */
   public static int compareNicDevices(String nic1, String nic2, String nicPrefix) {
      if (nic1 == null && nic2 == null) {
         return 0;
      } else if (nic1 == null) {
         return -1;
      } else if (nic2 == null) {
         return 1;
      }

      String nic1Index = nic1.replace(nicPrefix, "");
      String nic2Index = nic2.replace(nicPrefix, "");

      Integer nic1Number = null;
      Integer nic2Number = null;
      try {
         nic1Number = Integer.parseInt(nic1Index);
         nic2Number = Integer.parseInt(nic2Index);
      } catch (NumberFormatException nfe) {
         // Non-numeric index: fall back to plain string comparison
         return (nic1.compareTo(nic2));
      }

      return (nic1Number.compareTo(nic2Number));
   }

   public static PciDevice getPciDevice(PhysicalNic pnic, PciDevice[] pciDevices) {
      PciDevice pciDevice = null;
      if (pciDevices != null) {
         // Find PCI id to display device name on UI
         for (PciDevice pci : pciDevices) {
            if (pnic.getPci().equals(pci.getId())) {
               pciDevice = pci;
            }
         }
      }
      return pciDevice;
   }
}
