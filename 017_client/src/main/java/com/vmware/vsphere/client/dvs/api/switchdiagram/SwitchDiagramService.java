package com.vmware.vsphere.client.dvs.api.switchdiagram;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;

/**
 * Callers must handle a null adapter type, which marks a vnic the graph does not support.
 */
public interface SwitchDiagramService {
   /**
    * Return subtype of vnic.
    * @param vnic VirtualEthernetCard representing vnic
    * @param virtualDeviceOptions VirtualDeviceOption
    * @return null to indicate that the adapter type is invalid and not supported by the graph
    */
   String getAdapterType(VirtualEthernetCard vnic, VirtualDeviceOption[] virtualDeviceOptions);
}
