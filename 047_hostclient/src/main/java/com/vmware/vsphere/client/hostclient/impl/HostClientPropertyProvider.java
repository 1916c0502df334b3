package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.Summary;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.data.QueryDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Per-VM computed properties, each registered for the VirtualMachine type. A VM that disappears
 * mid-query gives null instead of an exception.
 */
public class HostClientPropertyProvider extends HostClientPropertyProviderBase {
   private static final String VM_TOOLS_STATUS_VERSION_DELIMITER = "|";
   private static final String GUEST_TOOLS_NOT_INSTALLED = "guestToolsNotInstalled";
   private static final String GUEST_TOOLS_INSTALLING = "guestToolsInstalling";
   private static final String GUEST_TOOLS_NOT_UPGRADING = "guestToolsUpgrading";
   private static final String TOOLS_INSTALLER_MOUNTED = "runtime.toolsInstallerMounted";
   private static final String TOOLS_VERSION_STATUS = "guest.toolsVersionStatus";
   private static final String TOOLS_RUNNING_STATUS = "guest.toolsRunningStatus";
   private static final Log _logger = LogFactory.getLog(HostClientPropertyProvider.class);

   public HostClientPropertyProvider(DataService dataService) {
      super(dataService);
   }

   /**
    * Checks whether the VM is a normal VM or a primary fault tolerance VM.
    *
    * @param vmRef
    *            the VM reference
    * @return true if the VM is a normal VM or a primary fault tolerance, otherwise false
    * @throws Exception
    *             if DataService failed for some reason
    */
   @type("VirtualMachine")
   public boolean getIsNormalVMOrPrimaryFTVM(ManagedObjectReference vmRef) throws Exception {
      ManagedObjectReference[] vmRefs = new ManagedObjectReference[] { vmRef };
      List<ManagedObjectReference> allNormalVMOrPrimaryFTVM = getAllNormalVMOrPrimaryFTVM(vmRefs);
      return !allNormalVMOrPrimaryFTVM.isEmpty();
   }

   /**
    * Gets VMware Tools run status.
    *
    * @param vmRef
    *            the VM reference
    * @return VMware Tools run status
    * @throws Exception
    *             if DataService failed for some reason
    */
   @type("VirtualMachine")
   public String getToolsRunningStatus(ManagedObjectReference vmRef) throws Exception {
      // All three properties are fetched in a single call so their values are consistent with one
      // another.
      String[] properties = new String[] {
            TOOLS_INSTALLER_MOUNTED, TOOLS_VERSION_STATUS, TOOLS_RUNNING_STATUS
      };

      QueryUtil.PropertyValueMap propertiesValueMap;
      try {
         propertiesValueMap = QueryDataUtil.getPropertiesValue(_dataService, new Object[] { vmRef }, properties);
      } catch (ManagedObjectNotFound ex) {
         // race condition - the vm was deleted while we were trying to get its properties
         _logger.debug("VM: " + vmRef + " has been deleted. Can't get its tool running status.", ex);
         return null;
      }

      // Defaults to false so a missing value cannot fail when unboxed.
      boolean toolsInstallerMounted = (Boolean) getPropertyValue(propertiesValueMap, vmRef, TOOLS_INSTALLER_MOUNTED, false);

      String toolsVersionStatus = (String) getPropertyValue(propertiesValueMap, vmRef, TOOLS_VERSION_STATUS, null);
      String toolsRunningStatus = (String) getPropertyValue(propertiesValueMap, vmRef, TOOLS_RUNNING_STATUS, null);

      // While the installer is mounted, the status reports installing or upgrading instead of the
      // guest's running status. The version status decides which: not installed means installing,
      // anything else means upgrading.
      if (toolsInstallerMounted) {
         if (GUEST_TOOLS_NOT_INSTALLED.equals(toolsVersionStatus)) {
            return GUEST_TOOLS_INSTALLING;
         }

         return GUEST_TOOLS_NOT_UPGRADING;
      }

      return toolsRunningStatus;
   }

   /**
    * Gets VMware Tools version status and version string.
    *
    * @param vmRef
    *            the VM reference
    * @return VMware Tools version-status consists of VMware Tools version status and version string delimited by '|'
    * @throws Exception
    *             if DataService failed for some reason
    */
   @type("VirtualMachine")
   public String getDetailedToolsVersionStatus(ManagedObjectReference vmRef) throws Exception {
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
      GuestInfo guest;
      try {
         guest = vm.getGuest();
      } catch (ManagedObjectNotFound ex) {
         // race condition - the vm was deleted while we were trying to get its guest info
         _logger.debug("VM: " + vmRef + " has been deleted. Can't get its guest info.", ex);
         return null;
      }

      final String toolsVersionStatus = guest.getToolsVersionStatus2();
      final String toolsVersion = guest.getToolsVersion();

      StringBuilder result = new StringBuilder();
      if (toolsVersionStatus != null) {
         result.append(toolsVersionStatus);
      }

      // The delimiter is added only together with a version, so a status on its own has no
      // trailing "|".
      if (toolsVersion != null) {
         result.append(VM_TOOLS_STATUS_VERSION_DELIMITER);
         result.append(toolsVersion);
      }
      return result.toString();
   }

   /**
    * Gets the total space (committed + uncommitted)
    *
    * @param vmRef
    *            the VM reference
    * @return space in bytes or null if query is unsuccessful
    * @throws Exception
    *             if DataService failed for some reason
    */
   @type("VirtualMachine")
   public Long getProvisionedSpace(ManagedObjectReference vmRef) throws Exception {
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
      assert vm != null;

      Summary vmSummary;
      try {
         vmSummary = vm.getSummary();
      } catch (ManagedObjectNotFound ex) {
         // race condition - the vm was deleted while we were trying to get its summary info
         _logger.debug("VM: " + vmRef + " has been deleted. Can't get its summary info.", ex);
         return null;
      }

      assert vmSummary != null;
      Summary.StorageSummary storageSummary = vmSummary.getStorage();
      assert storageSummary != null;

      Long committedSpace = storageSummary.getCommitted();
      Long uncommittedSpace = storageSummary.getUncommitted();
      Long totalSpace = committedSpace + uncommittedSpace;
      return totalSpace;
   }

   /**
    * Get the list of attached Virtual disks to the VM
    *
    * @param vmRef
    *            the VM reference
    * @return
    *            A list of attached virtual disks to the VM
    * @throws Exception
    *            If data service fails for some reason
    */
   @type("VirtualMachine")
   public VirtualDisk[] getVirtualDisks(ManagedObjectReference vmRef) throws Exception {
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
      assert vm != null;

      ConfigInfo config;
      try {
         config = vm.getConfig();
      } catch (ManagedObjectNotFound ex) {
         // race condition - the vm was deleted while we were trying to get its virtual disks
         _logger.debug("VM: " + vmRef + " has been deleted. Can't get its virtual disks.", ex);
         return null;
      }
      assert config != null;

      VirtualHardware hardware = config.getHardware();
      assert hardware != null;

      VirtualDevice[] devices = hardware.getDevice();
      if (devices == null || devices.length == 0) {
         return null;
      }

      List<VirtualDisk> virtualDisksList = new ArrayList<VirtualDisk>();
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualDisk) {
            virtualDisksList.add((VirtualDisk) device);
         }
      }
      return virtualDisksList.toArray(new VirtualDisk[virtualDisksList.size()]);
   }

   /**
    * Gets the list of standarnetwork of a VM
    *
    * @param vmRef
    *            the VM reference
    * @return the list of standard network
    * @throws Exception
    *            If a {@link ManagedObjectReference} failed for some reason
    */
   @type("VirtualMachine")
   public ManagedObjectReference[] getStandardnetwork(ManagedObjectReference vmRef) throws Exception {
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         return HostClientUtil.filterManagedObjectsByType(vm.getNetwork(), Network.class);
      } catch (ManagedObjectNotFound ex) {
         // race condition - the vm was deleted while we were trying to get its standard network
         _logger.debug("VM: " + vmRef + " has been deleted. Can't get its standard network.", ex);
         return null;
      }
   }

   /**
    * Gets the list of distributed port groups of a VM
    *
    * @param vmRef
    *            the VM reference
    * @return the list of distributed port groups
    * @throws Exception
    *            If a {@link ManagedObjectReference} failed for some reason
    */
   @type("VirtualMachine")
   public ManagedObjectReference[] getDvPortGroup(ManagedObjectReference vmRef) throws Exception {
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         return HostClientUtil.filterManagedObjectsByType(vm.getNetwork(), DistributedVirtualPortgroup.class);
      } catch (ManagedObjectNotFound ex) {
         // race condition - the vm was deleted while we were trying to get its distributed port group
         _logger.debug("VM: " + vmRef + " has been deleted. Can't get its distributed port group.", ex);
         return null;
      }
   }

   /**
    * Gets the list of opaquenetwork of a VM
    *
    * @param vmRef
    *            the VM reference
    * @return the list of opaquenetwork
    * @throws Exception
    *            If a {@link ManagedObjectReference} failed for some reason
    */
   @type("VirtualMachine")
   public ManagedObjectReference[] getOpaquenetwork(ManagedObjectReference vmRef) throws Exception {
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         return HostClientUtil.filterManagedObjectsByType(vm.getNetwork(), OpaqueNetwork.class);
      } catch (ManagedObjectNotFound ex) {
         // race condition - the vm was deleted while we were trying to get its opaquene network
         _logger.debug("VM: " + vmRef + " has been deleted. Can't get its opaquene network.", ex);
         return null;
      }
   }

   /**
    * Gets the list of network of a VM
    *
    * @param vmRef
    *            the VM reference
    * @return the list of network
    * @throws Exception
    *            If a {@link ManagedObjectReference} failed for some reason
    */
   @type("VirtualMachine")
   public ManagedObjectReference[] getAllNetwork(ManagedObjectReference vmRef) throws Exception {
      // Returns the VM's network references unfiltered, including every network type.
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         return vm.getNetwork();
      } catch (ManagedObjectNotFound ex) {
         // race condition - the vm was deleted while we were trying to get it's network
         _logger.debug("VM: " + vmRef + " has been deleted. Can't get it's network.", ex);
         return null;
      }
   }
}
