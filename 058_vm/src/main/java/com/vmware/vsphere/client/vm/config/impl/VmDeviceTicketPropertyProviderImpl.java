/*
 * Answers a property query on a VirtualMachine. It resolves the managed object from its reference
 * and asks the VM for a ticket of kind "device". It then copies the ticket's fields and the VM's
 * current hardware device list into a new VmDeviceTicketInfo. The method has no state, so each
 * call acquires a new ticket.
 */
package com.vmware.vsphere.client.vm.config.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.vm.config.VmDeviceTicketInfo;

public class VmDeviceTicketPropertyProviderImpl implements PropertyProviderBean {
   @type("VirtualMachine")
   public VmDeviceTicketInfo getVmDeviceTicket(ManagedObjectReference mor) 
         throws InvalidState, Exception {
      com.vmware.vim.binding.vim.VirtualMachine vm = 
            (com.vmware.vim.binding.vim.VirtualMachine) ManagedObjectUtil.getManagedObject(mor);
      // The ticket is acquired before the result object exists, so if this throws (for example the
      // declared InvalidState), the exception goes to the caller and nothing is returned.
      VirtualMachine.Ticket ticket = vm.acquireTicket("device");
      VmDeviceTicketInfo ticketInfo = new VmDeviceTicketInfo();
      ticketInfo.devices = vm.getConfig().hardware.getDevice();
      ticketInfo.host = ticket.host;
      ticketInfo.port = ticket.port;
      ticketInfo.sslThumbprint = ticket.sslThumbprint;
      ticketInfo.ticket = ticket.ticket;
      // vmPath is filled from the ticket's cfgFile field.
      ticketInfo.vmPath = ticket.cfgFile;
      return ticketInfo;
   }
}
