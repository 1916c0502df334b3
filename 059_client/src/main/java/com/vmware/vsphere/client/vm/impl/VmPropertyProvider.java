/*
 * Answers property queries for VirtualMachine objects; each public getter marked
 * @type("VirtualMachine") computes one property from a VM reference. Most getters load the VM
 * managed object and then read its config, guest info or environment browser. Cluster-level values
 * instead come through the DataService, by following the VM's "cluster" relation. Fault tolerance
 * values come from an optional service that is injected through setFtService after construction.
 * Until that service is set, the FT getters return an empty array or null rather than failing.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.DasVmConfigInfo;
import com.vmware.vim.binding.vim.cluster.DasVmSettings;
import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.vm.CdromInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigSpec;
import com.vmware.vim.binding.vim.vm.FloppyInfo;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskOption;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.util.OvfUtil;
import com.vmware.vsphere.client.util.envbrowser.EnvironmentBrowserUtil;
import com.vmware.vsphere.client.vm.api.DatastoreMirrorsInfo;
import com.vmware.vsphere.client.vm.ft.VmFtCompatibleDatastores;
import com.vmware.vsphere.client.vm.util.StretchedStorageResolver;
import com.vmware.vsphere.client.vm.util.Util;

import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Calculates our custom data properties. 
 */
public class VmPropertyProvider implements PropertyProviderBean {

   /**
    * Property path read on the VM's related ClusterComputeResource by getDasVmSettings; its value
    * is an array of per-VM DAS config entries, each keyed by a VM reference.
    */
   private static final String CLUSTER_PROPERTY_DAS_VM_CONFIG = "configurationEx[@type='ClusterConfigInfoEx'].dasVmConfig";
   /**
    * Property path read on the related cluster by getHaEnabled; a Boolean value found there
    * becomes the returned HA flag.
    */
   private static final String CLUSTER_PROPERTY_DAS_HA_ENABLED = "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.enabled";
   /**
    * Compared with the extension key in the VM's managedBy info by getIsVmManagedByWcp.
    */
   private static final String WCP_SERVICE_ID = "com.vmware.vcenter.wcp";

   private static final Log _logger = LogFactory.getLog(VmPropertyProvider.class);
   private DataService _dataService;
   /**
    * Optional collaborator that stays null until setFtService is called; each of the three FT
    * getters checks it before delegating.
    */
   private VmFaultToleranceServiceInternal _ftService;
   
   public VmPropertyProvider(DataService dataService) {
      this._dataService = dataService;
   }

   public void setFtService(VmFaultToleranceServiceInternal ftService) {
      _ftService = ftService;
   }
   
   @type("VirtualMachine")
   public boolean getThinProvisioningSupported(ManagedObjectReference virtualMachineRef) 
      throws Exception {
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(virtualMachineRef);
      ManagedObjectReference environmentBrowserRef = vm.getEnvironmentBrowser();
      EnvironmentBrowser environmentBrowser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(environmentBrowserRef);
      // Both query arguments are null, so no particular key or host is named; with no config
      // options there is nothing to inspect and thin provisioning is reported as unsupported.
      ConfigOption configOptions = environmentBrowser.queryConfigOption(null, null);
      
      if (configOptions == null) {
         return false;
      }
      
      // Only disk options with a flat version-2 backing are examined; the first such backing whose
      // thinProvisioned option is supported returns true at once, and if none qualifies the loops
      // fall through to false.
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
   
   /**
    * Returns hardware options supported by the host (if any, they may be many)
    * on which the vm is registered
    * 
    * @param vmRef
    * @return
    * @throws Exception
    */
   @type("VirtualMachine")
   public VirtualDeviceOption[] getHardwareOptions(ManagedObjectReference vmRef) throws Exception {
      assert (vmRef != null);
      try {
         // The config option lookup is delegated to Util; a null result gives null here rather
         // than an empty array, so callers must handle null.
         ConfigOption configOptions = Util.getVmConfigOption(vmRef);
         if (configOptions == null) {
            return null;
         }
         return configOptions.hardwareOptions.virtualDeviceOption;
      } catch(Exception e) {
         _logger.error("exception in getHardwareOptions", e);
         throw e;
      }
   }

   /**
    * Returns auto cores per socket supported by target host
    *
    * @param vmRef
    * @return
    * @throws Exception
    */
   @type("VirtualMachine")
   public boolean getAutoCoresPerSocketSupported(ManagedObjectReference vmRef)
         throws Exception {
      assert (vmRef != null);
      try {
         ConfigOption configOptions = Util.getVmConfigOption(vmRef);
         if (configOptions == null) {
            return false;
         }
         // The autoCoresPerSocket option may be absent from the hardware options, and its absence
         // is treated the same as not supported.
         BoolOption autoCoresPerSocket = configOptions.hardwareOptions.autoCoresPerSocket;
         if (autoCoresPerSocket == null) {
            return false;
         } else {
            return configOptions.hardwareOptions.autoCoresPerSocket.supported;
         }
      } catch(Exception e) {
         _logger.error("exception in getAutoCoresPerSocketSupported", e);
         throw e;
      }
   }
   
   /**
    * Returns Host CD/DVD devices with host-specific settings filled in, which
    * will be returned when query config target. Independent of VM settings
    * 
    * @param vmRef
    * @return
    * @throws Exception
    */
   @type("VirtualMachine")
   public CdromInfo[] getHostCdromDevices(ManagedObjectReference vmRef) throws Exception {
      // The asserts only check when the JVM runs with assertions enabled; otherwise a null VM,
      // browser or config target shows up as an exception, which the catch below logs and
      // rethrows.
      assert (vmRef != null);
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         assert (vm != null);
         ManagedObjectReference browserRef = vm.getEnvironmentBrowser();
         assert (browserRef != null);
         EnvironmentBrowser browser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(browserRef);
         assert (browser != null);
         // Of the five flags only the devices flag is true, so the query asks for device data with
         // host-specific settings and leaves out networks, datastores and datastore clusters.
         EnvironmentBrowser.ConfigTargetQuerySpec onlyDevicesSpec = new EnvironmentBrowser.ConfigTargetQuerySpec(
               // Allow only locally accessible cdroms
               Boolean.valueOf(false),
               // do not get networks 
               Boolean.valueOf(false),
               // get devices and the host-specific settings
               Boolean.valueOf(true),
               // do not get datastores
               Boolean.valueOf(false),
               // do not get datastore clusters
               Boolean.valueOf(false));

         ConfigTarget configTarget = EnvironmentBrowserUtil.queryConfigTarget(browser, null, onlyDevicesSpec);
         assert (configTarget != null);
         // Only the CD/DVD list is taken from the config target; the floppy getter runs the same
         // query and reads the floppy list instead.
         return configTarget.cdRom;
      } catch(Exception e) {
         _logger.error("exception in getHostCdromDevices", e);
         throw e;
      }
   }
   
   /**
    * Returns Host floppy devices with host-specific settings, which
    * will be returned when query config target. Independent of VM settings.
    * 
    * @param vmRef
    * @return
    * @throws Exception
    */
   @type("VirtualMachine")
   public FloppyInfo[] getHostFloppyDevices(ManagedObjectReference vmRef) throws Exception {
      // Same lookup chain and query spec as getHostCdromDevices; only the ConfigTarget field that
      // is returned differs.
      assert (vmRef != null);
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         assert (vm != null);
         ManagedObjectReference browserRef = vm.getEnvironmentBrowser();
         assert (browserRef != null);
         EnvironmentBrowser browser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(browserRef);
         assert (browser != null);
         EnvironmentBrowser.ConfigTargetQuerySpec onlyDevicesSpec = new EnvironmentBrowser.ConfigTargetQuerySpec(
               // Allow only locally accessible devices
               Boolean.valueOf(false),
               // do not get networks 
               Boolean.valueOf(false),
               // get devices and the host-specific settings
               Boolean.valueOf(true),
               // do not get datastores
               Boolean.valueOf(false),
               // do not get datastore clusters
               Boolean.valueOf(false));

         ConfigTarget configTarget = EnvironmentBrowserUtil.queryConfigTarget(browser, null, onlyDevicesSpec);
         assert (configTarget != null);
         return configTarget.floppy;
      } catch(Exception e) {
         _logger.error("exception in getHostFloppyDevices", e);
         throw e;
      }
   }
   
   /**
    * Retrieves the ovf environment of the vm and partially parses it to wrap 
    * the content with styling elements for the sake of improved presentation
    * 
    * @param vmRef
    * @return styled ovf environment
    * @throws Exception
    * @throws TransformerException 
    */
   @type("VirtualMachine")
   public String getOvfEnvironment(ManagedObjectReference vmRef) throws Exception,
         RuntimeException, TransformerException {
      // The styled and raw getters share extractOvfEnvironment; only this one passes the text
      // through OvfUtil.styleOvfSection before returning it.
      String ovfenv = extractOvfEnvironment(vmRef);
      return OvfUtil.styleOvfSection(ovfenv);
   }
   
   /**
    * Returns the raw output of the Vm.extractOvfEnvironment().
    * @param vmRef
    * @return Raw OVF environment
    * @throws Exception
    */
   @type("VirtualMachine")
   public String getOvfEnvironmentRaw(ManagedObjectReference vmRef) throws Exception {
      return extractOvfEnvironment(vmRef);
   }
   
   /**
    * Fault Tolerance functionality related to Vm
    */
   @type("VirtualMachine")
   public ClusterComputeResource.FtCompatibleHostResult[] getFtCompatibleHosts(ManagedObjectReference vmRef,
                                                        FaultToleranceConfigSpec placement) throws Exception {
      // An empty array, not null, is the default when no FT service is set, unlike the other two
      // FT getters, which default to null.
      ClusterComputeResource.FtCompatibleHostResult[] result = new ClusterComputeResource.FtCompatibleHostResult[0];
      // The FT service may not be set; return an empty result then
      if (_ftService != null) {
         result = _ftService.getFtCompatibleHosts(vmRef, placement);
      }
      return result;
   }
   
   @type("VirtualMachine")
   public VmFtCompatibleDatastores getFtCompatibleDatastores(ManagedObjectReference vmRef) throws Exception {
      VmFtCompatibleDatastores result = null;
      // The FT service may not be set; return null then
      if (_ftService != null) {
         result = _ftService.getFtCompatibleDatastores(vmRef);
      }
      return result;
   }
   
   @type("VirtualMachine")
   public ClusterComputeResource.FtCompatibilityResult getFtCompatibility(ManagedObjectReference vmRef) throws Exception {
      ClusterComputeResource.FtCompatibilityResult result = null;
      // The FT service may not be set; return null then
      if (_ftService != null) {
         result = _ftService.getFaultToleranceCompatibility(vmRef);
      }
      return result;
   }

   @type("VirtualMachine")
   public DasVmSettings getDasVmSettings(ManagedObjectReference vmRef)
         throws Exception {
      DasVmSettings vmSettings = null;
      // Follows the VM's "cluster" relation to ClusterComputeResource objects and reads the DAS VM
      // config array from each one returned.
      PropertyValue[] values = QueryUtil.getPropertyForRelatedObjects(_dataService, vmRef,
            "cluster", "ClusterComputeResource", CLUSTER_PROPERTY_DAS_VM_CONFIG);
      if (values != null) {
         // Values that are null or not DasVmConfigInfo arrays are skipped; entries match when
         // their key equals vmRef, a later match overwrites an earlier one, and null is returned
         // when nothing matches.
         for (PropertyValue pv : values) {
            if (pv.value != null && pv.value instanceof DasVmConfigInfo[]) {
               DasVmConfigInfo[] VmConfigInfos = (DasVmConfigInfo[]) pv.value;
               for (DasVmConfigInfo vmConfigInfo : VmConfigInfos) {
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
   public DatastoreMirrorsInfo[] getVmDatastoresInfo(ManagedObjectReference vmRef)
         throws Exception {
      StretchedStorageResolver storageResolver = new StretchedStorageResolver(_dataService);
      return storageResolver.getDatastoresInfoByVm(vmRef);
   }

   @type("VirtualMachine")
   public boolean getHaEnabled(ManagedObjectReference vmRef)
         throws Exception {
      boolean haEnabled = false;
      // The HA flag is read from the cluster related to the VM; with no related cluster or no
      // value, the result stays false.
      PropertyValue[] values = QueryUtil.getPropertyForRelatedObjects(_dataService, vmRef,
            "cluster", "ClusterComputeResource", CLUSTER_PROPERTY_DAS_HA_ENABLED);
      if (values != null) {
         // Only Boolean values are taken into account, and if several are returned the last one
         // decides the result.
         for (PropertyValue pv : values) {
            if (pv.value != null && pv.value instanceof Boolean) {
               haEnabled = (Boolean) pv.value;
            }
         }
      }

      return haEnabled;
   }

   @type("VirtualMachine")
   public GuestOsDescriptor[] getGuestOsList(ManagedObjectReference vmRef) throws Exception {
      GuestOsDescriptor[] retVal = null;
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
      ManagedObjectReference envBrowserMoref = vm.getEnvironmentBrowser();

      EnvironmentBrowser environmentBrowser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(envBrowserMoref);
      // A null environment browser or config option ends the lookup with null instead of an
      // exception.
      if (environmentBrowser == null) {
         return retVal;
      }

      ConfigOption configOption = environmentBrowser.queryConfigOption(null, null);
      if (configOption == null) {
         return retVal;
      }

      // The guest OS descriptor array is returned exactly as the config option holds it.
      retVal = configOption.guestOSDescriptor;

      return retVal;
   }

   @type("VirtualMachine")
   public String getToolsVersionXyz(ManagedObjectReference vmRef) throws Exception {

      // A null reference gives an empty string rather than an exception.
      if (vmRef == null) {
         return "";
      }

      // Any Throwable, for example from missing guest info or a toolsVersion that is not a decimal
      // integer, is caught and turned into an empty string.
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         String ver = vm.getGuest().toolsVersion;
         int n = Integer.parseInt(ver);
         String retVal = formatXyzVersion(n);
         return retVal;
      } catch(Throwable e) {
         return "";
      }
   }

   /** Formats an encoded tools version number as "(major.minor.base)". */
   private static String formatXyzVersion(int T) throws Exception {

      // Zero, negative values and Integer.MAX_VALUE are all treated as having no version and give
      // an empty string.
      if (T <= 0 || T == -1 || T == Integer.MAX_VALUE) {
         return "";
      }

      // The number is split as major = T / 1024, minor = the next 5 bits, base = the low 5 bits;
      // for T = 10346, major is 10, the remainder is 106, minor is 106 / 32 = 3 and base is 106 %
      // 32 = 10, giving "(10.3.10)".
      final int MJR = T / 1024;
      final int MNR = (T % 1024) / 32;
      final int BASE = (T % 1024) % 32;

      String format = "(%1$d.%2$d.%3$d)";
      String retVal = String.format(format, MJR, MNR, BASE);

      return retVal;
   }
   
   /*
    * Collect data to enable typed access and performance
    * improvements. Without this, all data would have to be
    * collected and then interpreted or cast by the caller.
    * 
    * So, for instance you can ask for device.key rather than
    * allDeviceList.VirtualDevice[].key
    */
   @type("VirtualMachine")
   public VirtualDevice[] getVmDevice(ManagedObjectReference vmRef) throws Exception {
      // Returns the device array from the VM's config hardware as one typed property, so callers
      // can ask for device fields directly.
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
      return vm.getConfig().hardware.device;
   }
   
   @type("VirtualMachine")
   public VirtualHardware getVirtualHardware(ManagedObjectReference vmRef) throws Exception {
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
      ConfigInfo info = vm.getConfig();
      // When the VM has no config info, the hardware is reported as null.
      if (info != null) {
         return info.hardware;
      }
      return null;
   }

   @type("VirtualMachine")
   public boolean getIsVmManagedByWcp(ManagedObjectReference vmRef) throws Exception {
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
      ConfigInfo info = vm.getConfig();
      // A VM without config info or without managedBy info counts as not managed; otherwise the
      // result is true only when the extension key exactly equals WCP_SERVICE_ID.
      if (info != null && info.managedBy != null) {
         return info.managedBy.extensionKey.equals(WCP_SERVICE_ID);
      } else {
         return false;
      }
   }

   /**
    * Shared by both OVF getters; it returns the text exactly as the VM's extractOvfEnvironment
    * call gives it, and any exception from that call propagates.
    */
   private String extractOvfEnvironment(ManagedObjectReference vmRef) throws Exception {
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
      return vm.extractOvfEnvironment();
   }
}
