package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroupInfo;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.CpuIdInfo;
import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.vApp.OvfSectionInfo;
import com.vmware.vim.binding.vim.vApp.VmConfigInfo;
import com.vmware.vim.binding.vim.vm.AffinityInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.DatastoreInfo;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.NetworkInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.util.OvfUtil;
import com.vmware.vsphere.client.ippool.util.IpPoolUtil;
import com.vmware.vsphere.client.ippool.vapp.VAppIpPoolData;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleInfo;
import com.vmware.vsphere.client.util.envbrowser.EnvironmentBrowserUtil;
import com.vmware.vsphere.client.vm.config.VmCdromContext;
import com.vmware.vsphere.client.vm.config.VmConfigClusterData;
import com.vmware.vsphere.client.vm.config.VmConfigContext;
import com.vmware.vsphere.client.vm.config.VmConfigEnvParams;
import com.vmware.vsphere.client.vm.config.VmConfigEnvironment;
import com.vmware.vsphere.client.vm.config.VmConfigPefMetrics;
import com.vmware.vsphere.client.vm.provisioning.GuestOsDescriptorFilter;
import com.vmware.vsphere.client.vm.provisioning.VirtualDeviceOptionFilter;
import com.vmware.vsphere.client.vm.provisioning.VmOptionDescriptorFilter;
import com.vmware.vsphere.client.vm.storageDrs.VmStorageInfo;
import com.vmware.vsphere.client.vm.storageDrs.rules.SdrsRulesManager;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provider bean that handles VM Data Provider requests for VM Provisioning
 */
public class VmProvisioningProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(VmProvisioningProvider.class);

   // list of VM properties to prefetch for VmConfigContext through Data Service
   private static final String CLUSTER_PROPERTY          = "cluster";
   private static final String CLUSTER_VSAN_PMEM_PROPERTY  = "vsanPMemEnabled";
   private static final String CONFIG_PROPERTY           = "config";
   private static final String RUNTIME_PROPERTY          = "runtime";
   private static final String ENV_BROWSER_PROPERTY      = "environmentBrowser";
   private static final String DEFAULT_HW_VERSION_KEY_PROPERTY = "configurationEx.defaultHardwareVersionKey";
   private static final String NETWORK_PROPERTY          = "allNetwork";
   private static final String HOST_PROPERTY             = "host";
   private static final String HOST_CR_RELATIONSHIP      = "parent";
   private static final String HOST_CPU_MHZ_PROPERTY     = "summary.hardware.cpuMhz";
   private static final String HOST_VC_IP_PROPERTY       = "summary.managementServerIp";
   private static final String PARENT_VAPP_PROPERTY      = "parentVApp";
   private static final String RP_PROPERTY               = "resourcePool";
   private static final String RP_OWNER_PROPERTY         = "owner";

   /** OptionManager setting key */
   private static final String NAME_IP_GENERATOR         = "config.guestcust.name-ip-generator";

   private final DataService _dataService;
   @SuppressWarnings("unused")
   private final QueryExecutor _queryExecutor;

   public VmProvisioningProvider(DataService dataService, QueryExecutor queryExecutor) {
      this._dataService = dataService;
      this._queryExecutor = queryExecutor;
   }

   /**
    * Creates a DS spec that will be used to fetch VM config, environment and more.
    *
    * @param vmRef - VirtualMachine managed object reference
    *
    * @return the DS query spec
    */
   private static QuerySpec createVmConfigContextQuerySpec(ManagedObjectReference vmRef) {

      // One Data Service round trip fetches the VM's own properties plus values from its host, its
      // pool and its cluster through relation specs. Each result is grouped under the related
      // object's type.
      ResourceSpec rSpec = new ResourceSpec();
      rSpec.constraint = QueryUtil.createObjectIdentityConstraint(vmRef);

      PropertySpec vmPropSpec = new PropertySpec();
      vmPropSpec.type = VirtualMachine.class.getSimpleName();
      vmPropSpec.propertyNames =
            new String[] {RUNTIME_PROPERTY, PARENT_VAPP_PROPERTY, "grantedPrivileges"};

      // host.property
      PropertySpec hostPropSpec = new PropertySpec();
      hostPropSpec.type = HostSystem.class.getSimpleName();
      hostPropSpec.relation = HOST_PROPERTY;
      hostPropSpec.propertyNames =
            new String[] {HOST_CPU_MHZ_PROPERTY};

      // resourcePool.property can be either RP or VApp
      PropertySpec rpPropSpec = new PropertySpec();
      rpPropSpec.type = ResourcePool.class.getSimpleName();
      rpPropSpec.relation = RP_PROPERTY;
      rpPropSpec.propertyNames =
            new String[] {RP_OWNER_PROPERTY};

      // cluster.property
      PropertySpec clusterPropSpec = new PropertySpec();
      clusterPropSpec.type = ClusterComputeResource.class.getSimpleName();
      clusterPropSpec.relation = CLUSTER_PROPERTY;
      clusterPropSpec.propertyNames =
            new String[] {CLUSTER_VSAN_PMEM_PROPERTY};

      rSpec.propertySpecs =
            new PropertySpec[] {
            vmPropSpec, hostPropSpec, rpPropSpec, clusterPropSpec
      };

      QuerySpec qSpec = new QuerySpec();
      qSpec.resourceSpec = rSpec;
      return qSpec;

   }

   /**
    * Groups the flat property list by the type of the object each value belongs to, then by
    * property name. A value read through the host relation lands under "HostSystem", for example.
    * A null result or null items gives an empty map, which the caller turns into a config context
    * failure.
    */
   private static Map<String, Map<String, Object>> createVmConfigContextResultMap(ResultSet vmConfigContextResult) {

      Map<String, Map<String, Object>> resultMap = new HashMap<String, Map<String, Object>>();

      if (vmConfigContextResult == null || vmConfigContextResult.items == null) {
         _logger.error("Empty result set for getVmConfigContext Data Service call");
         return resultMap;
      }

      // log possible problems with some properties and continue
      if (vmConfigContextResult.error != null) {
         _logger.warn("Error while retrieving some getVmConfigContext properties", vmConfigContextResult.error);
      }

      // The query is constrained to one VM's identity, so only the first item is read.
      ResultItem vmResultItem = vmConfigContextResult.items[0];

      for (PropertyValue propValue: vmResultItem.properties) {

         if (!(propValue.resourceObject instanceof ManagedObjectReference)) {
            _logger.warn("Unexpected data retrieved in getVmConfigContext data request");
            continue;
         }

         ManagedObjectReference resource = (ManagedObjectReference)propValue.resourceObject;
         String resourceType = resource.getType();

         Map<String, Object> resourceValues = resultMap.get(resourceType);
         if (resourceValues == null) {
            resourceValues = new HashMap<String, Object>();
            resultMap.put(resourceType, resourceValues);
         }

         // If two values share a type and a property name, the later one replaces the earlier.
         resourceValues.put(propValue.propertyName, propValue.value);

      }

      return resultMap;
   }

   /**
    * Method to retrieve a VirtualMachine's ConfigTarget.
    * @param vmRef - VirtualMachine managed object reference.
    * @return - ConfigTarget object with the VM ConfigTarget.
    */
   @type("VirtualMachine")
   public ConfigTarget getVmConfigTarget(ManagedObjectReference vmRef) throws Exception {
      // A null vmRef gives null. The target is queried with no host, so the browser answers for
      // its whole compute resource.
      _logger.debug("getVmConfigTarget");
      if (vmRef == null) {
         return null;
      }

      VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);
      EnvironmentBrowser browser = (EnvironmentBrowser)ManagedObjectUtil.getManagedObject(vm.getEnvironmentBrowser());
      ConfigTarget retVal = browser.queryConfigTarget(null);
      _logger.debug("exiting getVmConfigTarget");
      return retVal;
   }

   /**
    * Method that returns VM config, its VIM environment and other related info that is required to configure,
    * edit or modify the VM
    *
    * @param vmRef - the VM to fetch info
    * @param gos - the guest OS to fetch
    *
    * @return the VM config context
    * @throws Exception in case of Data Service/VIM access exception
    */
   @type("VirtualMachine")
   public VmConfigContext getVmConfigContext(ManagedObjectReference vmRef, String gos) throws Exception {
      _logger.debug("getVmConfigContext");
      long t0 = System.currentTimeMillis();

      // Every session call below is started as a future before anything blocks, so the environment
      // browser, config, option and target queries overlap. Read config first, because the config
      // option query needs its guestId.
      VirtualMachine virtualMachine = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);

      Future<ManagedObjectReference> browserFuture = new ClientFutureImpl<ManagedObjectReference>();
      virtualMachine.getEnvironmentBrowser(browserFuture);

      Future<ConfigInfo> configInfoFuture = new ClientFutureImpl<ConfigInfo>();
      virtualMachine.getConfig(configInfoFuture);

      EnvironmentBrowser browser = null;
      try {
         // in a try catch block because:
         // 1. object can be missing which will trow VmConfigContext exception or
         // 2. ODC/other exceptions not related to vm state that will be handled by framework
         browser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject((ManagedObjectReference) browserFuture.get());
      } catch (ExecutionException ex) {
         if (ex.getCause() instanceof ManagedObjectNotFound) {
            throw new Exception(
                  Util.getLocalizedString("error.vm.configInfo.failed.vmNotAccesible"),
                  ex);
         }
         // else leave to the framework
         throw ex;
      }

      // Each tN is the length of one step only: the current elapsed time minus all earlier steps.
      // For example, 40 ms elapsed at t1 and 100 ms at t2 give t1 = 40 and t2 = 60. t11 is the
      // total since t0.
      long t1 = System.currentTimeMillis() - t0;

      // common part
      // first request ConfigInfo, config is needed for calls before we fire other futures
      ConfigInfo config = (ConfigInfo)configInfoFuture.get();
      if (config == null) {
         // TODO pattern for this is to log the exception from where
         // it is caught and rethrow a new exception that wraps the causing exception
         // with a description that is more suitable for human reading
         // eg throw new Exception(Util.getLocalizedString("error.vm.configInfo.failed"), e)
         throw new Exception(Util.getLocalizedString("error.vm.configInfo.failed"));
      }

      long t2 = System.currentTimeMillis() - t0 - t1;

      // manipulate config as needed
      initConfigInfo(config);

      // sort ovf properties
      Util.sortOVFProperties(config.vAppConfig);
      // format the contents of the ovf section to a more user readable format in case they need to be validated
      formatOvfSections(config);

      long t3 = System.currentTimeMillis() - t0 - t1 - t2;

      // hw version specific part
      Future<ConfigOption> configOptionFuture = new ClientFutureImpl<ConfigOption>();

      // The extended query asks for the option of one guest: gos when it is given, otherwise the
      // VM's current guestId. If it throws anything, Error included, the plain query runs with no
      // key and no host into the same future, and the result may then hold descriptors for many
      // guests.
      try {
         EnvironmentBrowser.ConfigOptionQuerySpec query = new EnvironmentBrowser.ConfigOptionQuerySpec();
         if (!StringUtils.isEmpty(gos)) {
            query.guestId = new String[] { gos };
         } else {
            query.guestId = new String[] { config.guestId };
         }
         browser.queryConfigOptionEx(query, configOptionFuture);
      }
      catch (java.lang.Error err) {
         browser.queryConfigOption(null, null, configOptionFuture);
      }
      catch (java.lang.Exception ex) {
         browser.queryConfigOption(null, null, configOptionFuture);
      }

      // Two config target queries run side by side. This one fetches disks, devices and datastores
      // but no networks. The next one fetches only the networks specific to this VM. They are
      // merged once both are done.
      Future<ConfigTarget> configTargetFuture = queryTargetSkipNetworks(browser);

      Future<ConfigTarget> configNetworkFuture = queryTargetVmNetworks(browser);

      Future<ManagedObjectReference> dsBrowserFuture = new ClientFutureImpl<ManagedObjectReference>();
      browser.getDatastoreBrowser(dsBrowserFuture);

      Future<Capability> capabilityFuture = new ClientFutureImpl<Capability>();
      browser.queryTargetCapabilities(null, capabilityFuture);

      Future<ConfigOptionDescriptor[]> descriptorsFuture = new ClientFutureImpl<ConfigOptionDescriptor[]>();
      browser.queryConfigOptionDescriptor(descriptorsFuture);

      long t4 = System.currentTimeMillis() - t0 - t1 - t2 - t3;

      //
      // IMPORTANT: TODO: DS call needs to be performed before any of the blocking UI calls are made!!!
      // Meaning that we should plan to call it by the end of this method or start fetching data using DS
      // immediately and leave the rest of the env data for later
      //

      // point after main DS call
      QuerySpec qSpec = createVmConfigContextQuerySpec(vmRef);
      ResultSet result = QueryUtil.getData(this._dataService, qSpec);
      Map<String, Map<String, Object>> propertiesByType = createVmConfigContextResultMap(result);

      // extract values

      Map<String, Object> vmPropertiesByName = propertiesByType.get(VirtualMachine.class.getSimpleName());
      Map<String, Object> hostPropertiesByName = propertiesByType.get(HostSystem.class.getSimpleName());
      Map<String, Object> rpPropertiesByName = propertiesByType.get(ResourcePool.class.getSimpleName());
      Map<String, Object> clusterPropertiesByName = propertiesByType.get(ClusterComputeResource.class.getSimpleName());

      // Only the VM's own properties are required. Host, pool and cluster values may be missing
      // and are left null or false below.
      if (vmPropertiesByName == null) {
         // this is irrecoverable failure
         throw new Exception (Util.getLocalizedString("error.vm.configContext.failed"));
      }

      ManagedObjectReference parentVApp = (ManagedObjectReference)vmPropertiesByName.get(PARENT_VAPP_PROPERTY);
      RuntimeInfo rtInfo = (RuntimeInfo) vmPropertiesByName.get(RUNTIME_PROPERTY);
      String[] grantedPrivileges = (String[]) vmPropertiesByName.get("grantedPrivileges");

      Number hostCpuMhz = null;
      if (hostPropertiesByName != null) {
         hostCpuMhz =(Number) hostPropertiesByName.get(HOST_CPU_MHZ_PROPERTY);
      }

      Boolean isInCluster = false;

      // The result map is keyed by the type of each related object. When the VM's pool is a vApp,
      // its owner property arrives under VirtualApp rather than ResourcePool, so fall back to that
      // key.
      if (rpPropertiesByName == null && parentVApp !=null) {
         // in case VM is in vapp, vm.parentRp.owner is null
         rpPropertiesByName = propertiesByType.get(VirtualApp.class.getSimpleName());
      }

      // isInCluster stays false when no pool or vApp properties came back. Otherwise it is true
      // only when the pool's owner is a cluster.
      if (rpPropertiesByName != null) {
         ManagedObjectReference crRef = (ManagedObjectReference)rpPropertiesByName.get(RP_OWNER_PROPERTY);
         isInCluster = ManagedObjectUtil.isOfType(crRef, ClusterComputeResource.class);
      }

      // cluster-level data from the DS call
      VmConfigClusterData vmClusterData = null;
      // clusterData stays null when no cluster values came back. Its vsanPMemEnabled field may
      // itself be null.
      if (clusterPropertiesByName != null) {
         vmClusterData = new VmConfigClusterData();
         vmClusterData.vsanPMemEnabled =
               (Boolean) clusterPropertiesByName.get(CLUSTER_VSAN_PMEM_PROPERTY);
      }

      long t5 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4;

      // block on session call
      ConfigTarget target = (ConfigTarget)configTargetFuture.get();

      ConfigTarget targetNetworks = configNetworkFuture != null
            ? (ConfigTarget) configNetworkFuture.get()
                  : null;

      // The VM-specific network fields replace the ones in the main target, so every later reader
      // of target.network sees only this VM's networks.
      if (targetNetworks != null) {
         copyVmNetworks(targetNetworks, target);
      }

      long t6 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4 - t5;

      // Get the datastore that the VM is on from ds call
      ManagedObjectReference vmDatastore = getVmDatastore(target.datastore, config.files.vmPathName);
      VmStorageInfo storageInfo = Util.getVmStorageInfo(this._dataService, vmRef, vmDatastore);

      long t7 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4 - t5 - t6;

      // last blocking call
      ConfigOption option = (ConfigOption) configOptionFuture.get();

      // Descriptors are trimmed only when the VM's own guest was requested. When a different gos
      // is passed, the option is returned as the query produced it.
      if (StringUtils.isEmpty(gos) || gos.equals(config.guestId)) {
         // the query may return descriptors for all guestIds; keep only the one for the VM's guestId
         removeExtraGos(config.guestId, option);
      }
      // postconditions:
      //    1) the ConfigOption.guestOSDescriptor array only has 1 element
      //    2) the single element of the guestOSDescriptor array will have
      //       'id' == config.guestId.

      long t8 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4 - t5 - t6 - t7;

      // construct output
      VmConfigEnvironment env = new VmConfigEnvironment();
      env.configTarget = target;
      env.configOption = option;
      env.hostCapability = (Capability)capabilityFuture.get();
      env.powerState = rtInfo.powerState;
      env.parentVApp = parentVApp;
      env.ipPoolData = getIpPoolData(target, config);

      long t9 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4 - t5 - t6 - t7 - t8;

      env.isInCluster = isInCluster;
      env.clusterData = vmClusterData;
      env.hostCpuMhz = hostCpuMhz;
      env.datastoreBrowser = (ManagedObjectReference)dsBrowserFuture.get();
      env.descriptors = (ConfigOptionDescriptor[])descriptorsFuture.get();

      // The NPIV world wide names are also sent as hex strings alongside the raw config.
      String[] npivNodeWorldWideNameHexStrings = Util.formatAsHexStringArray(config.npivNodeWorldWideName);
      String[] npivPortWorldWideNameHexStrings = Util.formatAsHexStringArray(config.npivPortWorldWideName);

      VmConfigContext context = new VmConfigContext();
      context.environment = env;
      context.config = config;
      context.rtInfo = rtInfo;
      context.storageInfo = storageInfo;
      context.npivNodeWorldWideNameHexStrings = npivNodeWorldWideNameHexStrings;
      context.npivPortWorldWideNameHexStrings = npivPortWorldWideNameHexStrings;
      context.privileges = grantedPrivileges;

      long t10 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4 - t5 - t6 - t7 - t8 - t9;

      long t11 = System.currentTimeMillis() - t0;

      String timing = String.format(
            "\ngetVmConfigContext\n" +
                  "%1$d - Get EnvironmentBrowser\n" +
                  "%2$d - Get ConfigInfo\n" +
                  "%3$d - ConfigInfo manipulation\n" +
                  "%4$d - Fire all futures\n" +
                  "%5$d - Main DS call and data extraction\n" +
                  "%6$d - get ConfigTarget blocking call\n" +
                  "%7$d - VmStorageInfo DS call\n" +
                  "%8$d - get ConfigOption blocking call\n" +
                  "%9$d - VmConfigEnvironment creation + getIpPoolData\n" +
                  "%10$d - VmConfigContext creation\n" +
                  "\n\n" +
                  "TOTAL %11$d",
                  t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11);

      // add times to the context for performance reasons
      context.times = new VmConfigPefMetrics();
      context.times.javaTiming = timing;
      context.times.javaStartTime = t0;
      context.times.javaFinishTime = System.currentTimeMillis();

      if (_logger.isDebugEnabled()) {
         _logger.debug(timing);
      }

      return context;
   }

   private static Future<ConfigTarget> queryTargetSkipNetworks(EnvironmentBrowser browser) throws Exception {
      // common part
      return queryConfigTargetLite(browser, false);
   }

   private static Future<ConfigTarget> queryTargetVmNetworks(EnvironmentBrowser browser) throws Exception {
      return queryConfigTargetLite(browser, true);
   }

   /**
    * With fetchVmNetworks true, only networks are fetched, VM specific. With false, disks, devices
    * and datastores are fetched and networks are not. Each branch sets all five flags, so the spec
    * never depends on its defaults. A null Boolean fails on unboxing.
    */
   private static Future<ConfigTarget> queryConfigTargetLite(EnvironmentBrowser browser, Boolean fetchVmNetworks)
         throws Exception
   {
      Future<ConfigTarget> future = new ClientFutureImpl<ConfigTarget>();
      EnvironmentBrowser.ConfigTargetQuerySpec spec = new EnvironmentBrowser.ConfigTargetQuerySpec();

      if (fetchVmNetworks) {
         spec.includeDisks =
               spec.includeDevices =
               spec.includeDatastores = false;
         spec.includeNetworks =
               spec.vmSpecific = true;
      }
      else {
         spec.includeDisks =
               spec.includeDevices =
               spec.includeDatastores = true;
         spec.includeNetworks =
               spec.vmSpecific = false;
      }

      browser.queryConfigTargetSpec(null, spec, future);
      return future;
   }

   /**
    * All five network fields are overwritten, null values included. A field missing from src
    * therefore clears the value in dst and is never merged.
    */
   private static void copyVmNetworks(ConfigTarget src, ConfigTarget dst) {
      if (src == null || dst == null) {
         return;
      }

      dst.distributedVirtualPortgroup = src.distributedVirtualPortgroup;
      dst.distributedVirtualSwitch = src.distributedVirtualSwitch;
      dst.legacyNetworkInfo = src.legacyNetworkInfo;
      dst.network = src.network;
      dst.opaqueNetwork = src.opaqueNetwork;
   }

   /**
    * A slight variation on getVmConfigContext()
    * This api trims the configTarget.distributedVirtualPortgroup property to
    *    the portgroups the VM is connected to.
    */
   @type("VirtualMachine")
   public VmConfigContext getVmConfigContextLite(ManagedObjectReference vmRef, String gos)
         throws Exception
   {
      _logger.debug("getVmConfigContextLite");

      // Runs the full context query first, then trims its config target. The VM's networks come
      // from a separate direct call.
      VmConfigContext retVal = getVmConfigContext(vmRef, gos);
      VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);

      _logger.debug("invoke getNetwork()");
      ManagedObjectReference[] networks = vm.getNetwork();

      _logger.debug("invoke trimConfigTarget()");
      trimConfigTarget(retVal.environment.configTarget, networks);

      return retVal;
   }

   /**
    * Keeps only the distributed portgroups whose MOR value appears among the VM's networks.
    * Matching uses getValue alone, not type or server. The target is modified in place. If nothing
    * matches, the result is an empty array rather than null.
    */
   private static void trimConfigTarget(ConfigTarget target, ManagedObjectReference[] networks) {
      if (target == null || networks == null) {
         return;
      }

      DistributedVirtualPortgroupInfo[] fullList = target.distributedVirtualPortgroup;
      if (fullList == null) {
         return;
      }
      if (fullList.length == 0) {
         return;
      }

      HashSet<String> lookup = new HashSet<String>();
      for (ManagedObjectReference network: networks) {
         String key = network.getValue();
         lookup.add(key);
      }

      ArrayList<DistributedVirtualPortgroupInfo> shortList = new ArrayList<DistributedVirtualPortgroupInfo>();
      for (DistributedVirtualPortgroupInfo item: fullList) {
         ManagedObjectReference mor = item.portgroup;
         String pgKey = mor.getValue();
         if (lookup.contains(pgKey)) {
            shortList.add(item);
         }
      }

      // reduce the length of short array
      shortList.trimToSize();
      DistributedVirtualPortgroupInfo[] shortArray = new DistributedVirtualPortgroupInfo [shortList.size()];
      shortList.toArray(shortArray);

      // alter in-place, for now
      target.distributedVirtualPortgroup = shortArray;
   }

   /**
    * A template's networks come straight from its allNetwork property. Any other VM gets a
    * network-only, non VM-specific config target from its environment browser, matched against its
    * devices.
    */
   @type("VirtualMachine")
   public VAppIpPoolData getIpPoolData(ManagedObjectReference vmRef)
         throws Exception {
      // use get property service to get the VM config info
      ConfigInfo info = (ConfigInfo)
            QueryUtil.getProperty(this._dataService, vmRef, CONFIG_PROPERTY);
      if (info.template) {
         ManagedObjectReference[] networks = (ManagedObjectReference[])
               QueryUtil.getProperty(this._dataService, vmRef, NETWORK_PROPERTY);

         VAppIpPoolData data = IpPoolUtil.getIpPoolData(networks, this._dataService);
         return data;
      }

      // only the networks of the environment browser
      ManagedObjectReference browserRef = (ManagedObjectReference)
            QueryUtil.getProperty(this._dataService, vmRef, ENV_BROWSER_PROPERTY);

      EnvironmentBrowser browser =
            (EnvironmentBrowser)ManagedObjectUtil.getManagedObject(browserRef);

      EnvironmentBrowser.ConfigTargetQuerySpec onlyNetworksSpec = new EnvironmentBrowser.ConfigTargetQuerySpec(
            /* includeDatastores */false,
            /* includeNetworks */true,
            /* includeDisks */false,
            /* includeDevices */false,
            /* vmSpecific */false);

      ConfigTarget target = EnvironmentBrowserUtil.queryConfigTarget(browser, null, onlyNetworksSpec);
      VAppIpPoolData data = getIpPoolData(target, info);
      return data;
   }

   /**
    * Picks one descriptor in this order: an exact guestId match, then the otherGuest descriptor,
    * then the first element. The descriptors array must be non-null and non-empty. The chosen
    * descriptor is renamed to guestId, so callers always find the id they asked for.
    */
   private void removeExtraGos(String guestId, ConfigOption option) {
      // The query may return ALL guestid descriptors regardless of the guestid requested.
      // For performance reasons, we're only interested in one descriptor: the one for the guestId
      // of the VM being reconfigured.
      GuestOsDescriptor[] descriptors = option.guestOSDescriptor;

      GuestOsDescriptor descriptor = findGuest(descriptors, guestId);
      if (descriptor != null) {
         // success
         option.guestOSDescriptor = new GuestOsDescriptor[] { descriptor };
         return;
      }

      if (descriptor == null) {
         String backupId = GuestOsDescriptor.GuestOsIdentifier.otherGuest.name();
         descriptor = findGuest(descriptors, backupId);
      }

      if (descriptor == null) {
         // if empty handed, return the descriptor for the first entry
         descriptor = descriptors[0];
      }

      // alter descriptor to look as it was called for by the caller
      descriptor.setId(guestId);
      option.guestOSDescriptor = new GuestOsDescriptor[] { descriptor };
   }

   private GuestOsDescriptor findGuest(GuestOsDescriptor[] descriptors, String guestId) {
      for (GuestOsDescriptor item: descriptors) {
         if (item.id.equals(guestId)) {
            return item;
         }
      }

      return null;
   }

   /**
    * Gets the {@link CustomizationSpecInfo}[] for the provided VM MOR.
    *
    * @param vmRef The reference of the VM for which to get the available customization
   *               {@link CustomizationSpecItem}s
    * @return The {@link CustomizationSpecInfo}[]
    * @throws Exception
    */
   @type("VirtualMachine")
   public CustomizationSpecInfo[] getCustomizationSpecs(ManagedObjectReference vmRef, String guestId)
         throws Exception {
      // These asserts only run when assertions are enabled, so a null argument otherwise fails
      // later at the dereference.
      assert vmRef != null;

      VcService service = VimSessionUtil.getService(vmRef.getServerGuid());
      CustomizationSpecManager manager =
            (CustomizationSpecManager)ManagedObjectUtil
            .getManagedObject(service.getServiceInstanceContent().customizationSpecManager);

      // Resource check runs before the spec list is read. Any failure is logged and rethrown
      // unchanged.
      try {
         // Check for existing and accesible file based customization specs for the guest OS
         manager.checkResources(guestId);

         CustomizationSpecInfo[] result = manager.getInfo();
         return result;
      } catch (Exception e) {
         _logger.error("exception in getCustomizationSpecs", e);
         throw e;
      }
   }

   /**
    * Gets the {@link CustomizationSpecItem} for the provided name.
    *
    * @param vmRef The reference of the VM for which to get the customization
    * {@link CustomizationSpecItem}
    * @param name The name of the {@link CustomizationSpecItem} to get
    * @return The {@link CustomizationSpecItem}
    * @throws Exception
    */
   @type("VirtualMachine")
   public CustomizationSpecItem getCustomizationSpec(ManagedObjectReference vmRef, String name)
         throws Exception {
      assert vmRef != null;
      assert (!name.isEmpty());

      VcService service = VimSessionUtil.getService(vmRef.getServerGuid());
      CustomizationSpecManager manager =
            (CustomizationSpecManager)ManagedObjectUtil
            .getManagedObject(service.getServiceInstanceContent().customizationSpecManager);

      // Any failure, including a missing name, is logged and rethrown unchanged.
      try {
         CustomizationSpecItem result = manager.get(name);
         return result;
      } catch (Exception e) {
         _logger.error("exception in getCustomizationSpec", e);
         throw e;
      }
   }

   /**
    * Gets whether the Name/IP setting value is set for the provided VC MOR.
    *
    * @param rootFolderRef - Root Folder reference for the specific VC
    * @return True if the Name/IP setting is defined, false otherwise
    * @throws Exception
    */
   @type("Folder")
   public Boolean getIsNameIpGeneratorDefined(ManagedObjectReference rootFolderRef) throws Exception {
      assert rootFolderRef != null;
      assert ManagedObjectUtil.isRootFolder(rootFolderRef);

      OptionManager optionManager = getOptionManager(rootFolderRef);

      // An InvalidName fault means the setting key is not defined on this server. Any other
      // failure propagates to the caller.
      try {
         optionManager.queryView(NAME_IP_GENERATOR);
      } catch (InvalidName ex) {
         return false;
      }
      return true;
   }


   @type("VirtualMachine")
   public SdrsRuleInfo[] getSdrsRulesData(ManagedObjectReference vmRef)
         throws Exception {
      assert vmRef != null;
      try {
         SdrsRulesManager ruleManager =
               new SdrsRulesManager(this._dataService);

         SdrsRuleInfo[] sdrsRules = ruleManager.getSdrsRules(vmRef);

         return sdrsRules;
      } catch (Exception e) {
         _logger.error("exception in getSdrsRules", e);
         throw e;
      }
   }

   /**
    * Returns all settings for this resource
    *
    * @param objRef
    * @return
    * @throws Exception
    */
   @type("EnvironmentBrowser,VirtualMachine,HostSystem,ClusterComputeResource,ComputeResource,Datacenter,ResourcePool,VirtualApp")
   public ConfigOptionDescriptor[] getOptionDescriptors(ManagedObjectReference objRef)
         throws Exception {
      _logger.debug("getOptionDescriptors");
      assert objRef != null;

      ManagedObjectReference moRef = null;
      // A pool or vApp is first replaced by its owning compute resource, so it then takes the
      // branch for that type.
      if (ManagedObjectUtil.isOfType(objRef, ResourcePool.class)
            || ManagedObjectUtil.isOfType(objRef, VirtualApp.class))
      {
         objRef = (ManagedObjectReference)QueryUtil
               .getProperty(_dataService, objRef, RP_OWNER_PROPERTY);
      }

      // A host has no environment browser of its own. The one from its parent compute resource is
      // used, and the first related result wins. With no parent result, moRef stays null and null
      // is returned.
      if (ManagedObjectUtil.isOfType(objRef, HostSystem.class)) {
         String targetType = ComputeResource.class.getSimpleName();
         PropertyValue [] propValue = QueryUtil.getPropertyForRelatedObjects(this._dataService, objRef,
               HOST_CR_RELATIONSHIP, targetType, ENV_BROWSER_PROPERTY);
         if (propValue.length > 0) {
            moRef = (ManagedObjectReference) propValue[0].value;
         }
      }

      else if (ManagedObjectUtil.isOfType(objRef, ClusterComputeResource.class)
            || ManagedObjectUtil.isOfType(objRef, ComputeResource.class)
            || ManagedObjectUtil.isOfType(objRef, VirtualMachine.class))
      {
         moRef = (ManagedObjectReference)QueryUtil
               .getProperty(_dataService, objRef, ENV_BROWSER_PROPERTY);
      }

      else {
         // Only EnvironmentBrowser and Datacenter should reach this point. Both expose
         // queryConfigOptionDescriptor directly.
         assert  (ManagedObjectUtil.isOfType(objRef, EnvironmentBrowser.class)
               || ManagedObjectUtil.isOfType(objRef, Datacenter.class));
         moRef = objRef;
      }

      if (moRef == null) {
         _logger.debug("EnvironmentBrowser is unset");
         return null;
      }

      ConfigOptionDescriptor[] optionDescriptors;

      // Anything that is not an EnvironmentBrowser here is treated as a Datacenter.
      if (ManagedObjectUtil.isOfType(moRef, EnvironmentBrowser.class)) {

         EnvironmentBrowser envBrowser = (EnvironmentBrowser)ManagedObjectUtil
               .getManagedObject(moRef);
         assert envBrowser != null;

         _logger.debug("invoke queryConfigOptionDescriptor() for env browser.");
         optionDescriptors = envBrowser.queryConfigOptionDescriptor();

      } else { //is dc
         Datacenter dc = (Datacenter) ManagedObjectUtil
               .getManagedObject(moRef);
         assert dc != null;

         _logger.debug("invoke queryConfigOptionDescriptor() for dc.");
         optionDescriptors = dc.queryConfigOptionDescriptor();
      }

      return optionDescriptors;
   }


   /**
    * Returns all settings for this resource that can be created on computeResource
    * For instance if objRef is an HostSystem and it is part of a ClusterComputeResource,
    * this method will filter the ConfigOptionDescriptor[] for Cluster settings.
    *
    * @param objRef
    * @return
    * @throws Exception
    */
   @type("EnvironmentBrowser,VirtualMachine,HostSystem,ClusterComputeResource,ComputeResource,Datacenter,ResourcePool,VirtualApp")
   public ConfigOptionDescriptor[] getOptionDescriptorsWithCreateSupported(ManagedObjectReference objRef)
         throws Exception
   {
      // Descriptors are fetched unfiltered first. The filter also receives the original objRef, so
      // it can judge create support from that object.
      ConfigOptionDescriptor[] unfilteredOptionDescriptors = getOptionDescriptors(objRef);
      VmOptionDescriptorFilter filter = new VmOptionDescriptorFilter();
      return filter.filterCreateSupported(unfilteredOptionDescriptors, objRef);
   }

   @type("VmwareDistributedVirtualSwitch")
   public DistributedVirtualPort getDistributedVirtualPort(ManagedObjectReference ref, String port) throws Exception {
      DistributedVirtualPort retVal = null;
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch)ManagedObjectUtil.getManagedObject(ref);

      PortCriteria criteria = new PortCriteria();
      criteria.portKey = new String[1];
      criteria.portKey[0] = port;

      // Asks only for the one port key, and returns the first port found or null.
      DistributedVirtualPort[] ports = dvs.fetchPorts(criteria);
      if (ports != null && ports.length > 0) {
         retVal = ports[0];
      }

      return retVal;
   }

   /**
    * Builds a key-to-LUN map, then looks up the LUN with the given UUID, searching multipath units
    * first and the plug store topology after. An empty string is returned when there is no storage
    * system or no match.
    */
   @type("HostSystem")
   public String getCanonicalName(ManagedObjectReference hostRef, String lunUUID) throws Exception {

      HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      ConfigManager mgr = host.getConfigManager();
      ManagedObjectReference storageRef = mgr.getStorageSystem();
      if (storageRef == null) {
         return "";
      }

      StorageSystem storage = (StorageSystem) ManagedObjectUtil.getManagedObject(storageRef);
      StorageDeviceInfo storageCfg = storage.getStorageDeviceInfo();

      HashMap<String, ScsiLun> map = new HashMap<String, ScsiLun>();
      for (ScsiLun scsiLun: storageCfg.scsiLun) {
         map.put(scsiLun.key, scsiLun);
      }

      // from multiPathInfo
      for (MultipathInfo.LogicalUnit item: storageCfg.multipathInfo.lun) {
         if (map.containsKey(item.lun)) {
            ScsiLun scsiLun = map.get(item.lun);
            if (scsiLun.uuid.equals(lunUUID)) {
               return scsiLun.canonicalName;
            }
         }
      }

      // from plugStoreTopology
      for (PlugStoreTopology.Device device: storageCfg.plugStoreTopology.device) {
         if (map.containsKey(device.lun)) {
            ScsiLun scsiLun = map.get(device.lun);
            if (StringUtils.equals(scsiLun.uuid, lunUUID)) {
               return scsiLun.canonicalName;
            }
         }
      }

      return "";
   }

   /**
    * Get the default hardware version key of the parent {@link ComputeResource}
    * data from the DataService
    *
    * @param moRef the {@link HostSystem} whose data is requested
    * @return the default hardware version key of the parent CR,
    *         if any; null otherwise
    */
   @type("HostSystem")
   public String getDefaultHardwareVersionKey(ManagedObjectReference moRef) throws Exception {

      // Reads the property from the host's parent compute resource. The first related result wins,
      // and null is returned when none exists.
      String targetType = ComputeResource.class.getSimpleName();
      PropertyValue [] propValue = QueryUtil.getPropertyForRelatedObjects(this._dataService, moRef,
            HOST_CR_RELATIONSHIP, targetType, DEFAULT_HW_VERSION_KEY_PROPERTY);
      if (propValue.length > 0) {
         return (String) propValue[0].value;
      }
      return null;
   }

   /**
    * Get the {@link VmConfigEnvironment} given the specified
    * {@link EnvironmentBrowser} and parameters
    *
    * @param browserRef the {@link EnvironmentBrowser} MOR to query.
    * @param params contains the individual query parameters.
    */
   @type("EnvironmentBrowser")
   public VmConfigEnvironment getVmConfigEnvironment(ManagedObjectReference browserRef, VmConfigEnvParams params)
         throws Exception {
      _logger.debug("getVmConfigEnvironment");
      long t0 = System.currentTimeMillis();

      // input validation
      assert (browserRef != null);

      EnvironmentBrowser browser =
            (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(browserRef);
      assert (browser != null);

      Future<ConfigOption> configOptionFuture = new ClientFutureImpl<ConfigOption>();
      // All four browser queries start before the blocking Data Service call for host CPU speed,
      // so they overlap with it. params.host may be null, in which case the browser's own defaults
      // apply and hostCpuMhz stays null.
      browser.queryConfigOption(params.key, params.host, configOptionFuture);

      Future<ConfigTarget> configTargetFuture = new ClientFutureImpl<ConfigTarget>();
      browser.queryConfigTarget(params.host, configTargetFuture);

      Future<Capability> capabilityFuture = new ClientFutureImpl<Capability>();
      browser.queryTargetCapabilities(params.host, capabilityFuture);

      Future<ManagedObjectReference> dsBrowserFuture = new ClientFutureImpl<ManagedObjectReference>();
      browser.getDatastoreBrowser(dsBrowserFuture);

      // get host cpu clock frequency, required to calculate VM CPU shares
      Number hostCpuMhz = null;
      if (params.host != null) {
         _logger.debug("fetching host's CPU clock frequency");
         hostCpuMhz =
            (Number) QueryUtil.getProperty(_dataService, params.host, HOST_CPU_MHZ_PROPERTY);
      }

      long t1 = System.currentTimeMillis() - t0;

      VmConfigEnvironment env = new VmConfigEnvironment();
      env.configTarget = (ConfigTarget)configTargetFuture.get();

      long t2 = System.currentTimeMillis() - t0 - t1;

      env.configOption = (ConfigOption)configOptionFuture.get();

      long t3 = System.currentTimeMillis() - t0 - t1 - t2;

      env.hostCapability = (Capability)capabilityFuture.get();
      env.datastoreBrowser = (ManagedObjectReference)dsBrowserFuture.get();
      // No VM exists yet, so power state, parent vApp and cluster membership take fixed defaults
      // instead of being queried.
      env.powerState = VirtualMachine.PowerState.poweredOff; // reasonable default
      env.parentVApp = null; // reasonable default
      // IP pool data here is matched against the option's default devices, because there are no VM
      // devices.
      env.ipPoolData = getIpPoolData(env.configTarget, env.configOption);

      long t4 = System.currentTimeMillis() - t0 - t1 - t2 - t3;

      env.isInCluster = null; // reasonable default
      // do not query storage drs info which is going to be used during
      // virtual disk provisioning policy selection in edit mode only

      env.hostCpuMhz = hostCpuMhz;

      long t5 = System.currentTimeMillis() - t0;

      if (_logger.isDebugEnabled()) {
         _logger.debug(
               String.format("\ngetVmConfigEnvironment\n" +
                     "%1$d - host CPU DS call\n" +
                     "%2$d - get ConfigTarget blocking call\n" +
                     "%3$d - get ConfigOption blocking call\n" +
                     "%4$d - ipPoolData DS call\n" +
                     "\n\n" +
                     "TOTAL %5$d",
                     t1, t2, t3, t4, t5));
      }

      return env;
   }

   /**
    * Updates the VM Config Environment based on the specified ResourcePool and
    * VmConfigEnvParams parameters.
    */
   @type("ResourcePool,VirtualApp")
   public VmConfigEnvironment getVmConfigEnvironmentForPool(
         ManagedObjectReference resPoolRef,
         VmConfigEnvParams vmConfigEnvParams)
               throws Exception {
      // Get ComputeResource
      ManagedObjectReference cr = (ManagedObjectReference) QueryUtil
            .getProperty(this._dataService, resPoolRef, "owner");
      // Get EnvironmentBrowser from ComputeResource
      ManagedObjectReference envBrowser = (ManagedObjectReference) QueryUtil
            .getProperty(this._dataService, cr, "environmentBrowser");
      VmConfigEnvironment configEnvironment =
            getVmConfigEnvironment(envBrowser, vmConfigEnvParams);
      // Only guest OS descriptors that support creation are kept, and deprecated device options
      // are dropped. Both lists are replaced on the returned environment's own ConfigOption.
      configEnvironment.configOption.setGuestOSDescriptor(GuestOsDescriptorFilter.filterCreateSupported(configEnvironment.configOption.guestOSDescriptor));
      configEnvironment.configOption.hardwareOptions.setVirtualDeviceOption(VirtualDeviceOptionFilter.filterDeprecated(configEnvironment.configOption.hardwareOptions.virtualDeviceOption));
      return configEnvironment;
   }

   /**
    * Method that returns provider supported data stores
    *
    * @param browserRef - Environment Browser managed object reference
    * @param hostSystemRef - The host context. If ref is null value will be ignored
    *
    * @return object with supported data stores
    * @throws Exception in case of Data Service/VIM access exception (ex: host not
    *         accessible)
    */
   @type("EnvironmentBrowser")
   public DatastoreInfo[] getEnvironmentBrowserDatastoreInfo(ManagedObjectReference browserRef, ManagedObjectReference hostSystemRef)
   throws Exception {
      _logger.debug("getEnvironmentBrowserDatastoreInfo");
      assert(browserRef != null);

      EnvironmentBrowser eBrowser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(browserRef);
      assert(eBrowser != null);

      EnvironmentBrowser.ConfigTargetQuerySpec onlyDatastoresSpec = new EnvironmentBrowser.ConfigTargetQuerySpec(
         /* includeDatastores */ true,
         /* includeNetworks */   false,
         /* includeDisks */      false,
         /* includeDevices */    false,
         /* vmSpecific */        false);
      // A null hostSystemRef lets the browser answer for its whole compute resource.
      ConfigTarget configTarget = EnvironmentBrowserUtil.queryConfigTarget(eBrowser, hostSystemRef, onlyDatastoresSpec);

      return configTarget.datastore;
   }

   /**
    * Method that returns all supported datastores for a HostSystem, ComputeResource, ClusterComputeResource
    *
    * @param destination - HostSystem, ComputeResource or ClusterComputeResource MOR
    *
    * @return DatastoreInfo[] with supported datastores
    * @throws Exception in case of Data Service/VIM access exception
    */
   @type("HostSystem,ComputeResource,ClusterComputeResource")
   public DatastoreInfo[] getComputeResourceDatastoreInfo(ManagedObjectReference destination) throws Exception {
      ManagedObjectReference destinationHost = null;
      ManagedObjectReference computeResourceRef;

      // For a host, the datastore query runs on its parent compute resource and is restricted to
      // that host. For a compute resource or cluster, no host is passed.
      if (ManagedObjectUtil.isOfType(destination, HostSystem.class)) {
         computeResourceRef = (ManagedObjectReference) QueryUtil
               .getProperty(this._dataService, destination, HOST_CR_RELATIONSHIP);
         destinationHost = destination;
      } else {
         computeResourceRef = destination;
      }

      ComputeResource cr = (ComputeResource) ManagedObjectUtil.getManagedObject(computeResourceRef);
      ManagedObjectReference environmentBrowserRef = cr.getEnvironmentBrowser();
      EnvironmentBrowser environmentBrowser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(environmentBrowserRef);

      EnvironmentBrowser.ConfigTargetQuerySpec onlyDatastoresSpec = new EnvironmentBrowser.ConfigTargetQuerySpec(
         /* includeDatastores */ true,
         /* includeNetworks */   false,
         /* includeDisks */      false,
         /* includeDevices */    false,
         /* vmSpecific */        false);
      ConfigTarget configTarget = EnvironmentBrowserUtil.queryConfigTarget(environmentBrowser, destinationHost, onlyDatastoresSpec);

      return configTarget.datastore;
   }

   /**
    * Replaces null affinity, affinity sets and CPU feature masks with empty values, and a null
    * numCoresPerSocket with 1, so consumers of the context can read them without null checks.
    * config.hardware must be non-null.
    */
   private static void initConfigInfo(ConfigInfo config) {

      assert config != null;

      if (config.cpuAffinity == null) {
         config.cpuAffinity = new AffinityInfo();
      }

      if (config.cpuAffinity.affinitySet == null) {
         config.cpuAffinity.affinitySet = new int[]{};
      }

      if (config.memoryAffinity == null) {
         config.memoryAffinity = new AffinityInfo();
      }

      if (config.memoryAffinity.affinitySet == null) {
         config.memoryAffinity.affinitySet = new int[]{};
      }

      if (config.cpuFeatureMask == null) {
         config.cpuFeatureMask = new CpuIdInfo[]{};
      }

      // Names and file paths from the server carry escaped special characters. They are unescaped
      // here so they read as entered and can be compared as plain text.
      config.name = MixedUtil.unescapeVimEntityNameSpecialChars(config.name);

      if (config.files != null) {
         config.files.vmPathName = MixedUtil.unescapeVimEntityNameSpecialChars(config.files.vmPathName);
         config.files.logDirectory = MixedUtil.unescapeVimEntityNameSpecialChars(config.files.logDirectory);
         config.files.snapshotDirectory = MixedUtil.unescapeVimEntityNameSpecialChars(config.files.snapshotDirectory);
         config.files.suspendDirectory = MixedUtil.unescapeVimEntityNameSpecialChars(config.files.suspendDirectory);
      }

      // A missing cores-per-socket value is treated as one core per socket.
      if (config.hardware.numCoresPerSocket == null) {
         config.hardware.numCoresPerSocket = 1;
      }
   }

   /**
    * For a VM not yet created there are no devices of its own, so the option's default devices
    * stand in for them.
    */
   private VAppIpPoolData getIpPoolData(ConfigTarget target, ConfigOption option)
         throws Exception {
      if (target == null || option == null) {
         return null;
      }

      // match the networks against the default devices
      VirtualDevice[] devices = option.defaultDevice;
      NetworkInfo[] networkInfos = target.network;

      return getIpPoolData(networkInfos, devices);
   }

   /**
    * For an existing VM, match against the devices in its current config.
    */
   private VAppIpPoolData getIpPoolData(ConfigTarget target, ConfigInfo info)
         throws Exception {

      if (target == null || info == null) {
         return null;
      }

      // match the networks against the VM's devices
      VirtualDevice[] devices = info.hardware.device;
      NetworkInfo[] networkInfos = target.network;

      return getIpPoolData(networkInfos, devices);
   }

   /**
    * A network is kept when at least one Ethernet card in devices is backed by a device whose name
    * equals the network's name. The resulting list may be empty, and it is still passed on to the
    * IP pool lookup.
    */
   private VAppIpPoolData getIpPoolData(NetworkInfo[] networkInfos, VirtualDevice[] devices)
         throws Exception {

      if (networkInfos == null || devices == null) {
         return null;
      }

      List<ManagedObjectReference> networkList = new ArrayList<ManagedObjectReference>();



      for (NetworkInfo networkInfo: networkInfos) {
         if (hasNetwork(devices, networkInfo)) {
            // The network's MOR is what the IP pool lookup takes, not its name.
            networkList.add(networkInfo.network.network);
         }
      }

      ManagedObjectReference[] networks = networkList.toArray(
            new ManagedObjectReference[networkList.size()]);
      VAppIpPoolData ipPoolData = IpPoolUtil.getIpPoolData(networks,
            this._dataService);

      return ipPoolData;
   }

   private static boolean hasNetwork(VirtualDevice[] devices, NetworkInfo networkInfo) {

      // cross ref networkInfo with devices
      for (VirtualDevice device: devices) {
         // Only cards with a named device backing can match. Cards with any other backing type
         // never count as connected here.
         if (device instanceof VirtualEthernetCard) {

            VirtualEthernetCard card = (VirtualEthernetCard)device;
            if (card.backing instanceof VirtualDevice.DeviceBackingInfo)
            {
               VirtualDevice.DeviceBackingInfo backing = (VirtualDevice.DeviceBackingInfo)card.backing;
               if (backing.deviceName.equals(networkInfo.name)) {
                  return true;
               }
            }

         }


      }

      return false;
   }

   /**
    * Section contents are replaced in place with a styled form, so later validation sees the
    * formatted text.
    */
   private static void formatOvfSections(ConfigInfo vmConfig) throws Exception {
      VmConfigInfo vappConfig = vmConfig.vAppConfig;

      if (vappConfig == null) {
         return;
      }

      OvfSectionInfo[] sections = vappConfig.ovfSection;

      if (sections == null) {
         return;
      }

      // format the contents for each one of the sections
      for (OvfSectionInfo section : sections) {
         String origContent = section.getContents();
         String styledContent = OvfUtil.styleOvfSection(origContent);
         section.setContents(styledContent);
      }
   }

   /**
    * With exactly one datastore, that datastore is returned without checking the path. Otherwise
    * the path must begin with the bracketed name and a space. For example, "[ds1] vm1/vm1.vmx"
    * matches a datastore named "ds1" but not one named "ds". Null is returned for empty input or
    * no match.
    */
   private ManagedObjectReference getVmDatastore(DatastoreInfo[] dsInfos, String vmPathName) {
      if (ArrayUtils.isEmpty(dsInfos) || StringUtils.isEmpty(vmPathName)) {
         return null;
      }

      if (dsInfos.length == 1) {
         return dsInfos[0].datastore.datastore;
      }

      // Extract the datastore name from the vmPathName and with that determine the MOR
      for (DatastoreInfo dsInfo : dsInfos) {
         StringBuilder builder = new StringBuilder().append("[").append(dsInfo.name).append("] ");
         if (vmPathName.startsWith(builder.toString())) {
            return dsInfo.datastore.datastore;
         }
      }
      return null;
   }

   /**
    * Uses the setting manager of the server that owns ref, as found by its server GUID.
    */
   private OptionManager getOptionManager(ManagedObjectReference ref) throws Exception {
      String serverGuid = ref.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serverGuid);
      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      OptionManager optionManager = (OptionManager)ManagedObjectUtil
            .getManagedObject(content.setting);
      return optionManager;
   }

   /**
    * Get the {@link VmCdromContext} given the specified {@link VirtualMachine}
    *
    * @param vmRef the {@link VirtualMachine} whose context should be returned.
    */
   @type("VirtualMachine")
   public VmCdromContext getVmCdromContext(ManagedObjectReference vmRef) throws Exception {
      // A null vmRef gives null. Datastores and CD-ROM backings come from one host-less config
      // target query.
      if (vmRef == null) {
         return null;
      }

      VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);
      EnvironmentBrowser browser = (EnvironmentBrowser)ManagedObjectUtil.getManagedObject(vm.getEnvironmentBrowser());
      final VmCdromContext retVal = new VmCdromContext();

      ConfigTarget target = browser.queryConfigTarget(null);
      retVal.datastore = target.datastore;
      retVal.cdRom = target.cdRom;
      retVal.datastoreBrowser = browser.getDatastoreBrowser();

      return retVal;
   }
}
