/*
 * Builds the VM configuration environment for a resource pool or vApp, and resolves one guest OS
 * descriptor for an environment browser. For a pool, it first reads the pool's owner, then the
 * owner's environment browser and vsanPMemEnabled flag in one query, and hands the browser to
 * getVmConfigEnvironment. That method starts four environment-browser calls without waiting and
 * reads the host CPU speed meanwhile. It then waits on all four results and derives IP pool data
 * from the networks that back the default ethernet cards. Finally, the pool path drops deprecated
 * device options from the hardware options it returns.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.NetworkInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.vm.data.VmConfigEnvironmentData;
import com.vmware.vsphere.client.h5.vm.model.provisioning.VmConfigEnvironmentPerPoolParams;
import com.vmware.vsphere.client.ippool.util.IpPoolUtil;
import com.vmware.vsphere.client.ippool.vapp.VAppIpPoolData;
import com.vmware.vsphere.client.vm.config.VmConfigClusterData;

import java.util.ArrayList;
import java.util.List;

public class VmConfigEnvironmentForPoolPropertyProvider  implements PropertyProviderBean {

   private static final String OWNER_PROP = "owner";
   private static final String ENV_BROWSER_PROP = "environmentBrowser";
   private static final String HOST_CPU_MHZ_PROPERTY = "summary.hardware.cpuMhz";
   private static final String VSAN_PMEM_ENABLED_PROP = "vsanPMemEnabled";

   /**
    * The query service resolves the pool owner and cluster properties. The data service is used
    * for the host CPU speed and the IP pool lookup.
    */
   private QueryService _queryService;
   private final DataService _dataService;

   public VmConfigEnvironmentForPoolPropertyProvider(QueryServiceFactory queryServiceFactory,
         DataService dataService) {
         this._queryService = queryServiceFactory.getQueryService();
         this._dataService = dataService;
   }

   @type("ResourcePool,VirtualApp")
   public VmConfigEnvironmentData getVmConfigEnvironmentPerPool(
         ManagedObjectReference objRef, VmConfigEnvironmentPerPoolParams params) throws Exception {
      // Looks up the pool by its model key. The first item is read without a size check, so the
      // pool must be found for the owner to be read.
      ResultSet res = this._queryService.select(OWNER_PROP).from(objRef.getType())
            .where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL,
                  objRef)).fetch();
      ManagedObjectReference crRef = (ManagedObjectReference) ((ResourceItem) res.getItems().get(0)).get(OWNER_PROP);
      // Reuses res for the owner, fetching the environment browser and the vsanPMemEnabled flag in
      // one round trip. The flag is read from this same result further down.
      res = this._queryService.select(ENV_BROWSER_PROP, VSAN_PMEM_ENABLED_PROP).from(
                  crRef.getType()).where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL, crRef)).fetch();
      ManagedObjectReference envBrowserRef = (ManagedObjectReference) ((ResourceItem) res.getItems().get(0))
            .get(ENV_BROWSER_PROP);

      // Get VirtualMachineConfigEnvironment Hierarchy and copy it into the data object
      VmConfigEnvironmentData configEnvironment = getVmConfigEnvironment(envBrowserRef, params);
      // Set here because getVmConfigEnvironment does not fill envBrowserRef itself.
      configEnvironment.envBrowserRef = envBrowserRef;

      VmConfigClusterData clusterData = new VmConfigClusterData();
      // Cast to Boolean rather than unboxed, so a missing flag stays null in the cluster data.
      clusterData.vsanPMemEnabled = (Boolean) ((ResourceItem) res.getItems().get(0)).get(VSAN_PMEM_ENABLED_PROP);
      configEnvironment.clusterData = clusterData;

      // Filter out deprecated VirtualDeviceOption items from ConfigOption.hardwareOptions
      configEnvironment.configOption.hardwareOptions.setVirtualDeviceOption(filterDeprecated(configEnvironment.configOption.hardwareOptions.virtualDeviceOption));

      return configEnvironment;
   }

   @type("EnvironmentBrowser")
   public GuestOsDescriptor getVmConfigGuestOsDescriptor(
         ManagedObjectReference browserRef, VmConfigEnvironmentPerPoolParams params) throws Exception {
      // Queries the config option synchronously, using the same key, host and optional guest id as
      // getVmConfigEnvironment. Setting gosId limits the returned descriptors to that guest.
      EnvironmentBrowser browser = (EnvironmentBrowser) ManagedObjectUtil
            .getManagedObject(browserRef);

      EnvironmentBrowser.ConfigOptionQuerySpec spec = new EnvironmentBrowser.ConfigOptionQuerySpec();
      spec.setKey(params.key);
      spec.setHost(params.hostRef);
      if (params.gosId != null) {
         spec.setGuestId(new String[] { params.gosId });
      }

      ConfigOption configOption = browser.queryConfigOptionEx(spec);

      GuestOsDescriptor descriptor = null;
      // Returns the first descriptor, or null when the returned array is empty.
      if (configOption.getGuestOSDescriptor().length > 0) {
         descriptor = configOption.getGuestOSDescriptor()[0];
      }
      return descriptor;
   }

   public VmConfigEnvironmentData getVmConfigEnvironment(ManagedObjectReference browserRef,
         VmConfigEnvironmentPerPoolParams params) throws Exception {
      // These asserts only check anything when the JVM runs with assertions enabled.
      assert (browserRef != null);

      EnvironmentBrowser browser = (EnvironmentBrowser) ManagedObjectUtil
            .getManagedObject(browserRef);

      assert (browser != null);

      // Used to ensure that configOption and configTarget are fetched
      // asynchronously.
      ClientFutureImpl<ConfigOption> configOptionFuture = new ClientFutureImpl<ConfigOption>();
      EnvironmentBrowser.ConfigOptionQuerySpec spec = new EnvironmentBrowser.ConfigOptionQuerySpec();
      spec.setKey(params.key);
      spec.setHost(params.hostRef);
      if (params.gosId != null) {
         spec.setGuestId(new String[] { params.gosId, });
      }
      // None of the four browser calls is waited on here. Each completes its own future, so they
      // can overlap with each other and with the CPU lookup below.
      browser.queryConfigOptionEx(spec, configOptionFuture);

      ClientFutureImpl<ConfigTarget> configTargetFuture = new ClientFutureImpl<ConfigTarget>();
      browser.queryConfigTarget(params.hostRef, configTargetFuture);

      ClientFutureImpl<Capability> capabilityFuture = new ClientFutureImpl<Capability>();
      browser.queryTargetCapabilities(params.hostRef, capabilityFuture);

      ClientFutureImpl<ManagedObjectReference> dsBrowserFuture = new ClientFutureImpl<ManagedObjectReference>();
      browser.getDatastoreBrowser(dsBrowserFuture);

      Number hostCpuMhz = null;
      // The CPU speed is fetched synchronously and only when a host is given; otherwise hostCpuMhz
      // stays null.
      if (params.hostRef != null) {
         hostCpuMhz = (Number) QueryUtil.getProperty(this._dataService, params.hostRef,
               HOST_CPU_MHZ_PROPERTY);
      }

      // A VM doesn't have a power state when it is created, but still, newly
      // created vm can be a parent.
      VmConfigEnvironmentData env = new VmConfigEnvironmentData();

      // Wait for all requests to complete.
      env.configTarget = configTargetFuture.get();
      // Each get blocks until its call has finished. Both config target and config option must be
      // in place before the IP pool lookup below.
      env.configOption = configOptionFuture.get();
      env.hostCapability = capabilityFuture.get();
      env.datastoreBrowser = dsBrowserFuture.get();
      // Fixed values for a VM that does not exist yet: powered off, no parent vApp, and cluster
      // membership left unknown as null.
      env.powerState = VirtualMachine.PowerState.poweredOff;
      env.parentVApp = null;
      // Yields null when either the config target or the config option is null.
      env.ipPoolData = getIpPoolData(env.configTarget, env.configOption);
      env.isInCluster = null;
      env.hostCpuMhz = hostCpuMhz;

      return env;
   }

   /**
    * Filters out deprecated VirtualDeviceOption values
    *
    * @param unfilteredDevices Devices that may contain deprecated elements
    *
    * @return VirtualDeviceOption[] Array of non-deprecated devices
    */
   private VirtualDeviceOption[] filterDeprecated(VirtualDeviceOption[] unfilteredDevices) {
      // Keeps the non-deprecated options in their original order. An empty input gives an empty
      // array.
      ArrayList<VirtualDeviceOption> filteredDevices = new ArrayList<VirtualDeviceOption>();
      for (VirtualDeviceOption deviceOption : unfilteredDevices) {
         if (!deviceOption.deprecated) {
            filteredDevices.add(deviceOption);
         }
      }
      return filteredDevices.toArray(new VirtualDeviceOption[filteredDevices.size()]);
   }

   /**
    * Get the IP pool data for the virtual machine
    *
    * @param target
    *           the ConfigTarget of the environment.
    * @param option
    *           the ConfigOption of the environment.
    * @return null or the {@link VAppIpPoolData} associated with the virtual
    *         machine.
    * @throws Exception
    */
   private VAppIpPoolData getIpPoolData(ConfigTarget target, ConfigOption option) throws Exception {
      if (target == null || option == null) {
         return null;
      }
      return getIpPoolData(target.network, option.defaultDevice);
   }

   /**
    * Get the IP pool data for the virtual machine
    *
    * @param networkInfos
    *           the NetworkInfo of the environment.
    * @param devices
    *           the VirtualDevices of the environment.
    * @return null or the {@link VAppIpPoolData} associated with the virtual
    *         machine.
    * @throws Exception
    */
   private VAppIpPoolData getIpPoolData(NetworkInfo[] networkInfos, VirtualDevice[] devices) throws Exception {
      if (networkInfos == null || devices == null) {
         return null;
      }

      List<ManagedObjectReference> networkList = new ArrayList<ManagedObjectReference>();
      // A network is kept when at least one default ethernet card has device-name backing equal to
      // the network info's name. Example: network infos A and B with a single card backed by B
      // yield only B's network reference.
      for (NetworkInfo networkInfo : networkInfos) {
         if (hasNetwork(devices, networkInfo)) {
            networkList.add(networkInfo.network.network);
         }
      }

      ManagedObjectReference[] networks = networkList.toArray(new ManagedObjectReference[networkList
            .size()]);

      // The matched networks are passed on even when none matched, in which case the array is
      // empty.
      VAppIpPoolData ipPoolData = IpPoolUtil.getIpPoolData(networks, this._dataService);
      return ipPoolData;
   }

   /**
    * Check if an ethernet card among the passed devices is backed by the
    * network of the network info element
    *
    * @param devices
    *           the list of devices
    * @param networkInfo
    *           the network info element
    * @return true if a device is backed by the network info's network
    */
   private static boolean hasNetwork(VirtualDevice[] devices, NetworkInfo networkInfo) {
      // Only ethernet cards with DeviceBackingInfo backing are compared, so cards with other
      // backing types never match. equals is called on the backing's deviceName, so that name must
      // be set.
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualEthernetCard) {
            VirtualEthernetCard card = (VirtualEthernetCard) device;
            if (card.backing instanceof VirtualDevice.DeviceBackingInfo) {
               VirtualDevice.DeviceBackingInfo backing = (VirtualDevice.DeviceBackingInfo) card.backing;
               if (backing.deviceName.equals(networkInfo.name)) {
                  return true;
               }
            }
         }
      }
      // No card in the default devices is backed by this network, so it is left out of the IP pool
      // lookup.
      return false;
   }
}
