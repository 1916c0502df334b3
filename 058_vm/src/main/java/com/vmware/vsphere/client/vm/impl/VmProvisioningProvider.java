/*
 * Serves data-service property requests about virtual machines and the places they can be created,
 * returning the option, target and configuration data that VM creation and editing need. Most
 * methods turn a managed object reference into a server object or property, query its environment
 * browser, and return the result. getVmConfigContext starts several environment-browser calls as
 * futures, runs one data-service query for VM, host and resource-pool properties while they are
 * pending, then waits on the futures and assembles a VmConfigContext. Private helpers fill in the
 * fetched ConfigInfo, narrow guest OS descriptors and port groups, find the VM's home datastore,
 * and build IP pool data from the networks behind the VM's Ethernet cards.
 */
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
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.util.OvfUtil;
import com.vmware.vsphere.client.ippool.util.IpPoolUtil;
import com.vmware.vsphere.client.ippool.vapp.VAppIpPoolData;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleInfo;
import com.vmware.vsphere.client.util.envbrowser.EnvironmentBrowserUtil;
import com.vmware.vsphere.client.vm.config.VmConfigContext;
import com.vmware.vsphere.client.vm.config.VmConfigEnvParams;
import com.vmware.vsphere.client.vm.config.VmConfigEnvironment;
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
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property Provider for VM provisioning and configuration data.
 */
public class VmProvisioningProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(VmProvisioningProvider.class);

   private static final String CONFIG_PROPERTY = "config";
   
   private static final String RUNTIME_PROPERTY = "runtime";
   
   private static final String ENV_BROWSER_PROPERTY = "environmentBrowser";
   
   /**
    * Dotted path that getDefaultHardwareVersionKey reads on the host's parent compute resource,
    * not on the host itself.
    */
   private static final String DEFAULT_HW_VERSION_KEY_PROPERTY = "configurationEx.defaultHardwareVersionKey";
   
   /**
    * Read only for VM templates, where every network the template refers to is handed to
    * IpPoolUtil without matching against devices.
    */
   private static final String NETWORK_PROPERTY = "allNetwork";

   private static final String HOST_PROPERTY = "host";
   
   /**
    * Relation followed from a host to its owning compute resource by getOptionDescriptors,
    * getDefaultHardwareVersionKey and getComputeResourceDatastoreInfo.
    */
   private static final String HOST_CR_RELATIONSHIP = "parent";
   
   /**
    * Host property path for CPU clock in MHz. createVmConfigContextResultMap stores the value
    * under this same string, so getVmConfigContext must look it up with this constant.
    */
   private static final String HOST_CPU_MHZ_PROPERTY = "summary.hardware.cpuMhz";
   
   private static final String HOST_VC_IP_PROPERTY = "summary.managementServerIp";
   
   private static final String PARENT_VAPP_PROPERTY = "parentVApp";
   
   private static final String RP_PROPERTY = "resourcePool";
   
   /**
    * Property of a resource pool or vApp naming the compute resource that owns it;
    * getVmConfigContext tests its type to set isInCluster.
    */
   private static final String RP_OWNER_PROPERTY = "owner";
   
   /**
    * Option-manager view key probed by getIsNameIpGeneratorDefined; when the key is absent,
    * queryView throws InvalidName.
    */
   private static final String NAME_IP_GENERATOR = "config.guestcust.name-ip-generator";
   
   /**
    * Source of every property read and relation lookup made by this provider.
    */
   private final DataService _dataService;
   
   private final QueryExecutor _queryExecutor;

   /**
    * Keeps both collaborators as given for the life of the provider; no other field is ever
    * assigned.
    */
   public VmProvisioningProvider(DataService dataService, QueryExecutor queryExecutor) {
      this._dataService = dataService;
      this._queryExecutor = queryExecutor;
   }
   
   /**
    * Builds one data-service query rooted at the VM. In a single round trip it fetches the VM's
    * runtime, parentVApp and grantedPrivileges, the CPU speed of the host reached through the host
    * relation, and the owner of the pool reached through the resourcePool relation.
    * createVmConfigContextResultMap later splits the answer by resource type.
    */
   private static QuerySpec createVmConfigContextQuerySpec(ManagedObjectReference vmRef) {
      ResourceSpec rSpec = new ResourceSpec();
      // The identity constraint limits the query to this one VM, which is why the result handling
      // reads only items[0].
      rSpec.constraint = QueryUtil.createObjectIdentityConstraint(vmRef);
      
      PropertySpec vmPropSpec = new PropertySpec();
      vmPropSpec.type = VirtualMachine.class.getSimpleName();
      vmPropSpec.propertyNames = new String[] {
         RUNTIME_PROPERTY,
         PARENT_VAPP_PROPERTY,
         "grantedPrivileges"
      };
      
      PropertySpec hostPropSpec = new PropertySpec();
      hostPropSpec.type = HostSystem.class.getSimpleName();
      // With a relation set, the property spec applies to the related host, so its values come
      // back carrying the host's reference as resourceObject rather than the VM's.
      hostPropSpec.relation = HOST_PROPERTY;
      hostPropSpec.propertyNames = new String[] {
         HOST_CPU_MHZ_PROPERTY,
      };
      
      PropertySpec rpPropSpec = new PropertySpec();
      rpPropSpec.type = ResourcePool.class.getSimpleName();
      // Same pattern for the VM's resource pool; the owner value is tagged with the pool's own
      // reference and type.
      rpPropSpec.relation = RP_PROPERTY;
      rpPropSpec.propertyNames = new String[] {
         RP_OWNER_PROPERTY
      };
      
      rSpec.propertySpecs = new PropertySpec[]{vmPropSpec, hostPropSpec, rpPropSpec};
      
      QuerySpec qSpec = new QuerySpec();
      qSpec.resourceSpec = rSpec;
      return qSpec;
   }
   
   /**
    * Regroups the flat property list of the single result item into a map keyed by the type of
    * each value's resource reference, each entry mapping property name to value. For example, a
    * host CPU value of 2400 ends up at result.get("HostSystem").get("summary.hardware.cpuMhz").
    * The method returns an empty map, never null, when the result set or its items are missing.
    */
   private static Map<String, Map<String, Object>> createVmConfigContextResultMap(ResultSet vmConfigContextResult) {
      Map<String, Map<String, Object>> resultMap = new HashMap<String, Map<String, Object>>();
      
      // An empty map lets the caller see the failure as a missing VirtualMachine entry rather than
      // as a null map.
      if (vmConfigContextResult == null || vmConfigContextResult.items == null) {
         _logger.error("Empty result set for getVmConfigContext Data Service call");
         return resultMap;
      }
      
      // A partial error is only logged; any properties that did come back are still used.
      if (vmConfigContextResult.error != null) {
         _logger.warn("Error while retrieving some getVmConfigContext properties", vmConfigContextResult.error);
      }
      
      //there will always be one item since getVmConfigContext is an IDR for Virtual Machine
      ResultItem vmResultItem = vmConfigContextResult.items[0];
      // If the same type and property name appear twice, the later value overwrites the earlier
      // one.
      for(PropertyValue propValue : vmResultItem.properties){
         // Values not tied to a managed object reference have no type to file them under, so they
         // are skipped.
         if (!(propValue.resourceObject instanceof ManagedObjectReference)) {
            _logger.warn("Unexpected data retrieved in getVmConfigContext data request");
            continue;
         }
         ManagedObjectReference resource = (ManagedObjectReference)propValue.resourceObject;
         String resourceType = resource.getType();
         Map<String,Object> resourceValues = resultMap.get(resourceType);
         if (resourceValues == null) {
            resourceValues = new HashMap<String,Object>();
            resultMap.put(resourceType, resourceValues);
         }
         resourceValues.put(propValue.propertyName, propValue.value);
      }
      return resultMap;
   }
   
   /*
    * OSGI method
    */
   @type("VirtualMachine")
   public ConfigTarget getVmConfigTarget(ManagedObjectReference vmRef) throws Exception {
      // Resolves the VM's environment browser and asks it for the config target, blocking until
      // the answer arrives. A null VM reference gives null rather than an error.
      _logger.debug("getVmConfigTarget");

      if (vmRef == null) {
         return null;
      }

      ConfigTarget retVal;
      VirtualMachine vm;
      vm = (VirtualMachine)
         ManagedObjectUtil.getManagedObject(vmRef);

      EnvironmentBrowser browser;
      browser = (EnvironmentBrowser)
         ManagedObjectUtil.getManagedObject(vm.getEnvironmentBrowser());

      // No host is passed, so the result is not narrowed to one particular host.
      retVal = browser.queryConfigTarget(null);
      _logger.debug("exiting getVmConfigTarget");

      return retVal;
   }
   
   /**
    * OSGI property provider method
    */
   @type(value = "VirtualMachine")
   public VmConfigContext getVmConfigContext(ManagedObjectReference vmRef, String gos)
                                             throws Exception {
      
      // Assembles the full editing context for one VM. The environment browser and ConfigInfo are
      // fetched first because every later call needs them. Config option, config target, datastore
      // browser, capabilities and option descriptors are then all started as futures, and the
      // data-service query runs while they are in flight. The gos parameter picks the guest OS the
      // config option is queried for.
      _logger.debug("getVmConfigContext");

      // t0 anchors a chain of step timings t1 to t11. Each one subtracts all earlier ones, so it
      // measures a single step; only the debug log at the end reads them.
      long t0 = System.currentTimeMillis();// time measuring, debug
      
      VirtualMachine virtualMachine = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);

      // Get EnvironmentBrowser
      Future<ManagedObjectReference> browserFuture = new ClientFutureImpl<ManagedObjectReference>();
      // Asynchronous call: the client fills the future later and this returns at once, so the
      // config request below goes out in parallel.
      virtualMachine.getEnvironmentBrowser(browserFuture);

      // Get ConfigInfo
      Future<ConfigInfo> configInfoFuture = new ClientFutureImpl<ConfigInfo>();
      virtualMachine.getConfig(configInfoFuture);      

      // call browser.queryConfigOption, query.queryConfigTarget, browser.getDatastoreBrowser, Browser.QueryTargetCapabilities asynchronously
      
      // get EnvironmentBrowser from the future
      EnvironmentBrowser browser = (EnvironmentBrowser) ManagedObjectUtil
            .getManagedObject(browserFuture.get());

      long t1 = System.currentTimeMillis() - t0; //time measuring, t1 = time for retreiving the browser

      // get the configuration from the future
      ConfigInfo config = configInfoFuture.get();
      // Without ConfigInfo none of the later steps (guest id, file paths, devices) can run, so the
      // request fails with a localized message.
      if(config == null){
    	  throw new Exception(Util.getLocalizedString("error.vm.configInfo.failed"));
      }
      
      long t2 = System.currentTimeMillis() - t0 - t1;// time measuring, t2 = time for retreiving the configuration
      
      // Must run before getVmDatastore, which compares the unescaped vmPathName against datastore
      // names. It must also run before the config is put into the context, so callers never see
      // null affinity or feature-mask fields.
      initConfigInfo(config);
      
      // The return value is not used, so any effect lands on config.vAppConfig itself, which is
      // the object returned in the context.
      Util.sortOVFProperties(config.vAppConfig);
      
      formatOvfSections(config);
      
      long t3 = System.currentTimeMillis() - t0 - t1 - t2;//time measuring, t3 = time for configuration processing
      
      Future<ConfigOption> configOptionFuture = new ClientFutureImpl<ConfigOption>();
      try {
    	  // Query the config option for the requested guest id (or the VM's own),
    	  // falling back to the plain config option query on failure.
    	  EnvironmentBrowser.ConfigOptionQuerySpec query = new EnvironmentBrowser.ConfigOptionQuerySpec();
    	  // A non-empty gos asks for that guest's options. Null or "" falls back to the VM's
    	  // configured guestId.
    	  if (gos != null && !gos.isEmpty())
    	  {
    		  query.guestId = new String[] { gos };
    	  }
    	  else
    	  {
    		  query.guestId = new String[] { config.guestId };
    	  }
    	  browser.queryConfigOptionEx(query, configOptionFuture);    	
      }
      catch (Error err)
      {
    	  // If building or sending the extended query throws, even as an Error, the plain query
    	  // with no key and no host is issued on the same future, so the later
    	  // configOptionFuture.get() still has a producer.
    	  browser.queryConfigOption(null, null, configOptionFuture);
      }
      catch (Exception ex)
      {
    	  browser.queryConfigOption(null, null, configOptionFuture);
      }
      
      Future<ConfigTarget> configTargetFuture = new ClientFutureImpl<ConfigTarget>();
      // These calls only start work; nothing blocks until the get() calls further down.
      browser.queryConfigTarget(null, configTargetFuture);
      
      Future<ManagedObjectReference> dsBrowserFuture = new ClientFutureImpl<ManagedObjectReference>();
      browser.getDatastoreBrowser(dsBrowserFuture);
      
      Future<Capability> capabilityFuture = new ClientFutureImpl<Capability>();
      browser.queryTargetCapabilities(null, capabilityFuture);

      Future<ConfigOptionDescriptor[]> descriptorsFuture = new ClientFutureImpl<ConfigOptionDescriptor[]>();
      browser.queryConfigOptionDescriptor(descriptorsFuture);
      
      long t4 = System.currentTimeMillis() - t0 - t1 - t2 - t3;//time measuring, t4 = time for collecting of the future instances 
      
      QuerySpec qSpec = createVmConfigContextQuerySpec(vmRef);
      // Synchronous data-service call made while the futures above are still pending, so its
      // latency overlaps theirs.
      ResultSet result = QueryUtil.getData(_dataService, qSpec);
      Map<String, Map<String, Object>> propertiesByType = createVmConfigContextResultMap(result);
      
      Map<String, Object> vmPropertiesByName = propertiesByType.get(VirtualMachine.class.getSimpleName());
      Map<String, Object> hostPropertiesByName = propertiesByType.get(HostSystem.class.getSimpleName());
      Map<String, Object> rpPropertiesByName = propertiesByType.get(ResourcePool.class.getSimpleName());
      
      //config will not be null at this stage - no need to check vmPropertiesByName for config
      if(vmPropertiesByName == null){
    	  // A missing VirtualMachine entry means the query gave nothing usable (see
    	  // createVmConfigContextResultMap), and the runtime info needed below would be absent.
    	  throw new Exception(Util.getLocalizedString("error.vm.configContext.failed"));
      }
      
      ManagedObjectReference parentVApp = (ManagedObjectReference)vmPropertiesByName.get(PARENT_VAPP_PROPERTY);
      RuntimeInfo rtInfo = (RuntimeInfo)vmPropertiesByName.get(RUNTIME_PROPERTY);
      String [] grantedPrivileges = (String[])vmPropertiesByName.get("grantedPrivileges");
      
      Number hostCpuMhz = null;
      // The host entry may be absent; hostCpuMhz then stays null in the environment.
      if (hostPropertiesByName != null) {
         hostCpuMhz = (Number) hostPropertiesByName.get(HOST_CPU_MHZ_PROPERTY);
      }
      
      // Stays false when neither a pool owner nor a vApp owner is found.
      Boolean isInCluster = false;
      // The map is keyed by resource type, so when there is no ResourcePool entry and the VM has a
      // parent vApp, the owner is looked for among the VirtualApp-typed results.
      if(rpPropertiesByName == null && parentVApp != null){
         rpPropertiesByName = propertiesByType.get(VirtualApp.class.getSimpleName());
      }
      
      if(rpPropertiesByName != null){
         ManagedObjectReference crRef = (ManagedObjectReference)rpPropertiesByName.get(RP_OWNER_PROPERTY);
         // Only a ClusterComputeResource owner counts as a cluster; a standalone ComputeResource
         // owner gives false.
         isInCluster = ManagedObjectUtil.isOfType(crRef, ClusterComputeResource.class);
      }
      
      long t5 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4;//time measuring, t5 = time for Data Service call
      
      // get ConfigTarget
      ConfigTarget target = configTargetFuture.get();
      
      long t6 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4 - t5;//time measuring, t6 = time for get ConfigTarget blocking call
      
      // Get VM Datastore from ConfigInfo AND ConfigTarget
      ManagedObjectReference vmDatastore =
            getVmDatastore(target.datastore, config.files.vmPathName);
      // vmDatastore may be null when no datastore matched; it is passed on as is.
      VmStorageInfo storageInfo = Util.getVmStorageInfo(_dataService, vmRef, vmDatastore);

      long t7 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4 - t5 - t6;
      
      // get ConfigOption
      ConfigOption option = configOptionFuture.get();
      
      // Remove extra guestOsDescriptors from the configOption.
      if (gos == null || gos.isEmpty() || gos.equals(config.guestId))
      {
    	  // Narrowing happens only when the option was queried for the VM's own guest id; for any
    	  // other requested guest, every descriptor is kept. removeExtraGos throws if
    	  // config.guestId has no descriptor, which fails the whole request.
    	  removeExtraGos(config.guestId, option);
      }
      
      long t8 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4 - t5 - t6 - t7;//time measuring, t8 = time for get ConfigOption blocking call

      // Filled from the data-service results and the futures; capabilityFuture is waited on here.
      VmConfigEnvironment env = new VmConfigEnvironment();
      env.configTarget = target;
      env.configOption = option;
      env.hostCapability = capabilityFuture.get();
      // The power state comes from the data-service runtime value, not from ConfigInfo.
      env.powerState = rtInfo.powerState;
      env.parentVApp = parentVApp;
      // IP pool data covers only the target networks that back one of the VM's current Ethernet
      // cards.
      env.ipPoolData = getIpPoolData(target, config);
      
      long t9 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4 - t5 - t6 - t7 - t8;//time measuring
      
      env.isInCluster = isInCluster;

      
      env.hostCpuMhz = hostCpuMhz;
      // The datastore browser and descriptor futures are collected last, so their waits overlap
      // all the work above.
      env.datastoreBrowser = dsBrowserFuture.get();
      env.descriptors = descriptorsFuture.get();
      // convert wwn items to hex strings
      String[] npivNodeWorldWideNameHexStrings =
            Util.formatAsHexStringArray(config.npivNodeWorldWideName);
      // Hex copies of the NPIV world wide names are carried next to the raw values, which stay in
      // config.
      String[] npivPortWorldWideNameHexStrings =
            Util.formatAsHexStringArray(config.npivPortWorldWideName);

      // The context shares the same config, target and option objects that were adjusted above,
      // not copies of them.
      VmConfigContext context = new VmConfigContext();
      context.environment = env;
      context.config = config;
      context.rtInfo = rtInfo;
      context.storageInfo = storageInfo;
      context.npivNodeWorldWideNameHexStrings = npivNodeWorldWideNameHexStrings;
      context.npivPortWorldWideNameHexStrings = npivPortWorldWideNameHexStrings;
      context.privileges = grantedPrivileges;
      
      long t10 = System.currentTimeMillis() - t0 - t1 - t2 - t3 - t4 - t5 - t6 - t7 - t8 - t9;//time measuring;
      long t11 = System.currentTimeMillis() - t0;//time measuring, t11 = overall time
      
      // The timing string is built only when debug logging is on, so its formatting cost is
      // skipped otherwise.
      if(_logger.isDebugEnabled()){
    	  //time unit is millisecond
		  _logger.debug(String.format(
				"\ngetVmConfigContext\n%1$d - Get EnvironmentBrowser\n%2$d - Get ConfigInfo\n%3$d - ConfigInfo manipulation\n%4$d - Fire all futures\n"
								  + "%5$d - Main DS call and data extraction\n%6$d - get ConfigTarget blocking call\n%7$d - VmStorageInfo DS call\n"
								  + "%8$d - get ConfigOption blocking call\n%9$d - VmConfigEnvironment creation + getIpPoolData\n%10$d - VmConfigContext creation\n"
								  + "\n\nTOTAL %11$d", t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11));
      }
      return context;
   }   
   
   
   /**
    * Get a trimmed down version of VmConfigContext containing only portgroups that are reachable from the VM:
    * VmConfigContext.VmEnvironment.VmConfigTarget.DistributedVirtualPortgroupInfo
    * 
    * @param vmRef the vm reference.
    * @param gos the GuestOS id of interest. if null or empty, use the VM's
    * @return the lighter version of VmConfigContext
    * @throws Exception
    */
   @type(value = "VirtualMachine")
   public VmConfigContext getVmConfigContextLite(ManagedObjectReference vmRef, String gos)
                                                 throws Exception {
      
      // Builds the full context, then cuts its distributed port group list down to the groups that
      // appear in the VM's network list. The VM's networks are read by a separate blocking call
      // after the context is built.
      _logger.debug("getVmConfigContextLite");
      
      VmConfigContext retVal = getVmConfigContext(vmRef, gos);
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
      _logger.debug("invoke getNetwork()");
      ManagedObjectReference[] networks = vm.getNetwork();
      _logger.debug("invoke trimConfigTarget()");
      // Changes retVal.environment.configTarget in place, so the trimmed array is what the
      // returned context holds.
      trimConfigTarget(retVal.environment.configTarget, networks);
      return retVal;
   }
   /**
    * Trim the DistributedVirtualPortgroup array to include only portgroups reachable from the network list.
    * Nothing is done if the target, the networks or the portgroup array is null, or the portgroup array is empty.
    * @param target the vmConfig.environment.configTarget, which contains distributedVirtualPortgroup array.
    * @param networks the VM.getNetwork array of the VM.
    */
   private static void trimConfigTarget(ConfigTarget target, ManagedObjectReference[] networks){
      // Returning early leaves the port group array untouched, so missing input never turns into
      // an empty list of reachable groups.
      if (target == null) {
         return;
      }
      if (networks == null) {
         return;
      }

      // guard: no list of portgroups to trim
      DistributedVirtualPortgroupInfo[] fullList = target.distributedVirtualPortgroup;
      if (fullList == null) {
         return;
      }
      if (fullList.length == 0) return;

      // what networks can the VM access?
      HashSet<String> lookup = new HashSet<String>();
      // Only reference values are collected; the reference type and server are not compared.
      for (ManagedObjectReference network : networks) {
         String key = network.getValue();
         lookup.add(key);
      }
      
      ArrayList<DistributedVirtualPortgroupInfo> shortList = new ArrayList<DistributedVirtualPortgroupInfo>();
      
      // SIDE EFFECT WARNING:
      // I am replacing the DistributedVirtualPortgroupInfo array in the ConfigTarget member with
      // an array containing only the PGs that can be reached from the VM.
      // add a PG to the cull list if it is in the 'fullList' and it is reachable from the VM
      for (DistributedVirtualPortgroupInfo item : fullList) {
         // Example: networks with values n1 and n2, and port groups n1, n3, n2, give a new array
         // of n1 and n2 in their original order.
         ManagedObjectReference mor = item.portgroup;
         String pgKey = mor.getValue();
         if (lookup.contains(pgKey)) {
            shortList.add(item);
         }
      }

      // clean up ram I am not using.
      shortList.trimToSize();

      // change the ConfigTarget.distributedVirtualPortgroup 
      DistributedVirtualPortgroupInfo[] shortArray = new DistributedVirtualPortgroupInfo[shortList.size()];
      shortList.toArray(shortArray);
      // The new array holds exactly the kept entries; if no group is reachable it has length zero,
      // not null.
      target.distributedVirtualPortgroup = shortArray;
      return;
   }
   
   
   /**
    * OSGI property provider method
    * Get IP pool information
    */
   @type(value = "VirtualMachine")
   public VAppIpPoolData getIpPoolData(ManagedObjectReference vmRef) throws Exception {
      // Templates skip the environment browser: their IP pool data comes from every network they
      // reference. For other VMs, the networks used are those in a network-only config target that
      // also back one of the VM's Ethernet cards.
      ConfigInfo info = (ConfigInfo) QueryUtil.getProperty(_dataService, vmRef, CONFIG_PROPERTY);
      if (info.template) {
         ManagedObjectReference[] networks = (ManagedObjectReference[])
               QueryUtil.getProperty(_dataService, vmRef, NETWORK_PROPERTY);
         VAppIpPoolData data = IpPoolUtil.getIpPoolData(networks, _dataService);
         return data;
      }

      // get browser
      ManagedObjectReference browserRef = (ManagedObjectReference) QueryUtil.getProperty(
            _dataService, vmRef, ENV_BROWSER_PROPERTY);
      EnvironmentBrowser browser = (EnvironmentBrowser) ManagedObjectUtil
            .getManagedObject(browserRef);

      // get target
      EnvironmentBrowser.ConfigTargetQuerySpec onlyNetworksSpec = new EnvironmentBrowser.ConfigTargetQuerySpec(
            false, true, false, false, false);
      // Only the second flag of the spec is set, and the result is used solely for its network
      // list.
      ConfigTarget target = EnvironmentBrowserUtil.queryConfigTarget(browser, null,
            onlyNetworksSpec);
      // Uses the ConfigInfo overload, so networks are matched against info.hardware.device.
      VAppIpPoolData data = getIpPoolData(target, info);
      return data;
   }

   /*
    * Removes from the configOption all guestOsDescriptors except the one for the given guestId.
    */
  private void removeExtraGos(String guestId, ConfigOption option) throws Exception {
	   // Replaces the descriptor array with a one-element array holding the first descriptor whose
	   // id equals guestId, dropping any later duplicates. If nothing matches, the array is left
	   // as it was and an exception is thrown.
	   for (GuestOsDescriptor descriptor : option.guestOSDescriptor) {
		   if (descriptor.id.equals(guestId)){
			   option.guestOSDescriptor = new GuestOsDescriptor[] { descriptor };
			   return;
		   }
	   }
	   _logger.error("guestId '" + guestId + "' is not found in option.guestOSDescriptor array");
	   throw new Exception("Invalid guestId in ConfigInfo");
   }

   /*
    * Gets a list of all available customazization specs
    @params
    	*vmref: a reference to the vm
    	*String guestId: a String of the guest Id
    @returns:
    	Customizatinon Spec Info array
    @throws:
    	Exceptions
   */

   @type("VirtualMachine")
    public CustomizationSpecInfo[] getCustomizationSpecs(ManagedObjectReference vmRef, String guestId)
            throws Exception
   {
   
	   // The assert only runs when the JVM has assertions enabled.
	   assert (vmRef != null);

	   VcService service;
	   // The server GUID in the reference picks the server session whose customization spec
	   // manager is used.
	   service = VimSessionUtil.getService(vmRef.getServerGuid());

	   CustomizationSpecManager manager;
	   manager = (CustomizationSpecManager)
	         ManagedObjectUtil.getManagedObject(service.getServiceInstanceContent().customizationSpecManager);
	   
	   
	   try {
		   // checkResources runs for the guest id before the specs are listed. If it or getInfo
		   // throws, the exception is logged and rethrown unchanged.
		   manager.checkResources(guestId);
		   CustomizationSpecInfo[] result;
		   result = manager.getInfo();
		   return result;
	   } catch (Exception e) {
		   _logger.error("exception in getCustomizationSpecs", e);
		 throw e;
	   }   
	      
   }
   
   /*
    * Gets the existing customization with the given name   * @params:
    	* vmRef: a reference to the vm
    	* String name: name of the requested spec 
    @returns:
    	CustomizationSpecItem

    @throws:
    	Exceptions
    */
   @type("VirtualMachine")
   public CustomizationSpecItem getCustomizationSpec(ManagedObjectReference vmRef, String name)
	            throws Exception
	   {
	   
	      // Both asserts run only with assertions enabled; they require a reference and a
	      // non-empty spec name.
	      assert (vmRef != null);
	      assert !name.isEmpty();
		  VcService service;
		  service = VimSessionUtil.getService(vmRef.getServerGuid());
		  CustomizationSpecManager manager;
		  manager = (CustomizationSpecManager)
		 	        ManagedObjectUtil.getManagedObject(service.getServiceInstanceContent().customizationSpecManager);   
		  try {
		     CustomizationSpecItem result;
		     // Looks up the spec by its exact name; any exception is logged and rethrown.
		     result = manager.get(name);
		     return result;
		  } catch (Exception e) {
			  _logger.error("exception in getCustomizationSpec", e);
			  throw e;
		  } 
	   }
   /*
    * Gets a boolean for whether the NameIpGenerator is defined
    */
   @type("Folder")
   public Boolean getIsNameIpGeneratorDefined(ManagedObjectReference rootFolderRef) throws Exception{

	   // The second assert limits calls to the root folder, whose server GUID locates the option
	   // manager.
	   assert rootFolderRef != null;
	   assert ManagedObjectUtil.isRootFolder(rootFolderRef);
	   
	   OptionManager optionManager = getOptionManager(rootFolderRef);
	   try{
	  	 // The value returned is thrown away; only an InvalidName exception matters and yields
	  	 // false. Any other exception propagates instead of giving an answer.
	  	 optionManager.queryView(NAME_IP_GENERATOR);
	   }catch (InvalidName ex){
	   	return false;
	   }
	   return true;
   }

  /*
   *  Get SdrsRuleInfo[] for a given VM.
   */
  @type("VirtualMachine")
    public SdrsRuleInfo[] getSdrsRulesData(ManagedObjectReference vmRef) throws Exception {
     assert (vmRef != null);

    try {
        // A new rules manager is built on the shared data service for each call; failures are
        // logged and rethrown.
        SdrsRulesManager ruleManager = new SdrsRulesManager(_dataService);
        SdrsRuleInfo[] sdrsRules = ruleManager.getSdrsRules(vmRef);
        return sdrsRules;
     } catch (Exception e) {
       _logger.error("exception in getSdrsRules", e);
       throw e;
     }
  }

   /*
    * OSGI property provider method
    * Get the optionDescriptors of the VM
    */
   @type(value = "EnvironmentBrowser,VirtualMachine,HostSystem,ClusterComputeResource,ComputeResource,Datacenter,ResourcePool,VirtualApp")
   public ConfigOptionDescriptor[] getOptionDescriptors(ManagedObjectReference objRef)
         throws Exception {
      // Maps the input to an object that can answer queryConfigOptionDescriptor. Pools and vApps
      // are first replaced by their owning compute resource. Hosts resolve to their parent compute
      // resource's environment browser. Compute resources and VMs use their own browser. Browsers
      // and datacenters are used directly.
      _logger.debug("getOptionDescriptors");
      assert objRef != null;

      ManagedObjectReference moRef = null;
      
      if(ManagedObjectUtil.isOfType(objRef, ResourcePool.class) ||
    		  ManagedObjectUtil.isOfType(objRef, VirtualApp.class)){
    	  // Reassigning objRef lets the owner fall into the compute-resource branch below.
    	  objRef = (ManagedObjectReference) QueryUtil.getProperty(_dataService, objRef, RP_OWNER_PROPERTY);
      }
      
      if (ManagedObjectUtil.isOfType(objRef, HostSystem.class)) {
         String targetType = ComputeResource.class.getSimpleName();
         PropertyValue[] propValue = QueryUtil.getPropertyForRelatedObjects(
               _dataService, objRef, HOST_CR_RELATIONSHIP, targetType, ENV_BROWSER_PROPERTY);

         // Only the first related compute resource is used. An empty result leaves moRef null, and
         // the method then returns null.
         if (propValue.length > 0) {
            moRef = (ManagedObjectReference) propValue[0].value;
         }
      } else if (ManagedObjectUtil.isOfType(objRef, ClusterComputeResource.class)
            || ManagedObjectUtil.isOfType(objRef, ComputeResource.class)
            || ManagedObjectUtil.isOfType(objRef, VirtualMachine.class)) {
         // The environment browser property may be unset, which is handled by the null check
         // below.
         moRef = (ManagedObjectReference) QueryUtil.getProperty(_dataService, objRef,
               ENV_BROWSER_PROPERTY);
      } else {
         // Any other type is expected to be a browser or datacenter; with assertions off it is
         // used as is.
         assert (ManagedObjectUtil.isOfType(objRef, EnvironmentBrowser.class) 
               || ManagedObjectUtil.isOfType(objRef, Datacenter.class));
         moRef = objRef;
      }

      if (moRef == null) {
         _logger.debug("EnvironmentBrowser is unset");
         return null;
      }
      
      ConfigOptionDescriptor[] optionDescriptors;
      // A datacenter is the only other type that reaches this point, so its own descriptor query
      // is used in the else branch.
      if (ManagedObjectUtil.isOfType(moRef, EnvironmentBrowser.class)) {
         EnvironmentBrowser envBrowser = (EnvironmentBrowser) ManagedObjectUtil
               .getManagedObject(moRef);
         assert envBrowser != null;
         
         _logger.debug("invoke queryConfigOptionDescriptor() for env browser.");
         optionDescriptors = envBrowser.queryConfigOptionDescriptor();
      } else {
         Datacenter dc = (Datacenter) ManagedObjectUtil.getManagedObject(moRef);
         assert dc != null;
         
         _logger.debug("invoke queryConfigOptionDescriptor() for dc.");
         optionDescriptors = dc.queryConfigOptionDescriptor();

      }      

      return optionDescriptors;
   }
   
   /*
    * OSGI property provider method 
    * Get the optionDescriptors of the VM filtered with creatSupported = true
    */
   @type(value = "EnvironmentBrowser,VirtualMachine,HostSystem,ClusterComputeResource,ComputeResource,Datacenter,ResourcePool,VirtualApp")
   public ConfigOptionDescriptor[] getOptionDescriptorsWithCreateSupported(ManagedObjectReference objRef) throws Exception{
      
	   // The list may be null when no browser was found. The filter gets the caller's original
	   // objRef, because reassigning the parameter inside getOptionDescriptors does not change
	   // this variable.
	   ConfigOptionDescriptor[] unfilteredOptionDescriptors = getOptionDescriptors(objRef);

	  VmOptionDescriptorFilter filter = new VmOptionDescriptorFilter();
      return filter.filterCreateSupported(unfilteredOptionDescriptors, objRef);
   }
   
   /*
    * OSGI property provider method
    * Get distributed virtual port
    */
   @type(value = "VmwareDistributedVirtualSwitch")
   public DistributedVirtualPort getDistributedVirtualPort(ManagedObjectReference ref, String port) throws Exception{

      // Fetches ports by a single key on the switch and returns the first one, or null when none
      // come back.
      DistributedVirtualPort retVal = null;
      DistributedVirtualSwitch dvs = 
         (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(ref);

      PortCriteria criteria = new PortCriteria();
      criteria.portKey = new String [1];
      criteria.portKey[0] = port;
      DistributedVirtualPort[] ports = dvs.fetchPorts(criteria);
      if(ports != null && ports.length > 0){
         retVal = ports[0];
      }
      return retVal;
   }

   /**
    * 
    * OSGI property provider method
    * 
    * @param hostRef
    * @param lunUUID
    * @return canonical name
    * @throws Exception
    */

   @type("HostSystem")
   public String getCanonicalName(ManagedObjectReference hostRef, String lunUUID) throws Exception {

      // Finds the canonical name of the SCSI LUN whose uuid equals lunUUID. LUNs referenced by
      // multipath info are searched first, then those referenced by plug-store topology devices.
      // Returns "" when the host has no storage system or nothing matches.
      HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      ConfigManager mgr = host.getConfigManager();
      
      ManagedObjectReference storageRef = mgr.getStorageSystem();
      if(storageRef == null) {
            return "";
      }
      
      StorageSystem storage = (StorageSystem) ManagedObjectUtil
            .getManagedObject(storageRef);
      
      StorageDeviceInfo storageCfg = storage.getStorageDeviceInfo();
      
      // LUNs are indexed by key so the lun keys in multipath and topology entries resolve
      // directly; with duplicate keys the last LUN wins.
      HashMap<String,ScsiLun> map = new HashMap<String,ScsiLun>();
      for (ScsiLun scsiLun : storageCfg.scsiLun) {
            map.put(scsiLun.key,scsiLun);
      }
      
      // Entries whose lun key is not in the map are skipped.
      for (MultipathInfo.LogicalUnit item : storageCfg.multipathInfo.lun) {
            if (map.containsKey(item.lun)) {
                  ScsiLun scsiLun = map.get(item.lun);
                  if (scsiLun.uuid.equals(lunUUID)) {
                        return scsiLun.canonicalName;
                  }
             }
      }
      for (PlugStoreTopology.Device device : storageCfg.plugStoreTopology.device) {
            
            if (map.containsKey(device.lun)) {
                  ScsiLun scsiLun = map.get(device.lun);
                  // Objects.equals also accepts a null uuid on either side.
                  if (Objects.equals(scsiLun.uuid, lunUUID)) {
                        return scsiLun.canonicalName;
                  }
            }
      }

      return "";
   }
   
   /*
    * OSGI property provider method
    * Returns whether the VC of the given object is of version MN next or later.
    */
   @type(value = "HostSystem,ClusterComputeResource,Datacenter")
   public Boolean getIsDefaultHwVersionSupported(ManagedObjectReference moRef) throws Exception {
      
      // Only the reference's server GUID matters, so any object on the same server gives the same
      // answer.
      String vcGuid = moRef.getServerGuid();
      
      return VcServiceUtil.isMNnextVcOrLater(vcGuid);
   }
   
   @type(value = "HostSystem")
   public String getDefaultHardwareVersionKey(ManagedObjectReference moRef) throws Exception {
      
      // The key is read from the host's parent compute resource. The first returned value is used,
      // and null is returned when no related value comes back.
      String targetType = ComputeResource.class.getSimpleName();
      PropertyValue[] propValue = QueryUtil.getPropertyForRelatedObjects(
            _dataService, moRef, HOST_CR_RELATIONSHIP, targetType, DEFAULT_HW_VERSION_KEY_PROPERTY);

      if (propValue.length > 0) {
         return (String)propValue[0].value;
      }
      return null;

   }

   /*
    * OSGI property provider method
    */
   @type(value = "EnvironmentBrowser")
   public VmConfigEnvironment getVmConfigEnvironment(ManagedObjectReference browserRef, VmConfigEnvParams  params) 
	         throws Exception {
	   	
	   // Builds a VmConfigEnvironment when no VM exists yet. Four browser queries run as futures
	   // using params.key and params.host, the host CPU speed is read synchronously meanwhile, and
	   // the futures are then awaited. Power state is fixed to poweredOff, parentVApp and
	   // isInCluster are left null, and IP pool data is matched against the config option's
	   // default devices.
	   _logger.debug("getVmConfigEnvironment");
	   long t0 = System.currentTimeMillis(); //time measuring
	   	
       assert browserRef != null;
   	   
       EnvironmentBrowser browser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(browserRef);
       assert browser != null;
   	   
       Future<ConfigOption> configOptionFuture = new ClientFutureImpl<ConfigOption>();
       // params is dereferenced directly, so it must not be null. key chooses the config option
       // and host narrows the queries to one host.
       browser.queryConfigOption(params.key, params.host, configOptionFuture);

       Future<ConfigTarget> configTargetFuture = new ClientFutureImpl<ConfigTarget>();
       browser.queryConfigTarget(params.host, configTargetFuture);
       
       Future<Capability> capabilityFuture = new ClientFutureImpl<Capability>();
       browser.queryTargetCapabilities(params.host, capabilityFuture);
       
       Future<ManagedObjectReference> dsBrowserFuture = new ClientFutureImpl<ManagedObjectReference>();
       browser.getDatastoreBrowser(dsBrowserFuture);
       
       // fetch the host's CPU clock frequency
       Number hostCpuMhz = null;
       // Without a host there is nothing to read a CPU speed from, so hostCpuMhz stays null.
       if (params.host != null) {
          _logger.debug("fetching host's CPU clock frequency");
          hostCpuMhz = (Number)QueryUtil.getProperty(_dataService, params.host, HOST_CPU_MHZ_PROPERTY);
       }		        
       	        
       long t1 = System.currentTimeMillis() - t0;
       
       VmConfigEnvironment env = new VmConfigEnvironment();

       // Blocking starts here; the target is awaited before the option so t2 and t3 time each wait
       // separately.
       env.configTarget = configTargetFuture.get();
             
       long t2 = System.currentTimeMillis() - t0 - t1;
       env.configOption = configOptionFuture.get();
       
       long t3 = System.currentTimeMillis() - t0 - t1 - t2;
       env.hostCapability = capabilityFuture.get();
       env.datastoreBrowser = dsBrowserFuture.get();
       // Fixed value, since no VM exists here to read a power state from.
       env.powerState = VirtualMachine.PowerState.poweredOff;
       env.parentVApp = null;
       // Uses the ConfigOption overload, so networks are matched against option.defaultDevice
       // rather than an existing VM's devices.
       env.ipPoolData = getIpPoolData(env.configTarget, env.configOption);
       
       long t4 = System.currentTimeMillis() - t0 - t1 - t2 - t3;
       
       // null rather than false: cluster membership is not worked out on this path.
       env.isInCluster= null;
       
       env.hostCpuMhz = hostCpuMhz;
       
       long t5 = System.currentTimeMillis() - t0;
       
       if(_logger.isDebugEnabled()){
    	   _logger.debug(String.format(
					"\ngetVmConfigEnvironment\n%1$d - host CPU DS call\n%2$d - get ConfigTarget blocking call\n"
									  + "%3$d - get ConfigOption blocking call\n%4$d - ipPoolData DS call\n\n\nTOTAL %5$d", t1, t2, t3, t4, t5));
       }
       
       return env;
    }
   
   /*
    * OSGI property provider method for resourcePool and vApps
    * Retrieves the ConfigEnvironment for resourcePool and vApps child object.
    * The filtering of deprecated hardware options and unsupported guestOSes
    * is also applied in this method.
    * 
    * @param resPoolRef
    * @param vmConfigEnvParams
    * @return configEnvironment
    * @throws Exception
    */
   @type(value = "ResourcePool,VirtualApp")
   public VmConfigEnvironment getVmConfigEnvironmentForPool(ManagedObjectReference resPoolRef,  VmConfigEnvParams vmConfigEnvParams) throws Exception{
      // get the compute resource owner
      ManagedObjectReference cr = (ManagedObjectReference) QueryUtil.getProperty(
            _dataService, resPoolRef, RP_OWNER_PROPERTY);
      
      // get the environment browser            
      ManagedObjectReference envBrowser = (ManagedObjectReference) QueryUtil.getProperty(
            _dataService, cr, ENV_BROWSER_PROPERTY);
            
      // The pool's owning compute resource supplies the environment browser, which then goes
      // through getVmConfigEnvironment with the caller's params.
      VmConfigEnvironment configEnvironment = getVmConfigEnvironment(envBrowser, vmConfigEnvParams);
      
      // Filter unsupported guest OS types and deprecated hardware options
      configEnvironment.configOption.setGuestOSDescriptor(
            GuestOsDescriptorFilter.filterCreateSupported(configEnvironment.configOption.guestOSDescriptor));      
      // Both filters replace arrays on the returned configOption: guest descriptors are first cut
      // to create-supported ones, then deprecated device options are removed.
      configEnvironment.configOption.hardwareOptions.setVirtualDeviceOption(
    		  VirtualDeviceOptionFilter.filterDeprecated(configEnvironment.configOption.hardwareOptions.virtualDeviceOption));
      
      return configEnvironment;
   }      
   
   /**
    * OSGI property provider method
    * Returns the array of datastore info objects from the ConfigTarget for given 
    * EnvironmentBrowser and host.
    * 
    * @param browserRef
    * @param hostSystemRef
    * @throws Exception
    */
   @type(value = "EnvironmentBrowser")
   public DatastoreInfo[] getEnvironmentBrowserDatastoreInfo(
         ManagedObjectReference browserRef, ManagedObjectReference hostSystemRef) throws Exception {
      // Queries a datastore-only config target for the given host and returns its datastore array.
      // The host may be null, in which case the query is not narrowed to one host.
      _logger.debug("getEnvironmentBrowserDatastoreInfo");
      assert (browserRef != null);

      EnvironmentBrowser eBrowser = (EnvironmentBrowser) ManagedObjectUtil
            .getManagedObject(browserRef);
      assert (eBrowser != null);

      EnvironmentBrowser.ConfigTargetQuerySpec onlyDatastoresSpec = new EnvironmentBrowser.ConfigTargetQuerySpec(
            true, false, false, false, false);
      // Only the first flag of the spec is set, matching the datastore-only use of the result.
      ConfigTarget configTarget = EnvironmentBrowserUtil.queryConfigTarget(eBrowser,
            hostSystemRef, onlyDatastoresSpec);
      return configTarget.datastore;
   }
   
   /**
    * OSGI property provider method.
    * Returns the array of datastore info objects from the ConfigTarget for Compute Resouce destination 
    * @param destination compute resource or its host system.
    * @throws Exception
    */
   @type(value = "HostSystem,ComputeResource,ClusterComputeResource")
   public DatastoreInfo[] getComputeResourceDatastoreInfo(ManagedObjectReference destination) throws Exception {
      
      // destinationHost stays null for compute resource destinations, so the query is not narrowed
      // to a host. For a host destination it narrows the query to that host.
      ManagedObjectReference destinationHost = null;
      ManagedObjectReference computeResourceRef = null;
      
      // the destination can be computer resource or host system
      if (ManagedObjectUtil.isOfType(destination, HostSystem.class)) {
         // A host's parent relation gives its compute resource, whose environment browser is used
         // in both cases.
         computeResourceRef = (ManagedObjectReference) 
               QueryUtil.getProperty(_dataService, destination, HOST_CR_RELATIONSHIP);
         destinationHost = destination;
      } else {
         computeResourceRef = destination;
      }
      
      // get Env. Browser from Compute Resource destination
      ComputeResource cr = (ComputeResource) ManagedObjectUtil.getManagedObject(computeResourceRef);
      ManagedObjectReference environmentBrowserRef = cr.getEnvironmentBrowser();
      EnvironmentBrowser environmentBrowser = (EnvironmentBrowser) 
         ManagedObjectUtil.getManagedObject(environmentBrowserRef);

      // get the datastores from the targetConfig
      EnvironmentBrowser.ConfigTargetQuerySpec onlyDatastoresSpec = new EnvironmentBrowser.ConfigTargetQuerySpec(
            true, false, false, false, false);
      ConfigTarget configTarget = EnvironmentBrowserUtil.queryConfigTarget(environmentBrowser,
            destinationHost, onlyDatastoresSpec);
      return configTarget.datastore;
   }

   private static void initConfigInfo(ConfigInfo config) {
      // Fills absent optional fields with empty values so later readers need no null checks.
      // Missing affinity infos get an empty affinity set, cpuFeatureMask gets an empty array, and
      // numCoresPerSocket defaults to 1. The name and four file paths are also unescaped.
      assert(config != null);
      if (config.cpuAffinity == null) {
         config.cpuAffinity = new AffinityInfo();
      }
      if (config.cpuAffinity.affinitySet == null) {
         config.cpuAffinity.affinitySet = new int[0];
      }
      if (config.memoryAffinity == null) {
         config.memoryAffinity = new AffinityInfo();
      }
      if (config.memoryAffinity.affinitySet == null) {
         config.memoryAffinity.affinitySet = new int[0];
      }
      if (config.cpuFeatureMask == null) {
         config.cpuFeatureMask = new CpuIdInfo[0];
      }
      
      //Unescape VM name fetched from VC
      config.name = MixedUtil.unescapeVimEntityNameSpecialChars(config.name);

     // Unescape VM four paths fetched from VC.
      if (config.files != null) {
          // The unescaped vmPathName is what getVmDatastore compares against plain "[name] "
          // prefixes.
          config.files.vmPathName = MixedUtil.unescapeVimEntityNameSpecialChars(config.files.vmPathName);
          config.files.logDirectory = MixedUtil.unescapeVimEntityNameSpecialChars(config.files.logDirectory);
          config.files.snapshotDirectory = MixedUtil.unescapeVimEntityNameSpecialChars(config.files.snapshotDirectory);
          config.files.suspendDirectory = MixedUtil.unescapeVimEntityNameSpecialChars(config.files.suspendDirectory);
       }

     // One core per socket is assumed when unset, so a 4-CPU VM then reads as 4 sockets of 1 core.
     if (config.hardware.numCoresPerSocket == null) {
      	config.hardware.numCoresPerSocket = 1;
      }
   }
   
   /**
    * Variant for a VM not yet created: networks are matched against the option's default devices.
    * A null target or option gives null.
    */
   private VAppIpPoolData getIpPoolData(ConfigTarget target, ConfigOption option) throws Exception {
      if (target == null || option == null) {
         return null;
      }
      VAppIpPoolData ipPoolData = getIpPoolData(target.network, option.defaultDevice);
      return ipPoolData;
   }
   
   /**
    * Variant for an existing VM, matching against its current hardware devices.
    */
   private VAppIpPoolData getIpPoolData(ConfigTarget target, ConfigInfo info) throws Exception {
      if (target == null || info == null) {
         return null;
      }
      VAppIpPoolData ipPoolData = getIpPoolData(target.network, info.hardware.device);
      return ipPoolData;
   }
   
   /**
    * Keeps each target network whose name equals the device name of some Ethernet card backing,
    * then asks IpPoolUtil for pool data over that list. Example: target networks A, B, C with
    * cards backed by C and B give [B, C], in target order. Null input gives null; no matches pass
    * an empty array.
    */
   private VAppIpPoolData getIpPoolData(NetworkInfo[] networkInfos, VirtualDevice[] devices) 
   throws Exception {
      if (networkInfos == null || devices == null) {
         return null;
      }
      List<ManagedObjectReference> networkList = new ArrayList<ManagedObjectReference>();
      for (NetworkInfo networkInfo : networkInfos) {
         if (hasNetwork(devices, networkInfo)) {
            // The reference is taken from the nested network summary of the matching NetworkInfo.
            networkList.add(networkInfo.network.network);
         }
      }
      ManagedObjectReference[] networks = new ManagedObjectReference[networkList.size()];
      networks = networkList.toArray(networks);
      VAppIpPoolData ipPoolData = IpPoolUtil.getIpPoolData(networks, _dataService);
      return ipPoolData;
   }   
   
   /**
    * Only Ethernet cards with a DeviceBackingInfo backing are checked, by exact name; other
    * devices and backing types never match.
    */
   private static boolean hasNetwork(VirtualDevice[] devices, NetworkInfo networkInfo) {
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualEthernetCard) {
            VirtualEthernetCard card = (VirtualEthernetCard)device;
            if (card.backing instanceof VirtualDevice.DeviceBackingInfo) {
               VirtualDevice.DeviceBackingInfo backing = (VirtualDevice.DeviceBackingInfo) card.backing;
               if (backing.deviceName.equals(networkInfo.name)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   //Reformat OVF sections
   private static void formatOvfSections(ConfigInfo vmConfig) throws Exception {
       // Rewrites each OVF section's contents in place through OvfUtil.styleOvfSection. A config
       // with no vApp config or no sections is left unchanged.
       VmConfigInfo vappConfig = vmConfig.vAppConfig;
       if (vappConfig == null) {
          return;
       }       
       OvfSectionInfo[] sections = vappConfig.ovfSection;
       if (sections == null) {
          return;
       }
       
       for (OvfSectionInfo section : sections) {
          String origContent = section.getContents(); 
          String styledContent = OvfUtil.styleOvfSection(origContent);
          section.setContents(styledContent);
       }  
   }
   
   /**
    * Get the datastore holding the VM home, matched by the VM path name.
    * 
    * @param dsInfos - datastores from the ConfigTarget
    * @param vmPathName - the VM path name from the config info
    * @return the datastore, or null if it can't be determined
    */
   private ManagedObjectReference getVmDatastore(DatastoreInfo[] dsInfos, String vmPathName) {
      
      // Returns null when there are no datastores or no path.
      if (ArrayUtil.isNullOrEmpty(dsInfos) || StringUtil.isNullOrEmpty(vmPathName)) {
         return null;
      }
      
      // for a single datastore, return it
      if (dsInfos.length == 1) {
         // With a single datastore it is returned without checking the path, so a lone ds1 is
         // returned even for "[ds2] vm/vm.vmx".
         return dsInfos[0].datastore.datastore;
      }
      
      // for multiple datastores, find the home ds
      for (DatastoreInfo dsInfo : dsInfos){
         // Datastore paths start with the bracketed datastore name and a space, so "[ds1]
         // vm1/vm1.vmx" matches ds1. The closing bracket keeps ds1 from matching a path on ds10.
         StringBuilder builder = new StringBuilder();
         builder.append("[").append(dsInfo.name).append("] ");
         if(vmPathName.startsWith(builder.toString())){
            return dsInfo.datastore.datastore;
         }
      }

      // No name matched; null is passed on to Util.getVmStorageInfo as is.
      return null;
   }
   



   /**
    * Get OptionManager for specified object (ServiceInstance)
    * 
    * @param ref
    *            the reference to the ServiceInstance object
    * @return the OptionManager
    * @throws Exception
    */
   private OptionManager getOptionManager(ManagedObjectReference ref) throws Exception {
      
      // The reference is used only for its server GUID; the option manager is the setting member
      // of that server's service instance content.
      String serverGuid = ref.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serverGuid);
      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      OptionManager optionManager = (OptionManager) ManagedObjectUtil
            .getManagedObject(content.setting);
      return optionManager;
   }
}
