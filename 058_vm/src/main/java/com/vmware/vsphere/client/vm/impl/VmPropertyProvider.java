/*
 * Exposes computed VirtualMachine properties as @type("VirtualMachine") getters that each take a
 * VM reference. Some read the VM's environment browser config option or config target: thin
 * provisioning support, device options, host CD-ROM and floppy devices, and guest OS list. Others
 * read cluster configuration through a related-object query on the "cluster" relation. The
 * fault-tolerance getters delegate to a service injected through setFtService and return defaults
 * while it is unset. The tools version getter decodes a packed integer into a "(x.y.z)" string.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ClusterComputeResource.FtCompatibilityResult;
import com.vmware.vim.binding.vim.ClusterComputeResource.FtCompatibleHostResult;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.DasVmConfigInfo;
import com.vmware.vim.binding.vim.cluster.DasVmSettings;
import com.vmware.vim.binding.vim.vm.CdromInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigSpec;
import com.vmware.vim.binding.vim.vm.FloppyInfo;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskOption;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.util.OvfUtil;
import com.vmware.vsphere.client.util.envbrowser.EnvironmentBrowserUtil;
import com.vmware.vsphere.client.vm.VmFaultToleranceServiceInternal;
import com.vmware.vsphere.client.vm.api.DatastoreMirrorsInfo;
import com.vmware.vsphere.client.vm.ft.VmFtCompatibleDatastores;
import com.vmware.vsphere.client.vm.util.StretchedStorageResolver;
import com.vmware.vsphere.client.vm.util.Util;

import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

 public class VmPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory
         .getLog(VmPropertyProvider.class);

   /**
    * Data service property paths that select the ClusterConfigInfoEx form of the cluster
    * configuration before reading the DAS fields.
    */
   private final static String CLUSTER_PROPERTY_DAS_VM_CONFIG = 
         "configurationEx[@type='ClusterConfigInfoEx'].dasVmConfig";
   private final static String CLUSTER_PROPERTY_DAS_HA_ENABLED = 
         "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.enabled";

   private DataService _dataService = null;
   /**
    * Optional and set after construction. While it is null, getFtCompatibleHosts returns an empty
    * array and the other two FT getters return null.
    */
   private VmFaultToleranceServiceInternal _ftService;

   public VmPropertyProvider(DataService dataService) {
      this._dataService = dataService;
   }

   public void setFtService(VmFaultToleranceServiceInternal ftService) {
      this._ftService = ftService;
   }

   /**
    * Scans the VM's config option for disk device options. It returns true at the first flat
    * version 2 backing whose thin provisioning option is supported, and false when there is no
    * config option or no such backing.
    */
   @type("VirtualMachine")
   public boolean getThinProvisioningSupported(ManagedObjectReference virtualMachineRef) throws Exception {
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil
            .getManagedObject(virtualMachineRef);
      ManagedObjectReference environmentBrowserRef = vm.getEnvironmentBrowser();

      EnvironmentBrowser environmentBrowser = (EnvironmentBrowser) ManagedObjectUtil
            .getManagedObject(environmentBrowserRef);
      ConfigOption configOptions = environmentBrowser.queryConfigOption(null,
            null);

      if(configOptions == null) {
         return false;
      }

      for (VirtualDeviceOption deviceOption : configOptions.hardwareOptions.virtualDeviceOption) {
         if (deviceOption instanceof VirtualDiskOption) {
            VirtualDiskOption virtualDiskOption = (VirtualDiskOption) deviceOption;
            for (VirtualDeviceOption.BackingOption backing : virtualDiskOption.backingOption) {
               if (backing instanceof VirtualDiskOption.FlatVer2BackingOption) {
                  VirtualDiskOption.FlatVer2BackingOption flatBackingVer2 = (VirtualDiskOption.FlatVer2BackingOption) backing;
                  if (flatBackingVer2.thinProvisioned.supported) {
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }

   @type("VirtualMachine")
   public VirtualDeviceOption[] getHardwareOptions(ManagedObjectReference vmRef) throws Exception {
      assert (vmRef != null);
      try {
         // Util.getVmConfigOption supplies the config option. A null option gives null, and any
         // exception is logged and rethrown unchanged.
         ConfigOption configOptions = Util.getVmConfigOption(vmRef);
         if(configOptions == null) {
            return null;
         }
         return configOptions.hardwareOptions.virtualDeviceOption;
      } catch (Exception e) {
         _logger.error("exception in getHardwareOptions", e);
         throw e;
      }
   }

   @type("VirtualMachine")
   public CdromInfo[] getHostCdromDevices(ManagedObjectReference vmRef) throws Exception {
      assert (vmRef != null);
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         assert (vm != null);
         ManagedObjectReference browserRef = vm.getEnvironmentBrowser();
         assert (browserRef != null);
         EnvironmentBrowser browser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(browserRef);
         assert (browser != null);

         // The same five-flag query spec is used for the floppy query below. Only the cdRom array
         // of the returned config target is used here.
         EnvironmentBrowser.ConfigTargetQuerySpec onlyDevicesSpec = new EnvironmentBrowser.ConfigTargetQuerySpec(
               false, false, true, false, false);
         ConfigTarget configTarget = EnvironmentBrowserUtil.queryConfigTarget(browser, null, onlyDevicesSpec);

         assert (configTarget != null);
         return configTarget.cdRom;
      } catch (Exception e) {
         _logger.error("exception in getHostCdromDevices", e);
         throw e;
      }
   }

   @type("VirtualMachine")
   public FloppyInfo[] getHostFloppyDevices(ManagedObjectReference vmRef) throws Exception {
      assert (vmRef != null);
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         assert (vm != null);
         ManagedObjectReference browserRef = vm.getEnvironmentBrowser();
         assert (browserRef != null);
         EnvironmentBrowser browser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(browserRef);
         assert (browser != null);

         EnvironmentBrowser.ConfigTargetQuerySpec onlyDevicesSpec = new EnvironmentBrowser.ConfigTargetQuerySpec(
               false, false, true, false, false);
         ConfigTarget configTarget = EnvironmentBrowserUtil.queryConfigTarget(browser, null, onlyDevicesSpec);

         assert (configTarget != null);
         // Same lookup path as the CD-ROM query; only the floppy array is returned.
         return configTarget.floppy;
      } catch (Exception e) {
         _logger.error("exception in getHostFloppyDevices", e);
         throw e;
      }
   }

   /**
    * Extracts the OVF environment of the VM and returns it styled.
    *
    * @return ovfenv The styled OVF environment.
    */
   @type("VirtualMachine")
   public String getOvfEnvironment(ManagedObjectReference vmRef) throws Exception,
         RuntimeException, TransformerException {

      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);

      // The raw environment string from the VM is passed to OvfUtil.styleOvfSection, and that
      // method's output is the return value.
      String ovfenv = vm.extractOvfEnvironment();

      return OvfUtil.styleOvfSection(ovfenv);
   }

   @type("VirtualMachine")
   public FtCompatibleHostResult[]
            getFtCompatibleHosts(ManagedObjectReference vmRef,
                                 FaultToleranceConfigSpec placement) throws Exception {
      // The default is an empty array rather than null, unlike the other two FT getters.
      FtCompatibleHostResult[] result = new FtCompatibleHostResult[0];
      if(_ftService != null) {
         result = _ftService.getFtCompatibleHosts(vmRef, placement);
      }

      return result;
   }

   @type("VirtualMachine")
   public VmFtCompatibleDatastores getFtCompatibleDatastores(ManagedObjectReference vmRef) throws Exception {
      VmFtCompatibleDatastores result = null;
      if(_ftService != null) {
         result = _ftService.getFtCompatibleDatastores(vmRef);
      }

      return result;
   }

   @type("VirtualMachine")
   public FtCompatibilityResult getFtCompatibility(ManagedObjectReference vmRef) throws Exception {
      FtCompatibilityResult result = null;
      if(_ftService != null) {
         result = _ftService.getFaultToleranceCompatibility(vmRef);
      }

      return result;
   }

   /**
    * Get the settings for the vm relative to the DAS service.
    */
   @type("VirtualMachine")
   public DasVmSettings getDasVmSettings(ManagedObjectReference vmRef) throws Exception {
      DasVmSettings vmSettings = null;
      // Reads dasVmConfig from the cluster objects related to the VM. There is one PropertyValue
      // per related cluster, and it is null or of another type when the cluster has no such data.
      PropertyValue[] values = QueryUtil.getPropertyForRelatedObjects(_dataService, vmRef, "cluster",
            ClusterComputeResource.class.getSimpleName(), CLUSTER_PROPERTY_DAS_VM_CONFIG);

      if(values != null) {
         for(PropertyValue pv : values) {
            if(pv.value != null && pv.value instanceof DasVmConfigInfo[]) {
               DasVmConfigInfo[] VmConfigInfos = (DasVmConfigInfo[])pv.value;
               for (DasVmConfigInfo vmConfigInfo : VmConfigInfos) {
                  // Entries are matched by key equal to the VM reference. If several match, the
                  // last one wins. With no match the method returns null.
                  if (vmConfigInfo != null && vmConfigInfo.key.equals(vmRef)) {
                     vmSettings = vmConfigInfo.dasSettings;
                  }
               }
            }
         }
      }

      return vmSettings;
   }

   @type("VirtualMachine")
   public DatastoreMirrorsInfo[] getVmDatastoresInfo(ManagedObjectReference vmRef) throws Exception {
      StretchedStorageResolver storageResolver = new StretchedStorageResolver(_dataService);

      return storageResolver.getDatastoresInfoByVm(vmRef);
   }

   @type("VirtualMachine")
   public boolean getHaEnabled(ManagedObjectReference vmRef) throws Exception {
      boolean haEnabled = false;

      // HA is reported false unless a Boolean value is found. With several values the last one
      // wins.
      PropertyValue[] values = QueryUtil.getPropertyForRelatedObjects(_dataService, vmRef, "cluster",
            ClusterComputeResource.class.getSimpleName(), CLUSTER_PROPERTY_DAS_HA_ENABLED);

      if(values != null) {
         for(PropertyValue pv : values) {
            if(pv.value != null && pv.value instanceof Boolean) {
               haEnabled = (Boolean)pv.value;
            }
         }
      }

      return haEnabled;
   }

   @type("VirtualMachine")
   public GuestOsDescriptor[] getGuestOsList(ManagedObjectReference vmRef) throws Exception {
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);

      // Get the environment browser from the Vm
      ManagedObjectReference envBrowserMoref = vm.getEnvironmentBrowser();
      EnvironmentBrowser environmentBrowser = (EnvironmentBrowser) ManagedObjectUtil
            .getManagedObject(envBrowserMoref);

      // A null browser gives null, as does a null config option below.
      if (environmentBrowser == null) {
         return null;
      }

      // query all the available guest OS (skipping the host and datastore)
      ConfigOption configOption = environmentBrowser.queryConfigOption(null, null);
      if (configOption == null) {
         return null;
      }

      // The descriptor array comes straight from the config option and may itself be null.
      GuestOsDescriptor[] retVal = configOption.guestOSDescriptor;

      return retVal;

   }

   /**
    *
    * @param vmRef ManagedObjectRef of the VM to fetch Tools Version for
    * @return Vmware Tools Version in xyz format, or "" on failure
    */
   @type("VirtualMachine")
   public String getToolsVersionXyz(ManagedObjectReference vmRef) throws Exception {
      // A null reference returns the empty string before any server call.
      if (vmRef == null)
         return "";

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);

         String ver = vm.getGuest().toolsVersion;

         //convert from String -> int -> xyz format
         int n = Integer.parseInt(ver);
         // A null or non-numeric toolsVersion makes Integer.parseInt throw. The Throwable catch
         // below turns that, or any other failure, into "".
         String retVal = formatXyzVersion(n);

         return retVal;
      }
      catch (java.lang.Throwable e) {
         return "";
      }
   }


   /**
    *
    * convert integer version to xyz String
    * function does not generate exceptions
    *
    * @param T Tools Version in integer format
    * @return "" for does not recognize numeric value, or (x.y.z) format string
    */

   private static String formatXyzVersion(int T) throws Exception {

      // Only positive values are formatted, so 0, negatives and Integer.MAX_VALUE give "". For
      // example, 9344 gives 9344 / 1024 = 9, then remainder 128 / 32 = 4, then 128 % 32 = 0, which
      // yields "(9.4.0)".
      if ((T > 0) && (T != -1) && (T != Integer.MAX_VALUE)) {
          int MJR = T / _TVER_MAJOR;
          int MNR = (T % _TVER_MAJOR) / _TVER_MINOR;
          int BASE = (T % _TVER_MAJOR) % _TVER_MINOR;

          // The parentheses are part of the returned string.
          String format = "(%1$d.%2$d.%3$d)";
          String retVal = String.format(format, MJR, MNR, BASE);
          return retVal;
      }

      //case -1 or MAX_VALUE or 0 : no value & unrecognized int values
      return "";

   }//formatXyzVersion


   //Helpful constants for generating 'x.y.z' format Vmtools version string.
   private final static int _TVER_MAJOR = 1024;
   /**
    * 1024 is 32 times 32, so the minor and base fields each range from 0 to 31 and the major field
    * takes the rest of the value.
    */
   private final static int _TVER_MINOR = 32;

}
