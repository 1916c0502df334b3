/*
 * Serves network-related properties of a host to the data service layer, with each public method
 * answering one HostSystem property for a host reference. Most methods read host configuration
 * through QueryUtil and the injected DataService. The three config-manager getters instead read
 * the HostSystem managed object directly when VcServiceUtil.isMNVc accepts the reference's server
 * guid, and getNetworkHints gets its network system through getNetworkSystem. getDvsServiceConfig
 * builds the switch infos first, and the portgroup infos then copy switch name and uuid from them.
 * The out-of-sync and uplink-portgroup lookups build their own data service constraints and turn
 * the result items into wrapper specs or portgroup infos.
 */
package com.vmware.vsphere.client.network.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroupInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.event.DvsOutOfSyncHostArgument;
import com.vmware.vim.binding.vim.event.HostEventArgument;
import com.vmware.vim.binding.vim.event.OutOfSyncDvsHost;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PciPassthruInfo;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.network.host.specs.IssueInfoProviderWrapperSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property Provider for network-related data on a
 * HostSystem object.
 */
public class HostNetworkPropertyProvider implements PropertyProviderBean {
   /**
    * Data service behind every QueryUtil call in this class; it is set once by the constructor and
    * never reassigned.
    */
   private final DataService _dataService;
   private static Log _logger = LogFactory.getLog(HostNetworkPropertyProvider.class);

   /**
    * Relation from a host to the distributed portgroups it serves; it is the constraint in
    * extractDistributedVirtualPortgroupsByHost.
    */
   private static final String HOST_SERVICE_DVPG_RELATION = "serviceDvpg";
   private static final String DVS_CONFIG_UUID = "config.uuid";
   /**
    * Shared by the switch and portgroup queries, so the property loops in both extract methods
    * compare against the same name.
    */
   private static final String CONFIG_NAME = "config.name";
   /**
    * Relation from a host to its distributed switches; both the switch listing and the uplink
    * portgroup constraint follow it.
    */
   private static final String HOST_DVS_RELATION = "dvs";
   /**
    * Portgroup property holding the owning switch reference, which is matched against the already
    * built switch infos to fill in name and uuid.
    */
   private static final String DVPG_DVS_REF = "config.distributedVirtualSwitch";
   private static final String DVPG_UPLINK_FLAG = "isUplinkPortgroup";
   private static final String DVPG_CONFIG_TYPE = "config.type";
   private static final String DVPG_CONFIG_KEY = "config.key";

   public HostNetworkPropertyProvider(DataService dataService) {
      this._dataService = dataService;
   }

   /**
    * Returns an empty array, not null, when the network system reference or its managed object is
    * missing; only a null reference is logged. Otherwise it returns what queryNetworkHint gives
    * for a null argument.
    */
   @type("HostSystem")
   public PhysicalNic.NetworkHint[] getNetworkHints(ManagedObjectReference objRef) throws Exception {
      NetworkSystem networkSystem;
      PhysicalNic.NetworkHint[] networkHints = new PhysicalNic.NetworkHint[0];
      ManagedObjectReference networkSystemRef = getNetworkSystem(objRef);
      if (networkSystemRef != null) {
         networkSystem = (NetworkSystem)ManagedObjectUtil.getManagedObject(networkSystemRef);
         if (networkSystem != null) {
            networkHints = networkSystem.queryNetworkHint(null);
         }
      } else {
         _logger.warn("getNetworkHints(): networkSystemRef is null.");
      }
      return networkHints;
   }

   /**
    * The reference comes either from the HostSystem managed object's config manager or from the
    * "configManager.networkSystem" property in the data service, depending on
    * avoidUsingDataService.
    */
   @type("HostSystem")
   public ManagedObjectReference getNetworkSystem(ManagedObjectReference hostSystemRef) throws Exception {
      ManagedObjectReference networkSystemRef = null;
      // When the guid passes the isMNVc check, the data service is bypassed and the host object is
      // read directly; getIscsiManager and getVirtualNicManager repeat this same split.
      if (avoidUsingDataService(hostSystemRef.getServerGuid())) {
         HostSystem host = (HostSystem)ManagedObjectUtil.getManagedObject(hostSystemRef);
         networkSystemRef = host.getConfigManager().getNetworkSystem();
      } else {
         networkSystemRef =
               (ManagedObjectReference) QueryUtil.getProperty(
                     _dataService, hostSystemRef, "configManager.networkSystem");
      }
      return networkSystemRef;
   }

   /**
    * Same two-path lookup as getNetworkSystem, applied to the iSCSI manager reference.
    */
   @type("HostSystem")
   public ManagedObjectReference getIscsiManager(ManagedObjectReference hostSystemRef) throws Exception {
      ManagedObjectReference iscsiManagerRef = null;
      if (avoidUsingDataService(hostSystemRef.getServerGuid())) {
         HostSystem host = (HostSystem)ManagedObjectUtil.getManagedObject(hostSystemRef);
         iscsiManagerRef = host.getConfigManager().getIscsiManager();
      } else {
         iscsiManagerRef =
               (ManagedObjectReference) QueryUtil.getProperty(
                     _dataService, hostSystemRef, "configManager.iscsiManager");
      }
      return iscsiManagerRef;
   }

   /**
    * Same two-path lookup as getNetworkSystem, applied to the virtual NIC manager reference.
    */
   @type("HostSystem")
   public ManagedObjectReference getVirtualNicManager(ManagedObjectReference hostSystemRef) throws Exception {
      ManagedObjectReference vnicManagerRef = null;
      if (avoidUsingDataService(hostSystemRef.getServerGuid())) {
         HostSystem host = (HostSystem)ManagedObjectUtil.getManagedObject(hostSystemRef);
         vnicManagerRef = host.getConfigManager().getVirtualNicManager();
      } else {
         vnicManagerRef =
               (ManagedObjectReference) QueryUtil.getProperty(
                     _dataService, hostSystemRef, "configManager.virtualNicManager");
      }
      return vnicManagerRef;
   }

   /**
    * Single switch point for the three config-manager getters; changing it changes how all of them
    * read the host.
    */
   private boolean avoidUsingDataService(String serverGuid) {
      return VcServiceUtil.isMNVc(serverGuid);
   }

   /**
    * Starts with every physical NIC keyed by its key, removes each key referenced by a standard,
    * proxy or opaque switch, and returns the device names left. Example: NICs key1 (vmnic0) and
    * key2 (vmnic1), with a vswitch listing key1, yield ["vmnic1"].
    */
   @type("HostSystem")
   public String[] getUnclaimedPhysicalNicNames(ManagedObjectReference objRef) throws Exception {
      final String property = "config.network";
      NetworkInfo networkInfo = (NetworkInfo) QueryUtil.getProperty(_dataService, objRef, property);
      // Any of these four arrays may be null; each switch kind is checked before its loop, and a
      // null NIC list is handled by createPhysicalNicSearchMap.
      VirtualSwitch[] vsList = networkInfo.getVswitch();
      HostProxySwitch[] hpsList = networkInfo.getProxySwitch();
      OpaqueSwitch[] ovsList = networkInfo.getOpaqueSwitch();
      PhysicalNic[] pnicList = networkInfo.getPnic();

      // Create search map.
      Map<String, PhysicalNic> pnicSearchMap = createPhysicalNicSearchMap(pnicList);

      // Remove nics associated with standard virtual switches.
      if (vsList != null) {
         for (VirtualSwitch vs : vsList) {
            if (vs.pnic != null) {
               for (String nicKey : vs.pnic) {
                  // Removing a key that is absent or already removed does nothing, so a NIC shared
                  // by several switches, or listed twice, is harmless.
                  pnicSearchMap.remove(decodePhysicalNicKey(nicKey));
               }
            }
         }
      }

      // Remove nics associated with Host Proxy Switch (shadow Distributed Virtual Switches).
      if (hpsList != null) {
         for (HostProxySwitch hps : hpsList) {
            if (hps.pnic != null) {
               for (String nicKey : hps.pnic) {
                  pnicSearchMap.remove(decodePhysicalNicKey(nicKey));
               }
            }
         }
      }

      // Remove nics associated with opaque switches.
      if (ovsList != null) {
         for (OpaqueSwitch ovs : ovsList) {
            if (ovs.pnic != null) {
               for (String nicKey : ovs.pnic) {
                  pnicSearchMap.remove(decodePhysicalNicKey(nicKey));
               }
            }
         }
      }

      // Create output list.
      ArrayList<String> nicNames = new ArrayList<String>(pnicSearchMap.size());
      // Names come out in HashMap iteration order, not in the host's NIC order; callers must not
      // depend on ordering.
      for (PhysicalNic pnic : pnicSearchMap.values()) {
         nicNames.add(pnic.device);
      }
      return nicNames.toArray(new String[nicNames.size()]);
   }

   /**
    * Identity mapping, kept as the one place that converts a switch NIC key into the search map's
    * key format.
    */
   private static String decodePhysicalNicKey(String key) throws Exception {
      // Switch nic keys match the physical NIC keys as they are.
      return key;
   }

   /**
    * A null list gives an empty map, so the caller's removal loops still run safely. If two NICs
    * share a key, the later one replaces the earlier one.
    */
   private static Map<String, PhysicalNic> createPhysicalNicSearchMap(PhysicalNic[] list) {
      // Create map to aid searching.
      Map<String, PhysicalNic> map = new HashMap<String, PhysicalNic>();
      if (list == null) {
         return map;
      }
      for (PhysicalNic nic : list) {
         map.put(nic.key, nic);
      }
      return map;
   }

   /**
    * Linear scan of the host's standard switches by key, returning the first match. It returns
    * null when the host has no switch list or no key matches, including when switchKey is null.
    */
   @type("HostSystem")
   public VirtualSwitch getVirtualSwitch(ManagedObjectReference objRef, String switchKey) throws Exception {
      final String property = "config.network.vswitch";
      VirtualSwitch[] vsList = (VirtualSwitch[]) QueryUtil.getProperty(_dataService, objRef, property);
      if (vsList == null) {
         return null;
      }

      for (VirtualSwitch vs : vsList) {
         if (vs.key.equals(switchKey)) {
            return vs;
         }
      }
      return null;
   }

    /**
     * Used for getting all the SR-IOV capable devices for a host
     * 
     * @param objRef - the ManagedObjectReference of the host
     * @return array with {@link SriovInfo} objects on success
     *         null if the host has no PCI passthrough info
     */
   @type("HostSystem")
   public SriovInfo[] getSriovInfo(ManagedObjectReference objRef) throws Exception {
      List<SriovInfo> sriovList = new ArrayList<SriovInfo>();
      final String property = "config.pciPassthruInfo";
      PciPassthruInfo[] pciPassThroughList = (PciPassthruInfo[]) QueryUtil.getProperty(_dataService, objRef, property);
      if (pciPassThroughList == null) {
         return null;
      }
      // Entries that are not SriovInfo are dropped, so a host with PCI passthrough info but no
      // SR-IOV devices gets an empty array rather than null.
      for (PciPassthruInfo pci : pciPassThroughList) {
         if (pci instanceof SriovInfo) {
            sriovList.add((SriovInfo) pci);
         }
      }
      return sriovList.toArray(new SriovInfo[sriovList.size()]);
   }
   
   /**
    * Wraps the single switch in a one-element collection so the shared extraction routine can be
    * reused; the result is an empty array when no issue names this host.
    */
   @type("HostSystem")
   public IssueInfoProviderWrapperSpec[] getOutOfSyncDvsHostConfigIssue(ManagedObjectReference hostRef, ManagedObjectReference dvsRef) throws Exception {
      // get switch DVS Config Change issues
      Collection<ManagedObjectReference> dvsRefs = Collections.singleton(dvsRef);
      Collection<IssueInfoProviderWrapperSpec> foundIssues =
            extractRelevantOutOfSyncDvsHostIssues(hostRef, dvsRefs);

      return foundIssues.toArray(new IssueInfoProviderWrapperSpec[foundIssues.size()]);
   }

   /**
    * Returns the first NIC whose device name equals deviceName, skipping null entries and null
    * device names; a missing NIC list or no match gives null.
    */
   @type("HostSystem")
   public PhysicalNic getPhysicalNicByDeviceName(ManagedObjectReference hostRef, String deviceName) throws Exception {
      final String property = "config.network.pnic";
      PhysicalNic[] nics = (PhysicalNic[]) QueryUtil.getProperty(_dataService, hostRef, property);
      if (nics != null) {
         for (PhysicalNic pnic : nics) {
            if (pnic != null && pnic.device != null && pnic.device.equals(deviceName)) {
               return pnic;
            }
         }
      }
      return null;
   }

   /**
    * Constant result: hostRef is never read, so this property is false for every host.
    */
   @type("HostSystem")
   public boolean getMultipleNetStackInstancesInUse(ManagedObjectReference hostRef) {
      return false;
   }

   /**
    * Result holds the host's distributed switches and the portgroups it serves, each in data
    * service result order.
    */
   @type("HostSystem")
   public DistributedVirtualSwitchManager.DvsConfigTarget getDvsServiceConfig(ManagedObjectReference contextRef) throws Exception {
      DistributedVirtualSwitchManager.DvsConfigTarget result = new DistributedVirtualSwitchManager.DvsConfigTarget();

      //Note: The order of the calls is important (the portgroups need the switches result as well)
      result.distributedVirtualSwitch = extractDistributedVirtualSwitchesyHost(contextRef);
      result.distributedVirtualPortgroup = extractDistributedVirtualPortgroupsByHost(contextRef,
               result.distributedVirtualSwitch);

      return result;
   }

   /**
    * One info per switch related to the host, with the switch reference plus its config name and
    * uuid. Other properties are ignored, and a property missing from an item leaves that field
    * unset.
    */
   private DistributedVirtualSwitchInfo[] extractDistributedVirtualSwitchesyHost(
         ManagedObjectReference hostReference) throws Exception {
      ResultSet dvSwitches = QueryUtil.getData(
            _dataService,
            QueryUtil.buildQuerySpec(
                  QueryUtil.createConstraintForRelationship(
                        hostReference, HOST_DVS_RELATION,
                        DistributedVirtualSwitch.class.getSimpleName()),
                        new String[] { CONFIG_NAME, DVS_CONFIG_UUID }));

      // Output length equals the number of result items, so index i in the output always
      // corresponds to item i.
      DistributedVirtualSwitchInfo[] result = new DistributedVirtualSwitchInfo[dvSwitches.items.length];

      for (int i = 0; i < dvSwitches.items.length; i++) {
         result[i] = new DistributedVirtualSwitchInfo();
         result[i].distributedVirtualSwitch = (ManagedObjectReference)dvSwitches.items[i].resourceObject;
         for (PropertyValue pv : dvSwitches.items[i].properties) {
            if (CONFIG_NAME.equals(pv.propertyName)) {
               result[i].switchName = (String)pv.value;
            } else if (DVS_CONFIG_UUID.equals(pv.propertyName)) {
               result[i].switchUuid = (String)pv.value;
            }
         }
      }

      return result;
   }


   /**
    * Builds one info per portgroup served by the host. The switch name and uuid come from the
    * switches array rather than a second query, so a portgroup whose switch is not in that array
    * keeps them unset.
    */
   private DistributedVirtualPortgroupInfo[] extractDistributedVirtualPortgroupsByHost(
         ManagedObjectReference hostReference,
         DistributedVirtualSwitchInfo[] switches) throws Exception {

      ResultSet portgroups = QueryUtil.getData(
            _dataService,
            QueryUtil.buildQuerySpec(
                  QueryUtil.createConstraintForRelationship(
                        hostReference, HOST_SERVICE_DVPG_RELATION,
                        DistributedVirtualPortgroup.class.getSimpleName()),
                        new String[] { DVPG_CONFIG_KEY, CONFIG_NAME,
                        DVPG_CONFIG_TYPE, DVPG_UPLINK_FLAG,
                        DVPG_DVS_REF }));

      DistributedVirtualPortgroupInfo[] result = new DistributedVirtualPortgroupInfo[portgroups.items.length];

      for (int i = 0; i < portgroups.items.length; i++) {
         result[i] = new DistributedVirtualPortgroupInfo();
         result[i].portgroup = (ManagedObjectReference)portgroups.items[i].resourceObject;
         for (PropertyValue pv : portgroups.items[i].properties) {
            if (DVPG_CONFIG_KEY.equals(pv.propertyName)) {
               result[i].portgroupKey = (String)pv.value;
            } else if (CONFIG_NAME.equals(pv.propertyName)) {
               result[i].portgroupName = (String)pv.value;
            } else if (DVPG_CONFIG_TYPE.equals(pv.propertyName)) {
               result[i].portgroupType = (String)pv.value;
            } else if (DVPG_UPLINK_FLAG.equals(pv.propertyName)) {
               // The flag is read as a Boolean, matching the type this property is expected to
               // hold in the result.
               result[i].uplinkPortgroup = (Boolean)pv.value;
            } else if (DVPG_DVS_REF.equals(pv.propertyName)) {
               ManagedObjectReference dvs = (ManagedObjectReference)pv.value;
               // Switch references are compared with equals against each built switch info, and
               // the scan stops at the first match.
               for (DistributedVirtualSwitchInfo dvsInfo : switches) {
                  if (dvs.equals(dvsInfo.distributedVirtualSwitch)) {
                     result[i].switchName = dvsInfo.switchName;
                     result[i].switchUuid = dvsInfo.switchUuid;
                     break;
                  }
               }

            }
         }
      }

      return result;
   }


   /**
    * Goes through the config issues of the given switches
    * to see if there are any relevant DVS HostOutOfSync Issues
    *
    * @throws Exception
    */
   private Collection<IssueInfoProviderWrapperSpec> extractRelevantOutOfSyncDvsHostIssues(
         ManagedObjectReference hostObjectRef,
         Collection<ManagedObjectReference> dvsRefs) throws Exception {
      // used for storing the found entities
      Collection<IssueInfoProviderWrapperSpec> foundIssues =
            new ArrayList<IssueInfoProviderWrapperSpec>();

      // Each switch is queried on its own for ConfigIssue objects whose info.entity equals that
      // switch reference.
      for (ManagedObjectReference switchRef : dvsRefs) {
         // Only "info" is requested, which is why the loop below reads properties[0] as the
         // IssueInfo of each item.
         ResultSet rs = getSingleProperty("info.entity", "ConfigIssue", switchRef, "info");
         if (rs != null && rs.items != null) {
            //handle every result item (one already contains both [provider/result],[props]
            for (ResultItem item : rs.items) {
               //properties of one item
               IssueInfoProviderWrapperSpec issue = processConfigIssue(
                                                         hostObjectRef, //selection context
                                                         (IssueInfo)item.properties[0].value, //IssueInfo Val
                                                         item.resourceObject); //IssueEntity provider

               // Null means the issue was not an out-of-sync host issue or did not name this host,
               // so it is left out.
               if (issue != null) {
                  foundIssues.add(issue);
               }
            }
         }
      }

      return foundIssues;
   }


   /**
    * Returns a spec only when the details are OutOfSyncDvsHost and one of their host entries names
    * the context host; every other case gives null.
    */
   private IssueInfoProviderWrapperSpec processConfigIssue(
         ManagedObjectReference hostContextObject, IssueInfo issue,
         Object issueURI) throws Exception {

      if (issue.details != null && issue.details instanceof OutOfSyncDvsHost) {
         OutOfSyncDvsHost outOfSync = (OutOfSyncDvsHost)issue.details;
         //outOfSync.hostOutOfSync[]: DvsOutOfSyncHostArgument[]
         DvsOutOfSyncHostArgument related = null;
         // First entry whose host equals the context reference wins. Example: entries for hosts A,
         // B and C with context B select B.
         for (DvsOutOfSyncHostArgument current : outOfSync.hostOutOfSync) {
            //current.outOfSyncHost: HostEventArgument
            HostEventArgument hostEventArg = current.outOfSyncHost;
            if (hostEventArg.host.equals(hostContextObject)) {
               related = current;
               break;
            }
         }

         if (related != null) {
            // Narrows the issue's host list to the matching entry in place; the spec returned
            // below holds this same issue object, so callers see only the context host. For the
            // example above, hostOutOfSync becomes [B].
            outOfSync.hostOutOfSync = new DvsOutOfSyncHostArgument[] {related};
            IssueInfoProviderWrapperSpec spec = new IssueInfoProviderWrapperSpec();
            spec.issueInfo = issue;
            spec.issueProvider = issueURI;
            return spec;
         } else {
            return null;
         }
      } else {
         //not an out-of-sync host issue - default
         return null;
      }
   }

   /**
    * Queries objects of targetType whose comparedProperty EQUALS comparableValue and returns only
    * requestedProperty for each match.
    */
   private ResultSet getSingleProperty(String comparedProperty, String targetType,
         Object comparableValue, String requestedProperty) throws Exception {
      return QueryUtil.getData(
            _dataService,
            QueryUtil.buildQuerySpec(
                  QueryUtil.createPropertyConstraint(
                        targetType, comparedProperty,
                        Comparator.EQUALS, comparableValue),
                        new String[] { requestedProperty }));
   }

   /**
    * Each result item becomes an uplink portgroup info, with switchUuid set to the requested uuid
    * and the uplink flag forced true. switchName is never filled in here.
    */
   @type("HostSystem")
   public DistributedVirtualPortgroupInfo[] getAvailableUplinkPortGroupsForHps(ManagedObjectReference host, String dvsUuid) throws Exception {
      Constraint constraint = createHpsUplinkPortgroupConstraint(host, dvsUuid);
      String[] props = new String[] { "key", "name" };
      QuerySpec query = QueryUtil.buildQuerySpec(constraint, props);
      ResultSet results = QueryUtil.getData(_dataService, query);

      // Validate sanity of ResultSet contents.
      if (results.items == null) {
         _logger.error("getAvailableUplinkPortGroupsForHps(): results.items is null.");
         assert(false);
         return new DistributedVirtualPortgroupInfo[0];
      }

      DistributedVirtualPortgroupInfo[] pgInfos = new DistributedVirtualPortgroupInfo[results.items.length];
      for (int i = 0; i < results.items.length; i++) {
         ResultItem ri = results.items[i];
         DistributedVirtualPortgroupInfo pgInfo = new DistributedVirtualPortgroupInfo();
         pgInfo.portgroup = (ManagedObjectReference)ri.resourceObject;
         pgInfo.switchUuid = dvsUuid;
         pgInfo.uplinkPortgroup = true;

         if (ri.properties != null) {
            for (PropertyValue pv : ri.properties) {
               // Key and name are taken through toString, so a null value stays null instead of
               // throwing.
               String value = (pv.value == null) ? null : pv.value.toString();
               if ("key".equals(pv.propertyName)) {
                  pgInfo.portgroupKey = value;
               } else if ("name".equals(pv.propertyName)) {
                  pgInfo.portgroupName = value;
               }
            }
         }

         pgInfos[i] = pgInfo;
      }

      return pgInfos;
   }

   /**
    * Matches uplink portgroups of switches related to the given host whose uuid equals dvsUuid.
    * The same filter is built for two switch types and the two are joined with OR.
    */
   private static Constraint createHpsUplinkPortgroupConstraint(ManagedObjectReference host, String dvsUuid) {
      // Filter: Host context
      Constraint hostConstraint = QueryUtil.createObjectIdentityConstraint(host);

      // Built once with VmwareDistributedVirtualSwitch and once with DistributedVirtualSwitch as
      // the type name, so a switch queried under either type is matched.
      Constraint vmwareDvsConstraint = createHpsUplinkPortgroupConstraintForDvsType(
            dvsUuid, hostConstraint, VmwareDistributedVirtualSwitch.class);

      Constraint genericDvsConstraint = createHpsUplinkPortgroupConstraintForDvsType(
            dvsUuid, hostConstraint, DistributedVirtualSwitch.class);

      Constraint pgConstraint = QueryUtil.createCompositeConstraint(
            new Constraint[] {vmwareDvsConstraint, genericDvsConstraint},Conjoiner.OR);
      return pgConstraint;
   }

   /**
    * Builds an AND of the host-to-switch relation and the uuid equality for one switch type, then
    * follows "uplinkPortgroup" from those switches to DistributedVirtualPortgroup objects.
    */
   private static Constraint createHpsUplinkPortgroupConstraintForDvsType(String dvsUuid, Constraint hostConstraint,
         Class<?> dvsType) {
      // Filter: Host service proxy switch
      Constraint hpsConstraint = QueryUtil.createRelationalConstraint(HOST_DVS_RELATION,
            hostConstraint, true, dvsType.getSimpleName());

      // Filter: VDS UUID
      Constraint uuidConstraint = QueryUtil.createPropertyConstraint(dvsType.getSimpleName(),
            "uuid", Comparator.EQUALS, dvsUuid);

      // Filter: Proxy switches with specified UUID.
      Constraint[] nestedConstraints = new Constraint[] {hpsConstraint, uuidConstraint};
      Constraint dvsConstraint = QueryUtil.createCompositeConstraint(
            nestedConstraints, Conjoiner.AND);
      // The composite gets the same switch type name as its two parts, so it acts as a constraint
      // on switches when it becomes the source of the uplink relation below.
      dvsConstraint.targetType = dvsType.getSimpleName();

      // Target: All uplink portgroups for the HPS switch.
      Constraint pgConstraint = QueryUtil.createRelationalConstraint("uplinkPortgroup",
            dvsConstraint, true, DistributedVirtualPortgroup.class.getSimpleName());
      return pgConstraint;
   }
}
