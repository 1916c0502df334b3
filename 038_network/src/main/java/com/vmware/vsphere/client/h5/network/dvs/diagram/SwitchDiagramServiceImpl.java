/*
 * Implements the switch diagram service by passing a virtual Ethernet card and the VM's device
 * config options to NetworkUtil to get the adapter type.
 */
package com.vmware.vsphere.client.h5.network.dvs.diagram;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vsphere.client.dvs.api.switchdiagram.SwitchDiagramService;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

public class SwitchDiagramServiceImpl implements SwitchDiagramService {

   @Override
   public String getAdapterType(VirtualEthernetCard adapter,
         VirtualDeviceOption[] vmDeviceConfigOption) {
      return NetworkUtil.getAdapterType(adapter, vmDeviceConfigOption);
   }

}
