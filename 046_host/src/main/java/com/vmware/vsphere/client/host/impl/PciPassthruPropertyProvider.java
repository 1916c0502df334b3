/*
 * Answers two host questions for the data layer: whether any PCI device on the host can be passed
 * through, and which VMs use which passthrough device. getPciPassthruSupported reaches the host's
 * PciPassthruSystem through lookupPassthruSystem and scans its device info. getDeviceToVMMapping
 * walks the host's VMs and their virtual hardware directly. When an object along either path is
 * missing, both methods return false or an empty array instead of failing.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.PciPassthruInfo;
import com.vmware.vim.binding.vim.host.PciPassthruSystem;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualPCIPassthrough;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.host.config.PciDeviceToVmMapping;

import java.util.ArrayList;
import java.util.List;

public class PciPassthruPropertyProvider implements PropertyProviderBean 
{
   /**
    * Returns false when the passthrough system or its device list is missing. For example, with
    * three devices of which only the second is capable, the loop returns true at the second and
    * never looks at the third.
    */
   @type("HostSystem")
   public Boolean getPciPassthruSupported(ManagedObjectReference hostSystemRef) throws Exception
   {    
      PciPassthruSystem system = lookupPassthruSystem(hostSystemRef);
      if(system == null)
      {
         return false;
      }
      
      PciPassthruInfo[] infos = system.getPciPassthruInfo();
      if(infos == null)
      {
         return false;
      }
      for (PciPassthruInfo info : infos)
      {
         if(info.passthruCapable)
         {
            // If there is at least one passthru-capable device, then Passthrough is supported
            return true;
         }
      }
      return false;
   }
   
   @type("HostSystem")
   public PciDeviceToVmMapping[] getDeviceToVMMapping(
         ManagedObjectReference hostSystemRef) throws Exception 
   {
      List<PciDeviceToVmMapping> results = new ArrayList<PciDeviceToVmMapping>();
      
      HostSystem host = (HostSystem)ManagedObjectUtil.getManagedObject(hostSystemRef);
      if(host == null)
      {
         return new PciDeviceToVmMapping[0];
      }
      // Each VM is resolved on its own. A VM with no config, hardware or device list is skipped
      // rather than reported.
      ManagedObjectReference[] vms = host.getVm();
      if(vms == null)
      {
         return new PciDeviceToVmMapping[0];
      }
      for (ManagedObjectReference vmRef : vms)
      {
         VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);
         if(vm == null)
         {
            continue;
         }
         ConfigInfo confInfo = vm.getConfig();
         if(confInfo == null)
         {
            continue;
         }
         VirtualHardware vHardware = confInfo.getHardware();
         if(vHardware == null)
         {
            continue;
         }
         VirtualDevice[] devices = vHardware.getDevice();
         if(devices == null)
         {
            continue;
         }
         for (VirtualDevice device : devices)
         {
            if(device instanceof VirtualPCIPassthrough)
            {
               VirtualPCIPassthrough pciDevice = (VirtualPCIPassthrough)device;
               // Only passthrough devices backed by DeviceBackingInfo supply the id stored as
               // bsfId, and devices with other backings are skipped. A VM with two such devices
               // yields two mappings with the same vmName and vmRef.
               if(pciDevice.getBacking() instanceof VirtualPCIPassthrough.DeviceBackingInfo)
               {
                  PciDeviceToVmMapping mapping = new PciDeviceToVmMapping();
                  mapping.bsfId = (((VirtualPCIPassthrough.DeviceBackingInfo)pciDevice.getBacking()).id);
                  mapping.vmName = vm.getName();
                  mapping.vmRef = vmRef;
                  results.add(mapping);
               }
            }
         }
      }
      return results.toArray(new PciDeviceToVmMapping[0]);
   }
   
   /**
    * Returns null rather than throwing when the host or its config manager is missing;
    * getPciPassthruSupported maps that null to false.
    */
   private PciPassthruSystem lookupPassthruSystem(
         ManagedObjectReference hostSystemRef) throws Exception {
      HostSystem host;
      host = (HostSystem)ManagedObjectUtil.getManagedObject(hostSystemRef);
      if(host == null)
      {
         return null;
      }
      ConfigManager configMgr = host.getConfigManager();
      if(configMgr == null)
      {
         return null;
      }
      
      return (PciPassthruSystem)ManagedObjectUtil.getManagedObject(configMgr.pciPassthruSystem);
   }
}
