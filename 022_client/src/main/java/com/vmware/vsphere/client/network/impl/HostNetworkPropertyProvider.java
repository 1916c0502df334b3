/*
 * Answers host-level network property requests for the data service. Each @type("HostSystem")
 * public getter takes a host reference and reads its data through QueryUtil against the injected
 * DataService; network hints instead go through the host's network system managed object.
 * Unclaimed NICs are found by mapping every physical NIC by key and removing the keys listed by
 * standard, proxy and opaque switches. The DVS service config runs two relationship queries in a
 * fixed order: switches first, then portgroups, whose switch name and uuid are filled by matching
 * against the switch results. Out-of-sync issues are found by querying ConfigIssue objects by
 * entity and pruning their details down to the requested host.
 */
package com.vmware.vsphere.client.network.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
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
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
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
 * Network property provider for accessing various network properties of hosts.
 *
 */
public class HostNetworkPropertyProvider implements PropertyProviderBean {
   /**
    * Set once in the constructor and shared by all the QueryUtil calls in this class.
    */
   private final DataService _dataService;
   
   private static Log _logger = LogFactory.getLog(HostNetworkPropertyProvider.class);
   
   // Keys and constants
   private static final String HOST_SERVICE_DVPG_RELATION = "serviceDvpg";
   
   /**
    * Requested together with CONFIG_NAME for each related switch; it becomes
    * DistributedVirtualSwitchInfo.switchUuid.
    */
   private static final String DVS_CONFIG_UUID = "config.uuid";
   /**
    * Used as the name property in both the switch query and the portgroup query, so one constant
    * serves both result mappings.
    */
   private static final String CONFIG_NAME = "config.name";
   
   // more complex relations
   private static final String HOST_DVS_RELATION = "dvs";
   /**
    * The portgroup's parent switch reference, used to join each portgroup back to a switch from
    * the earlier switch query.
    */
   private static final String DVPG_DVS_REF = "config.distributedVirtualSwitch";
   private static final String DVPG_UPLINK_FLAG = "isUplinkPortgroup";
   private static final String DVPG_CONFIG_TYPE = "config.type";
   private static final String DVPG_CONFIG_KEY = "config.key";

   public HostNetworkPropertyProvider(final DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Returns an empty array when the host has no network system reference, or when the managed
    * object lookup yields null; otherwise returns whatever queryNetworkHint gives for a null
    * device list.
    */
   @type("HostSystem")
   public PhysicalNic.NetworkHint[] getNetworkHints(ManagedObjectReference objRef)
                               throws Exception {
      PhysicalNic.NetworkHint[] networkHints = new PhysicalNic.NetworkHint[0];
      ManagedObjectReference networkSystemRef = getNetworkSystem(objRef);
      if (networkSystemRef != null) {
         NetworkSystem networkSystem = (NetworkSystem) ManagedObjectUtil
                                               .getManagedObject(networkSystemRef);
         if (networkSystem != null) {
            networkHints = networkSystem.queryNetworkHint(null);
         }
      } else {
         _logger.warn( "getNetworkHints(): " +
                       "networkSystemRef is null.");
      }
      
      return networkHints;
   }
   
   /**
    * Reads configManager.networkSystem from the host; the result can be null, which
    * getNetworkHints checks before using it.
    */
   @type("HostSystem")
   public ManagedObjectReference getNetworkSystem(ManagedObjectReference hostSystemRef)
                                     throws Exception {
      ManagedObjectReference networkSystemRef = (ManagedObjectReference) QueryUtil.getProperty(
                                        _dataService, hostSystemRef, "configManager.networkSystem");
      return networkSystemRef;
   }
   
   @type("HostSystem")
   public ManagedObjectReference getIscsiManager(ManagedObjectReference hostSystemRef) 
                                     throws Exception {
      ManagedObjectReference iscsiManagerRef = (ManagedObjectReference) QueryUtil.getProperty(
                                         _dataService, hostSystemRef, "configManager.iscsiManager");
      return iscsiManagerRef;
   }
   
   @type("HostSystem")
   public ManagedObjectReference getVirtualNicManager(ManagedObjectReference hostSystemRef) 
                                     throws Exception {
      ManagedObjectReference vnicManagerRef = (ManagedObjectReference) QueryUtil.getProperty(
                                           _dataService, hostSystemRef, "configManager.virtualNicManager");
      return vnicManagerRef;
   }
   
   /**
    * Reads config.network without a null check, then starts from all physical NICs and strikes out
    * every key claimed by any switch type. Example: NICs with keys k0, k1, k2; a standard switch
    * claims k0 and a proxy switch claims k1, so only the NIC with key k2 remains and its device
    * name is returned. The map is keyed by PhysicalNic.key but the output uses the device field.
    */
   @type("HostSystem")
   public String[] getUnclaimedPhysicalNicNames( final ManagedObjectReference objRef)
                               throws Exception {
      final String property = "config.network";
      NetworkInfo networkInfo = (NetworkInfo)QueryUtil.getProperty(_dataService, objRef, property);
      
      VirtualSwitch[] vsList = networkInfo.getVswitch();
      HostProxySwitch[] hpsList = networkInfo.getProxySwitch();
      OpaqueSwitch[] ovsList = networkInfo.getOpaqueSwitch();
      PhysicalNic[] pnicList = networkInfo.getPnic();
      
      // Keep a map of all available physical NICs, and remove the ones claimed along the way
      Map<String, PhysicalNic> pnicSearchMap = createPhysicalNicSearchMap(pnicList);
      
      // Look in the VSS-es
      if(vsList != null) {
         for(VirtualSwitch vs : vsList) {
            if(vs.pnic != null) {
               for(String nicKey : vs.pnic) {
                  // decode the pnic key
                  String decodedNicKey = decodePhysicalNicKey(nicKey);
                  // Removing a key that is absent, because it was already claimed by another
                  // switch or is unknown, leaves the map unchanged.
                  pnicSearchMap.remove(decodedNicKey);
               }
            }
         }
      }
      
      // Look in the HPS-es
      if(hpsList != null) {
         for(HostProxySwitch hps : hpsList) {
            if(hps.pnic != null) {
               for(String nicKey : hps.pnic) {
                  // decode the pnic key
                  String decodedNicKey = decodePhysicalNicKey(nicKey);
                  pnicSearchMap.remove(decodedNicKey);
               }
            }
         }
      }

      // Look in the OVS-es
      if(ovsList != null) {
         for (OpaqueSwitch ovs : ovsList) {
            if (ovs.pnic != null) {
               for (String nicKey : ovs.pnic) {
                  // decode the pnic key
                  String decodedNicKey = decodePhysicalNicKey(nicKey);
                  pnicSearchMap.remove(decodedNicKey);
               }
            }
         }
      }
      
      // Need to find the "leftover" pnics since they are those that are unclaimed
      ArrayList<String> nicNames = new ArrayList<String>(pnicSearchMap.size());
      
      // Output order follows HashMap iteration, not the host's original NIC order.
      for(PhysicalNic pnic : pnicSearchMap.values()) {
         // Use the device name.
         nicNames.add(pnic.device);
      }
      
      return nicNames.toArray(new String[nicNames.size()]);
   }
   
   /**
    * Linear scan of the host's standard switches by key; returns null both when the host has no
    * switch list and when no key matches, and a null switchKey never matches.
    */
   @type("HostSystem")
   public VirtualSwitch getVirtualSwitch(final ManagedObjectReference objRef, final String switchKey)
                        throws Exception {
      final String property = "config.network.vswitch";
      VirtualSwitch[] vsList = (VirtualSwitch[])QueryUtil.getProperty(_dataService, objRef, property);
      
      if(vsList == null) {
         return null;
      }
      
      for(VirtualSwitch vs : vsList) {
         if(vs.key.equals(switchKey)) {
            return vs;
         }
      }
      
      return null;
   }
   
   /**
    * Returns null when the property itself is absent, but an empty array when passthrough entries
    * exist and none is an SriovInfo, so callers must handle both.
    */
   @type("HostSystem")
   public SriovInfo[] getSriovInfo(final ManagedObjectReference objRef)
                               throws Exception {
      List<SriovInfo> sriovList = new ArrayList<SriovInfo>();
      final String property = "config.pciPassthruInfo";
      PciPassthruInfo[] pciPassThroughList 
         = (PciPassthruInfo[])QueryUtil.getProperty(_dataService, objRef, property);

      if(pciPassThroughList == null) {
         return null;
      }
      
      for (PciPassthruInfo pci : pciPassThroughList) {
         if (pci instanceof SriovInfo) {
            sriovList.add((SriovInfo)pci);
         }         
      }
      
      return sriovList.toArray(new SriovInfo[sriovList.size()]);
   }
   
   /**
    * Wraps the single switch in a collection so it can reuse the multi-switch issue search; the
    * result is empty when no issue names this host.
    */
   @type("HostSystem")
   public IssueInfoProviderWrapperSpec[] getOutOfSyncDvsHostConfigIssue(
         ManagedObjectReference hostRef, ManagedObjectReference dvsRef) throws Exception {
      Collection<ManagedObjectReference> dvsRefs = Collections.singleton(dvsRef);
      Collection<IssueInfoProviderWrapperSpec> foundIssues 
         = extractRelevantOutOfSyncDvsHostIssues(hostRef, dvsRefs);
      return foundIssues.toArray(new IssueInfoProviderWrapperSpec[foundIssues.size()]);
   }
   
   /**
    * Returns the first NIC whose device name equals deviceName exactly; null entries and NICs
    * without a device are skipped, and a null deviceName matches nothing.
    */
   @type("HostSystem")
   public PhysicalNic getPhysicalNicByDeviceName(ManagedObjectReference hostRef, String deviceName) 
         throws Exception {
      PhysicalNic[] nics = (PhysicalNic[]) QueryUtil.getProperty(_dataService, hostRef, 
            "config.network.pnic");
      if (nics != null) {
         for (PhysicalNic pnic : nics) {
            if (pnic != null 
                  && pnic.device != null
                  && pnic.device.equals(deviceName)) {
               return pnic;
            }
            
         }
      }
      return null;
   }

   @type("HostSystem")
   public boolean getMultipleNetStackInstancesInUse(ManagedObjectReference hostRef) {
      // Always reported as not in use.
      return false;
   }
   
   // DvsConfigTarget
   
   /**
    * Getter used to fill the hierarchical data for host DVS service properties.
    * @param contextRef the host whose DVS service configuration is collected.
    */
   @type("HostSystem")
   public DistributedVirtualSwitchManager.DvsConfigTarget getDvsServiceConfig(
         final ManagedObjectReference contextRef) throws Exception {
      // Switches must be extracted first, because the portgroup step copies switch names and uuids
      // from this array.
      DistributedVirtualSwitchManager.DvsConfigTarget result =
            new DistributedVirtualSwitchManager.DvsConfigTarget();
      result.distributedVirtualSwitch = extractDistributedVirtualSwitchesyHost(contextRef);
      result.distributedVirtualPortgroup = 
            extractDistributedVirtualPortgroupsByHost(contextRef, result.distributedVirtualSwitch);
      return result;
   }
   
   /**
    * One info object per result item, with properties matched by name so their order in the result
    * does not matter; a property missing from an item leaves that field null. The items array is
    * used without a null check.
    */
   private DistributedVirtualSwitchInfo[] extractDistributedVirtualSwitchesyHost(
         ManagedObjectReference hostRef) throws Exception {
      ResultSet dvSwitches = QueryUtil.getData(_dataService, 
            QueryUtil.buildQuerySpec(QueryUtil.createConstraintForRelationship(
                  hostRef,
                  HOST_DVS_RELATION,
                  DistributedVirtualSwitch.class.getSimpleName()),
                  new String[] {CONFIG_NAME, DVS_CONFIG_UUID}));
      
      // Map from query results
      DistributedVirtualSwitchInfo[] result = new DistributedVirtualSwitchInfo[dvSwitches.items.length];
      for (int i = 0; i < dvSwitches.items.length; i++) {
         result[i] = new DistributedVirtualSwitchInfo();
         result[i].distributedVirtualSwitch = (ManagedObjectReference) dvSwitches.items[i].resourceObject;
         for (PropertyValue pv : dvSwitches.items[i].properties) {
            if (CONFIG_NAME.equals(pv.propertyName)) {
               result[i].switchName = (String) pv.value; 
            } else if (DVS_CONFIG_UUID.equals(pv.propertyName)) {
               result[i].switchUuid = (String)pv.value;
            }
         }
      }
      
      return result;
   }
   
   /**
    * Queries portgroups related to the host through serviceDvpg and maps each result item to an
    * info object. The switch name and uuid are copied from the entry in switches whose reference
    * equals the portgroup's parent; if no entry matches, both fields stay null.
    */
   private DistributedVirtualPortgroupInfo[] extractDistributedVirtualPortgroupsByHost(
         ManagedObjectReference hostRef, DistributedVirtualSwitchInfo[] switches) throws Exception {
      ResultSet portgroups = QueryUtil.getData(_dataService, 
            QueryUtil.buildQuerySpec(QueryUtil.createConstraintForRelationship(
                  hostRef, 
                  HOST_SERVICE_DVPG_RELATION, 
                  DistributedVirtualPortgroup.class.getSimpleName()),
                  new String[] {
                     DVPG_CONFIG_KEY, 
                     CONFIG_NAME, 
                     DVPG_CONFIG_TYPE, 
                     DVPG_UPLINK_FLAG, 
                     DVPG_DVS_REF}));
      
      // Map from query results
      DistributedVirtualPortgroupInfo[] result = new DistributedVirtualPortgroupInfo[portgroups.items.length];
      for (int i = 0; i < portgroups.items.length; i++) {
         result[i] = new DistributedVirtualPortgroupInfo();
         result[i].portgroup = (ManagedObjectReference) portgroups.items[i].resourceObject;
         for (PropertyValue pv : portgroups.items[i].properties) {
            if (DVPG_CONFIG_KEY.equals(pv.propertyName)) {
               result[i].portgroupKey = (String) pv.value; 
            } else if (CONFIG_NAME.equals(pv.propertyName)) {
               result[i].portgroupName = (String)pv.value;
            } else if (DVPG_CONFIG_TYPE.equals(pv.propertyName)) {
               result[i].portgroupType = (String)pv.value;
            } else if (DVPG_UPLINK_FLAG.equals(pv.propertyName)) {
               result[i].uplinkPortgroup = (Boolean)pv.value;
            } else if (DVPG_DVS_REF.equals(pv.propertyName)) {
               ManagedObjectReference dvs = (ManagedObjectReference)pv.value;
               // A linear search per portgroup, so the cost grows with portgroups times switches.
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
    * For each switch, queries ConfigIssue objects whose info.entity equals that switch and
    * requests only their info property, then keeps the issues that name hostRef.
    */
   private Collection<IssueInfoProviderWrapperSpec> extractRelevantOutOfSyncDvsHostIssues(
         ManagedObjectReference hostRef, Collection<ManagedObjectReference> dvsRefs) 
               throws Exception {
      Collection<IssueInfoProviderWrapperSpec> foundIssues = new ArrayList<IssueInfoProviderWrapperSpec>();
      final String CONFIG_ISSUE_REL = "info";
      final String CONFIG_ISSUE_MO = "ConfigIssue";
      final String ENTITY = "info.entity";
      for (ManagedObjectReference switchRef : dvsRefs) {
         ResultSet rs = getSingleProperty(
               ENTITY, CONFIG_ISSUE_MO, switchRef, CONFIG_ISSUE_REL);
         
         if ((rs != null) && (rs.items != null)) {
            for (ResultItem item : rs.items) {
               // properties[0] is the info value because it is the only property requested.
               IssueInfoProviderWrapperSpec issue = processConfigIssue(hostRef, (IssueInfo) item.properties[0].value, item.resourceObject);
               if (issue != null) {
                  foundIssues.add(issue);
               }
            }
         }
      }
      
      return foundIssues;
   }
   
   /**
    * Checks if the IssueInfo is related to the specified hostRef. If so, it
    * prunes down the IssueInfo to only include the issue detail which is relevant
    * to the host, and wraps it in an IssueInfoProviderWrapperSpec for Provider
    * consumption. If the IssueInfo is not relevant to the host, returns null.
    * Returns null if the detail in the IssueInfo is not OutOfSyncDvsHost.
    */
   private IssueInfoProviderWrapperSpec processConfigIssue(ManagedObjectReference hostRef, 
         IssueInfo issue, Object issueURI) throws Exception {
      /*
       *  We are currently only interested in this kind of issue 
       */
      if (issue.details == null || !(issue.details instanceof OutOfSyncDvsHost)) {
         return null;
      }
      
      OutOfSyncDvsHost outOfSync = (OutOfSyncDvsHost) issue.details;
      DvsOutOfSyncHostArgument related = null;
      // Only the first argument naming this host is kept; hostOutOfSync is iterated without a null
      // check.
      for (DvsOutOfSyncHostArgument current : outOfSync.hostOutOfSync) {
         HostEventArgument hostEventArg = current.outOfSyncHost;
         if (hostEventArg.host.equals(hostRef)) {
            related = current;
            break;
         }
      }
      
      if (related != null) {
         // Changes the issue's details in place: with three out-of-sync hosts of which the second
         // is hostRef, the list becomes just that one entry, and the returned spec holds this same
         // modified IssueInfo.
         outOfSync.hostOutOfSync = new DvsOutOfSyncHostArgument[] { related };
         IssueInfoProviderWrapperSpec spec = new IssueInfoProviderWrapperSpec();
         spec.issueInfo = issue;
         spec.issueProvider = issueURI;
         return spec;            
      }

      // The specified hostRef isn't having a config issue
      return null;
   }
   
   /**
    * Builds one EQUALS property constraint on targetType for comparedProperty and requests only
    * requestedProperty from the matches.
    */
   private ResultSet getSingleProperty(
         String comparedProperty, String targetType, 
         Object comparableValue, String requestedProperty) throws Exception {
      return QueryUtil.getData(_dataService,
            QueryUtil.buildQuerySpec(
                  QueryUtil.createPropertyConstraint(
                        targetType, comparedProperty, Comparator.EQUALS, 
                        comparableValue),
                        new String[] {requestedProperty}));
   }
   
   
   /**
    * Returns the uplink portgroups of the switch with dvsUuid that is related to the host.
    * switchUuid and uplinkPortgroup are set directly rather than read back, because the constraint
    * admits only uplink portgroups of that switch; switchName is left null.
    */
   @type("HostSystem")
   public DistributedVirtualPortgroupInfo[] getAvailableUplinkPortGroupsForHps(
         final ManagedObjectReference host, final String dvsUuid)
                             throws Exception {
      // Build the query specification
      Constraint constraint = createHpsUplinkPortgroupConstraint(host, dvsUuid);
      String[] props = new String[] { "key", "name" };

      QuerySpec query = QueryUtil.buildQuerySpec(constraint, props);
      ResultSet results = QueryUtil.getData(_dataService, query);
      if(results.items == null) {
         // This should be impossible
         _logger.error("getAvailableUplinkPortGroupsForHps(): results.items is null.");
         // The assertion fires only when assertions are enabled; otherwise the method falls
         // through to an empty array.
         assert(false);
         return new DistributedVirtualPortgroupInfo[0];
      }
      
      DistributedVirtualPortgroupInfo[] pgInfos = 
                                 new DistributedVirtualPortgroupInfo[results.items.length];
      
      // Construct the results 
      for(int i = 0; i < results.items.length; i++) {
         ResultItem ri = results.items[i];
         
         // create a pgInfo
         DistributedVirtualPortgroupInfo pgInfo = new DistributedVirtualPortgroupInfo();
         pgInfo.portgroup = (ManagedObjectReference)ri.resourceObject;         
         // Put the dvsUuid in explicitly
         pgInfo.switchUuid = dvsUuid; 
         // All the pgs returned are uplink pgs
         pgInfo.uplinkPortgroup = true;
         
         if(ri.properties != null) {
            for(PropertyValue pv : ri.properties) {
               // A null value leaves the field null; any other value is stored as its toString
               // form.
               String value = pv.value == null ? null : pv.value.toString();
               
               if("key".equals(pv.propertyName)) {
                  pgInfo.portgroupKey = value;
               } else if("name".equals(pv.propertyName)) {
                  pgInfo.portgroupName = value;
               }
            } // for each prop
         } 
         
         pgInfos[i] = pgInfo;
         
      }
      
      return pgInfos;
   }
   
   /**
    * Combines two variants with OR, one per switch type name, each matching uplink portgroups of a
    * switch with the given uuid that is related to the host.
    */
   private static Constraint createHpsUplinkPortgroupConstraint(
         final ManagedObjectReference host, final String dvsUuid) {
      Constraint hostConstraint = QueryUtil.createObjectIdentityConstraint(host);
      Constraint vmwareDvsConstraint = createHpsUplinkPortgroupConstraintForDvsType(
            dvsUuid, 
            hostConstraint, 
            VmwareDistributedVirtualSwitch.class);
      Constraint genericDvsConstraint = createHpsUplinkPortgroupConstraintForDvsType(
            dvsUuid, 
            hostConstraint, 
            DistributedVirtualSwitch.class);
      Constraint pgConstraint = QueryUtil.createCompositeConstraint(
            new Constraint[] { vmwareDvsConstraint, genericDvsConstraint }, Conjoiner.OR);
      return pgConstraint;
   }

   /**
    * Selects switches of dvsType related through "dvs" to the host constraint and whose uuid
    * equals dvsUuid, joined by AND. The composite is given dvsType's simple name as its target
    * type, and the portgroups reached from those switches through "uplinkPortgroup" are returned
    * as the constraint.
    */
   private static Constraint createHpsUplinkPortgroupConstraintForDvsType(
         final String dvsUuid, final Constraint hostConstraint,
         Class<?> dvsType) {
      Constraint hpsConstraint = QueryUtil.createRelationalConstraint("dvs", hostConstraint,
            true, dvsType.getSimpleName());   
      
      Constraint uuidConstraint = QueryUtil.createPropertyConstraint(
            dvsType.getSimpleName(),"uuid", Comparator.EQUALS, dvsUuid);
      
      Constraint[] nestedConstraints = new Constraint[] { hpsConstraint, uuidConstraint };
      
      Constraint dvsConstraint = QueryUtil.createCompositeConstraint(nestedConstraints, 
            Conjoiner.AND);
      dvsConstraint.targetType = dvsType.getSimpleName();
      
      Constraint pgConstraint = QueryUtil.createRelationalConstraint(
            "uplinkPortgroup", dvsConstraint, true, 
            DistributedVirtualPortgroup.class.getSimpleName());
      return pgConstraint;
   }
   
   /**
    * Because the key is returned unchanged, a switch's pnic entry must equal PhysicalNic.key
    * exactly for it to be removed from the search map.
    */
   private static String decodePhysicalNicKey(final String key) throws Exception {
      // Pnic keys are opaque, so no decoding is needed.
      return key;
   }
   
   /**
    * A null list gives an empty map, so no NICs are reported as unclaimed; if two NICs share a key
    * the later one replaces the earlier, leaving one entry per key.
    */
   private static Map<String, PhysicalNic> createPhysicalNicSearchMap(
         final PhysicalNic[] list) {
      Map<String, PhysicalNic> map = new HashMap<String, PhysicalNic>();
      if (list == null) {
         return map;
      }
      
      for(PhysicalNic nic : list) {
         map.put(nic.key, nic);
      }
      
      return map;
   }
}
