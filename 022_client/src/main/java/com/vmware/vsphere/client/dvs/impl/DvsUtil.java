package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.dvs.HostDistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.dvs.api.DvsHostCompatibilityInfo;
import com.vmware.vsphere.client.dvs.api.DvsHostMemberInfo;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for Distributed Virtual Switches.
 */
public class DvsUtil {
   // Constants

   /**
    * Traffic filter agent name used for the generic ruleset
    */
   public static final String TRAFFIC_FILTER_AGENT_NAME = "dvfilter-generic-vmware";

   /**
    * This is the pool key value that createPortGroupsWithNrpConstraint treats as "no pool
    * assigned".
    */
   public static final String DEFAULT_NRP_ASSIGNMENT = "-1";

   /**
    * Max number of objects which can be handled in one DS query.
    */
   public static final int MAX_CONSTRAINTS_PER_QUERY = 70;


   private static Log _logger = LogFactory.getLog(DvsUtil.class);

   // Query property name constants
   private static final String PROPERTY_DC_REF = "dc";
   private static final String PROPERTY_FOLDER_ALL_DVS = "allDvs";
   private static final String PROPERTY_DATACENTER_DC_FOLDER = "dcFolder";
   private static final String PROPERTY_NAME = "name";
   private static final String PROPERTY_HOST_SUMMARY_RUNTIME_INMAINTENANCEMODE = "summary.runtime.inMaintenanceMode";
   private static final String PROPERTY_HOST_SUMMARY_RUNTIME_CONNECTIONSTATE = "summary.runtime.connectionState";
   private static final String PROPERTY_HOST_SUMMARY_RUNTIME_POWERSTATE = "summary.runtime.powerState";
   private static final String PROPERTY_HOST_PRIMARY_ICON_ID = "primaryIconId";
   private static final String PROPERTY_HOST_CLUSTER_REF = "cluster";

   private static final String PROPERTY_FOLDER_DVPG = "dvpg";
   private static final String PROPERTY_FOLDER_NW = "nw";
   private static final String PROPERTY_FOLDER_ALL_NETWORK = "allNetwork";
   private static final String PROPERTY_FOLDER_ALL_DVPG = "alldvpg";

   private static final String TYPE_ANY_NETWORK = "AnyNetwork";
   private static final String PROPERTY_ACCESSIBLE_PORT_GROUPS_COUNT = "numberOfAccessiblePortgroups";
   private static final String PROPERTY_ALL_PORT_GROUPS_COUNT = "summary.portgroupName._length";
   private static final String RELATIONSHIP_DVS_TO_PORT_GROUP = "portgroup";
   private static final String PROPERTY_PORT_GROUP_IS_UPLINK = "isUplinkPortgroup";
   private static final String PROPERTY_PORT_GROUP_NRP = "config.defaultPortConfig.networkResourcePoolKey.value";

   /**
    * Queries the list of supported private VLANs on a given dvs
    *
    * @param dataService Data Service
    * @param dvsRef      - Managed object reference of a ditributed virtual switch
    * @return List of supported private VLANs
    */
   public static VmwareDistributedVirtualSwitch.PvlanMapEntry[] getPvlanConfig(DataService dataService,
                                                ManagedObjectReference dvsRef) throws Exception {
      // Only a VmwareDistributedVirtualSwitch carries a PVLAN map, so other switch types give null
      // rather than an empty array.
      if(!VmwareDistributedVirtualSwitch.class.getSimpleName().equals(dvsRef.getType())){
         return null;
      }
      VmwareDistributedVirtualSwitch.PvlanMapEntry[] result = (VmwareDistributedVirtualSwitch.PvlanMapEntry[]) QueryUtil.getProperty(
            dataService, dvsRef, "config[@type='VMwareDVSConfigInfo'].pvlanConfig");
      return result;
   }

   /**
    * Returns direct containing dataCenter for Distributed Virtual Switch/ObjectReference
    *
    * @param dataService
    * @param dcDescendantMor
    * @return Datacentern instance which is related to the given dancestor object.
    */
   public static Datacenter getDataCenter(DataService dataService, ManagedObjectReference dcDescendantMor) throws Exception {
      Datacenter dc = (Datacenter) ManagedObjectUtil
            .getManagedObject(getDatacenterMor(dataService, dcDescendantMor));
      return dc;
   }

   /**
    * Returns direct containing Datacenter MOR for Distributed Virtual Switch/Network
    *
    * @param dataService
    * @param dcDescendantMor
    * @return DantainerDatacenter MOR related to the given descendan object reference
    */
   public static ManagedObjectReference getDatacenterMor(DataService dataService,
                                                         ManagedObjectReference dcDescendantMor) throws Exception {
      if(dataService == null) {
         throw new IllegalArgumentException(
               "DataService instance not provided");
      }

      if(dcDescendantMor == null) {
         throw new IllegalArgumentException(
               "Datacenter descendant MOR not provided");
      }
      // A Datacenter passed in is its own answer. Any other object is resolved through its "dc"
      // property.
      if(ManagedObjectUtil.isOfType(dcDescendantMor, Datacenter.class)) {
         return dcDescendantMor;
      }
      return retrieveRelatedObject(dcDescendantMor, dataService, PROPERTY_DC_REF);
   }

   /**
    * Gets a root split folder from an input datacenter.
    *
    * @param dataService Data Service
    * @param dcMor       Datacenter
    * @return Root split folder.
    */
   public static ManagedObjectReference getVCFolderMorForDc(DataService dataService,
                                                            ManagedObjectReference dcMor) throws Exception {
      // Get properties of vSphere data center
      Object[] folderObjs = (Object[]) QueryUtil.getProperty(dataService, dcMor,
            PROPERTY_DATACENTER_DC_FOLDER);
      // dcFolder can hold several values. Only the first one that ManagedObjectUtil reports as a
      // root folder is used, and null is returned if none is.
      if(folderObjs != null && folderObjs.length > 0) {
         for(Object folderObj : folderObjs) {
            if(folderObj instanceof ManagedObjectReference) {
               ManagedObjectReference folderRef = (ManagedObjectReference) folderObj;
               if(ManagedObjectUtil.isRootFolder(folderRef)) {
                  return folderRef;
               }
            }
         }

      }
      return null;
   }

   /**
    * Gets the names of all Distributed Virtual Switch in the current data center.
    *
    * @param mor - managed object reference of a folder/datacenter.
    * @return Collection of strings with all Distributed Virtual Switch names in
    *         the Datacenter.
    */
   public static ArrayList<String> getAllDvsNames(DataService dataService, ManagedObjectReference mor)
         throws Exception {
      ArrayList<String> existingDvsNames = new ArrayList<String>();
      ManagedObjectReference dcMor = getDatacenterMor(dataService, mor);
      ManagedObjectReference rootFolderRef = getVCFolderMorForDc(dataService, dcMor);
      // Without a root folder the result is an empty list, not null.
      if(rootFolderRef == null) {
         return existingDvsNames;
      }
      // Get names of all Distributed Virtual Switch in datacentewr
      PropertyValue[] propValues = QueryUtil.getPropertiesForRelatedObjects(dataService, rootFolderRef, PROPERTY_FOLDER_ALL_DVS, null,
            new String[] {PROPERTY_NAME});

      if(propValues != null) {
         for(PropertyValue propValue : propValues) {
            // Only "name" values are collected. Duplicate names are kept, because the result is a
            // list.
            if(propValue.propertyName.equals(PROPERTY_NAME)) {
               existingDvsNames.add((String) propValue.value);
            }
         }
      }
      return existingDvsNames;
   }

   /**
    * Checks if a dvswitch with given name already exists.
    *
    * @param originObjectRef points to dc,folder
    * @param name   name to check
    * @return State of the name
    *         true: exists, false: doesn't exist or null: if function cannot be
    *         completed
    */
   public static Boolean getDvsNameExists(final DataService dataService,
                                          final ManagedObjectReference originObjectRef, final String name) {
      // Any failure gives null rather than false, so that callers can tell "unknown" apart from
      // "name is free".
      try {
         ObjectIdentityConstraint originConstraint = QueryUtil
               .createObjectIdentityConstraint(originObjectRef);

         // The query chain runs from the origin object to its rootFolder, then to every DVS under
         // that folder ("allDvs"), and is then narrowed by an exact name match.
         RelationalConstraint originToRootFolderConstraint = QueryUtil
               .createRelationalConstraint("rootFolder", originConstraint, true,
                     Folder.class.getSimpleName());

         RelationalConstraint siblingDvsConstraint = QueryUtil
               .createRelationalConstraint(PROPERTY_FOLDER_ALL_DVS,
                     originToRootFolderConstraint, true,
                     DistributedVirtualSwitch.class.getSimpleName());

         PropertyConstraint nameConstraint = QueryUtil.createPropertyConstraint(
               DistributedVirtualSwitch.class.getSimpleName(), PROPERTY_NAME,
               Comparator.EQUALS, name);

         CompositeConstraint completeConstraint = QueryUtil
               .createCompositeConstraint(new Constraint[] {siblingDvsConstraint,
                     nameConstraint}, Conjoiner.AND);

         QuerySpec query = QueryUtil.buildQuerySpec(completeConstraint, new String[] {PROPERTY_NAME});
         ResultSet rs = QueryUtil.getData(dataService, query);

         if(rs.error != null) {
            _logger.error(rs.error);
            return null;
         }

         return checkEntityNameExists(name, rs.items, originObjectRef);

      } catch(Exception ex) {
         _logger.error(ex);
         return null;
      }
   }

   /**
    * Gets the names of DV PortGroups of a folder and, if specified, of its child folders.
    *
    * @param dataService         - Data Service instance.
    * @param mor                 - MOR of the folder/datacenter for which we want to check for existing dv port groups.
    * @param includeChildFolders - whether the port groups in child folders are included too.
    * @return Collection of strings with the names of the DV PortGroups.
    */
   public static ArrayList<String> getPortGroupNamesForFolder(DataService dataService,
                                                              ManagedObjectReference mor, boolean includeChildFolders)
         throws Exception {
      ArrayList<String> existingPortGroupNames = new ArrayList<String>();
      // includeChildFolders switches between the recursive relation "alldvpg" and the direct
      // relation "dvpg".
      String networkRelProp = includeChildFolders ? PROPERTY_FOLDER_ALL_DVPG : PROPERTY_FOLDER_DVPG;
      PropertyValue[] propValues = QueryUtil.getPropertiesForRelatedObjects(dataService, mor, networkRelProp, null,
            new String[] {PROPERTY_NAME});
      if(propValues != null) {
         for(PropertyValue propValue : propValues) {
            if(propValue.propertyName.equals(PROPERTY_NAME)) {
               existingPortGroupNames.add((String) propValue.value);
            }
         }
      }

      return existingPortGroupNames;
   }

   /**
    * @param dataService      the data service
    * @param originObjectRef  reference to dc,folder to check in.
    * @param name             name to check
    * @param onlyDvPortgroups if true, fetch only distributed virtual portgroups, if false -
    *                         the name of Network (local) can also be returned.
    * @param recurseFolders   if true, sub folders are searched too.
    * @return State of name.
    *         true: exists, false: doesn't exist or null: if function cannot be
    *         completed
    */
   public static Boolean getPortGroupNameExists(final DataService dataService,
                                                final ManagedObjectReference originObjectRef, final String name,
                                                final boolean onlyDvPortgroups, final boolean recurseFolders) {
      // checkEquality is true here, so only exact name matches come back.
      ResultSet rs = getNetworkNamesResultSet(dataService, originObjectRef, name, true, onlyDvPortgroups,
            recurseFolders);

      // A null result set means the query threw and the failure was already logged.
      if(rs == null) {
         return null;
      }
      if(rs.error != null) {
         _logger.error(rs.error);
         return null;
      } else {
         return checkEntityNameExists(name, rs.items, originObjectRef);
      }
   }

   /**
    * Returns names of networks containing a substring.
    * @param dataService      the data service
    * @param originObjectRef  object reference to dc/folder.
    * @param name             name substring criteria
    * @param onlyDvPortgroups if true, fetch only distributed virtual portgroups, if false -
    *                         the name of Network (local) can also be returned.
    * @param recurseFolders   if true, sub folders are searched too.
    * @return names of networks ( Network and/or DistributedVirtualPortgroup);
    *         an empty list if the function cannot be completed
    */
   public static ArrayList<String> getPortGroupNames(final DataService dataService,
                                                     final ManagedObjectReference originObjectRef, final String name,
                                                     final boolean onlyDvPortgroups, final boolean recurseFolders) {
      ArrayList<String> namesList = new ArrayList<String>();

      // checkEquality is false here, so name acts as a substring filter.
      ResultSet rs = getNetworkNamesResultSet(dataService, originObjectRef, name, false, onlyDvPortgroups,
            recurseFolders);

      if(rs == null) {
         return namesList;
      }
      if(rs.error != null) {
         _logger.error(rs.error);
         return namesList;
      } else {
         for(ResultItem ri : rs.items) {
            if(ri.properties != null) {
               for(PropertyValue pv : ri.properties) {
                  if(PROPERTY_NAME.equals(pv.propertyName)) {
                     // Values that are missing or not strings are skipped, and the list is never
                     // null.
                     if(pv.value != null && pv.value instanceof String) {
                        namesList.add((String) pv.value);
                     }
                  }
               }
            }
         }
         return namesList;
      }
   }

   /**
    * Returns true only if some item other than originObjectRef has exactly this name. This way an
    * object keeping its own name is not reported as a clash. An empty item array or a null name
    * gives false.
    */
   private static boolean checkEntityNameExists(final String name, final ResultItem[] items,
                                                final ManagedObjectReference originObjectRef) {
      if(ArrayUtils.isEmpty(items) || (name == null)) {
         return false;
      }
      for(ResultItem item : items) {
         // An item with no properties ends the whole scan with false, and items after it are not
         // examined.
         if(ArrayUtils.isEmpty(item.properties)) {
            return false;
         }
         for(PropertyValue property : item.properties) {
            if(property.propertyName.equals(PROPERTY_NAME) &&
                  name.equals(property.value) &&
                  !item.resourceObject.equals(originObjectRef)) {
               return true;
            }
         }
      }
      return false;
   }

   private static ResultSet getNetworkNamesResultSet(final DataService dataService,
                                                     final ManagedObjectReference originObjectRef, final String name, final boolean checkEquality,
                                                     final boolean onlyDvPortgroups, final boolean recurseFolders) {
      try {
         ObjectIdentityConstraint originConstraint = QueryUtil
               .createObjectIdentityConstraint(originObjectRef);

         Constraint dvsParentFolderConstraint;
         // The folder whose networks are searched depends on the origin type. A Folder is used as
         // it is, a Datacenter is replaced by its networkFolder, and any other object is replaced
         // by its parent folder.
         if(ManagedObjectUtil.isOfType(originObjectRef, Folder.class)) {
            dvsParentFolderConstraint = originConstraint;
         } else if(ManagedObjectUtil.isOfType(originObjectRef, Datacenter.class)) {
            dvsParentFolderConstraint = QueryUtil.createRelationalConstraint("networkFolder",
                  originConstraint, true, Folder.class.getSimpleName());
         } else {
            dvsParentFolderConstraint = QueryUtil.createRelationalConstraint("parent",
                  originConstraint, true, Folder.class.getSimpleName());
         }

         // recurseFolders picks the relation that also reaches sub folders, "alldvpg" or
         // "allNetwork". Otherwise the direct relation, "dvpg" or "nw", is used. onlyDvPortgroups
         // picks the port group relation over the one for any network.
         String networkRelProp;
         if(recurseFolders) {
            if(onlyDvPortgroups) {
               networkRelProp = PROPERTY_FOLDER_ALL_DVPG;
            } else {
               networkRelProp = PROPERTY_FOLDER_ALL_NETWORK;
            }
         } else if(onlyDvPortgroups) {
            networkRelProp = PROPERTY_FOLDER_DVPG;
         } else {
            networkRelProp = PROPERTY_FOLDER_NW;
         }

         RelationalConstraint siblingNetworksConstraint = QueryUtil
               .createRelationalConstraint(networkRelProp, dvsParentFolderConstraint,
                     true, TYPE_ANY_NETWORK);

         // An exact match is used for existence checks. CONTAINS is used for the substring listing
         // in getPortGroupNames.
         Comparator nameComparator = checkEquality ? Comparator.EQUALS
               : Comparator.CONTAINS;
         PropertyConstraint nameConstraint = QueryUtil.createPropertyConstraint(
               TYPE_ANY_NETWORK, PROPERTY_NAME, nameComparator, name);

         CompositeConstraint completeConstraint = QueryUtil
               .createCompositeConstraint(new Constraint[] {siblingNetworksConstraint,
                     nameConstraint}, Conjoiner.AND);
         QuerySpec query = QueryUtil.buildQuerySpec(completeConstraint, new String[] {PROPERTY_NAME});
         ResultSet rs = QueryUtil.getData(dataService, query);
         return rs;

      } catch(Exception ex) {
         _logger.error(ex);
         return null;
      }
   }

   private static ManagedObjectReference retrieveRelatedObject(ManagedObjectReference serverObject,
                                                               DataService dataService, String property) throws Exception {

      ManagedObjectReference relatedObject = (ManagedObjectReference) QueryUtil.getProperty(dataService, serverObject, property);

      if(relatedObject == null) {
         // A missing related object is raised as an object-not-found fault rather than returned as
         // null.
         throw ManagedObjectUtil.newObjectNotFoundFault(serverObject);
      }

      return relatedObject;
   }

   /**
    * Retrievs DvsHostMemberInfo objects for the specified DVS. The objects
    * retrieved by this method are connected and member of the DVS.
    *
    * @return information about the host members of the specified DVS.
    * The key is a host MOR
    */
   public static HashMap<ManagedObjectReference, DvsHostMemberInfo> getDvsHostMembers(
         DataService dataService, ManagedObjectReference dvsRef) throws Exception {

      HostMember[] hostMembers = (HostMember[]) QueryUtil.getProperty(dataService, dvsRef, "config.host");

      // No host members gives null, not an empty map, so callers must check for null.
      if(hostMembers == null || hostMembers.length == 0) {
         return null;
      }

      HashMap<ManagedObjectReference, DvsHostMemberInfo> hostMembersInfoMap =
            new HashMap<ManagedObjectReference, DvsHostMemberInfo>();

      for(HostMember hostMember : hostMembers) {
         DvsHostMemberInfo hostMemberInfo = new DvsHostMemberInfo();
         // The host ref is also the map key. A host listed twice keeps its last entry.
         hostMemberInfo.hostRef = hostMember.config.host;
         hostMemberInfo.maxProxySwitchPorts = hostMember.config.maxProxySwitchPorts;
         // Every entry from config.host counts as both compatible and a member. Only these entries
         // carry maxProxySwitchPorts and the DVS connection status.
         hostMemberInfo.isDvsCompatible = true;
         hostMemberInfo.isDvsMember = true;
         hostMemberInfo.dvsConnectionState = hostMember.status;
         hostMembersInfoMap.put(hostMemberInfo.hostRef, hostMemberInfo);
      }

      return hostMembersInfoMap;
   }

    /**
    * Retrievs DvsHostMemberInfo objects for the specified DVS. The objects
    * retrieved by this method are NOT connected and ARE NOT member of the DVS, but they are
    * DVS compatible based on VC info.
    *
    * @param dvsRef Dvs ref
    * @param dataService data service 
    * @return information about the new host members of the specified DVS.
    * The key is a host MOR
    */
   public static HashMap<ManagedObjectReference, DvsHostMemberInfo> getDvsNewCompatHosts(
         DataService dataService,
         ManagedObjectReference dvsRef) throws Exception {

      DistributedVirtualSwitchManager manager = null;

      // The switch manager is looked up on the vCenter that owns dvsRef. If the service, its
      // content or the manager is missing, the method logs and returns null.
      VcService service = VimSessionUtil.getService(dvsRef.getServerGuid());

      if (service != null) {
         ServiceInstanceContent sic = service.getServiceInstanceContent();
         if (sic != null) {
            manager = (DistributedVirtualSwitchManager)
               ManagedObjectUtil.getManagedObject(sic.dvSwitchManager);
         }
      }

      if (manager == null) {
         _logger.error("getDvsNewCompatHosts: Can't get DistributedVirtualSwitchManager.");
         return null;
      }

      ManagedObjectReference dcRef = (ManagedObjectReference)
         QueryUtil.getProperty(dataService, dvsRef, PROPERTY_DC_REF);

      // The compatibility check is scoped to the switch's datacenter, read from the "dc" property.
      ManagedObjectReference[] hostRefs = manager.queryCompatibleHostForExistingDvs(dcRef, true, dvsRef);

      // No compatible hosts gives null, the same as a failed manager lookup.
      if(hostRefs == null || hostRefs.length == 0) {
          return null;
      }

      HashMap<ManagedObjectReference, DvsHostMemberInfo> hostMembersInfoMap =
            new HashMap<ManagedObjectReference, DvsHostMemberInfo>();

      for (ManagedObjectReference mor : hostRefs) {
          DvsHostMemberInfo hostMemberInfo = new DvsHostMemberInfo();
          hostMemberInfo.hostRef = mor;
          hostMemberInfo.isDvsCompatible = true;
          // These hosts are not members, so maxProxySwitchPorts and dvsConnectionState stay unset.
          hostMemberInfo.isDvsMember = false;
          hostMembersInfoMap.put(hostMemberInfo.hostRef, hostMemberInfo);
      }

      return hostMembersInfoMap;
   }

   /**
    * Loads host info properties from property collector for a set of
    * {@link DvsHostMemberInfo} objects.
    *
    * @param hostMembersInfoMap map of dvs host member mor as a key,
    *                 {@link DvsHostMemberInfo} as a map value
    */
   public static void loadHostPropsForDvsHostMemberInfo(
         DataService dataService,
         HashMap<ManagedObjectReference, DvsHostMemberInfo> hostMembersInfoMap) throws Exception {

      // A null or empty map is left untouched and no query is sent.
      if(hostMembersInfoMap == null || hostMembersInfoMap.keySet().size() == 0) {
         return;
      }

      ManagedObjectReference[] hostRefs =
            hostMembersInfoMap.keySet().toArray(new ManagedObjectReference[hostMembersInfoMap.size()]);

      PropertyValue[] hostProps = QueryUtil.getProperties(
            dataService,
            hostRefs,
            new String[] {PROPERTY_NAME,
                PROPERTY_HOST_SUMMARY_RUNTIME_INMAINTENANCEMODE,
                PROPERTY_HOST_SUMMARY_RUNTIME_CONNECTIONSTATE,
                PROPERTY_HOST_SUMMARY_RUNTIME_POWERSTATE,
                PROPERTY_HOST_PRIMARY_ICON_ID,
                PROPERTY_HOST_CLUSTER_REF});

      HashMap<ManagedObjectReference, ManagedObjectReference> hostToClusterRefsMap =
            new HashMap<ManagedObjectReference, ManagedObjectReference>();

      if(hostProps != null) {
         DvsHostMemberInfo hostMemberInfo = null;
         for(PropertyValue hostProp : hostProps) {
            // Each property value is matched to its host through resourceObject. Null values are
            // skipped, so the matching field keeps its default.
            hostMemberInfo = hostMembersInfoMap.get(hostProp.resourceObject);
            assert (hostMemberInfo != null);
            if(hostMemberInfo != null && hostProp.value != null) {
               if(PROPERTY_NAME.equals(hostProp.propertyName)) {
                  hostMemberInfo.hostName = (String) hostProp.value;
               } else
               if(PROPERTY_HOST_SUMMARY_RUNTIME_INMAINTENANCEMODE.equals(hostProp.propertyName)) {
                  hostMemberInfo.isHostInMaintenance = (Boolean) hostProp.value;
               } else
               if(PROPERTY_HOST_SUMMARY_RUNTIME_CONNECTIONSTATE.equals(hostProp.propertyName)) {
                  hostMemberInfo.hostConnectionState = (HostSystem.ConnectionState) hostProp.value;
               } else
               if(PROPERTY_HOST_SUMMARY_RUNTIME_POWERSTATE.equals(hostProp.propertyName)) {
                  hostMemberInfo.hostPowerState = (HostSystem.PowerState) hostProp.value;
               } else
               if(PROPERTY_HOST_PRIMARY_ICON_ID.equals(hostProp.propertyName)) {
                  hostMemberInfo.primaryIconId = (String) hostProp.value;
               } else
               if(PROPERTY_HOST_CLUSTER_REF.equals(hostProp.propertyName)) {
                  // Cluster refs are only gathered here and resolved to names in a second query.
                  hostToClusterRefsMap.put(
                        (ManagedObjectReference) hostProp.resourceObject,
                        (ManagedObjectReference) hostProp.value);
               }
            }
         }

         // Cluster names are loaded only when the host query returned properties.
         loadClusterPropsForDvsHostMemberInfo(dataService, hostMembersInfoMap, hostToClusterRefsMap);
      }
   }

   private static void loadClusterPropsForDvsHostMemberInfo(
         DataService dataService,
         HashMap<ManagedObjectReference, DvsHostMemberInfo> hostMembersInfoMap,
         HashMap<ManagedObjectReference, ManagedObjectReference> hostToClusterRefsMap) throws Exception {

      // With no hosts or no cluster refs, the second query is skipped.
      if(hostMembersInfoMap.size() <= 0) {
         return;
      }

      if(hostToClusterRefsMap.size() <= 0) {
         return;
      }

      HashMap<ManagedObjectReference, String> clusterRefToNamesMap =
            new HashMap<ManagedObjectReference, String>();

      // The cluster refs are collected from the host map's values, so several hosts in one cluster
      // give duplicates. Putting them as keys of clusterRefToNamesMap leaves each cluster only
      // once for the name query. The empty string is a placeholder and stays for any cluster whose
      // name does not come back.
      ManagedObjectReference[] duplicateClusterRefs =
            hostToClusterRefsMap.values().toArray(new ManagedObjectReference[hostToClusterRefsMap.size()]);

      for(ManagedObjectReference clusterRef : duplicateClusterRefs) {
         clusterRefToNamesMap.put(clusterRef, "");
      }

      PropertyValue[] clusterProps = QueryUtil.getProperties(
            dataService,
            clusterRefToNamesMap.keySet().toArray(new ManagedObjectReference[clusterRefToNamesMap.size()]),
            new String[] { PROPERTY_NAME });

      if (clusterProps != null) {
         for(PropertyValue clusterProp : clusterProps) {
            if(clusterProp.value != null && PROPERTY_NAME.equals(clusterProp.propertyName)) {
               clusterRefToNamesMap.put(
                     (ManagedObjectReference) clusterProp.resourceObject,
                     (String) clusterProp.value);
            }
         }
      }

      String clusterName = null;
      ManagedObjectReference[] hostRefs =
            hostMembersInfoMap.keySet().toArray(new ManagedObjectReference[hostMembersInfoMap.size()]);
      for(ManagedObjectReference hostRef : hostRefs) {
         // A host without a cluster has no entry in hostToClusterRefsMap, because null values were
         // skipped when it was filled. Its lookup therefore ends in null, and like the empty
         // placeholder it leaves clusterName unset.
         clusterName = clusterRefToNamesMap.get(hostToClusterRefsMap.get(hostRef));
         if( StringUtils.isNotEmpty(clusterName) ) {
            hostMembersInfoMap.get(hostRef).clusterName = clusterName;
         }
      }
   }

   /**
    * Sorts an array of DvsHostCompatibilityInfo objects by host name.
    *
    * @param hostCompatInfos array of host compatibility info objects
    */
   public static void sortByHostName(DvsHostCompatibilityInfo[] hostCompatInfos) {
      Arrays.sort(hostCompatInfos, new java.util.Comparator<DvsHostCompatibilityInfo>() {
         @Override
         public int compare(DvsHostCompatibilityInfo a, DvsHostCompatibilityInfo b) {
            // A null element, or one without a host name, sorts before an element with a host
            // name. Two such entries compare as equal.
            if(a != null && a.hostName != null && b != null && b.hostName != null) {
               return a.hostName.compareTo(b.hostName);
            } else if((a == null || a.hostName == null) && (b == null || b.hostName == null)) {
               return 0;
            } else if(a == null || a.hostName == null) {
               return -1;
            } else {
               return 1;
            }
         }
      });
   }

   /**
    * Sorts an array of DvsHostMemberInfo objects by host name.
    *
    * @param hostMemberInfos array of host member info objects
    */
   public static void sortByHostName(DvsHostMemberInfo[] hostMemberInfos) {
      Arrays.sort(hostMemberInfos, new java.util.Comparator<DvsHostMemberInfo>() {
         @Override
         public int compare(DvsHostMemberInfo a, DvsHostMemberInfo b) {
            // Same ordering as the DvsHostCompatibilityInfo overload: a null element, or one
            // without a host name, sorts before an element with a host name.
            if(a != null && a.hostName != null && b != null && b.hostName != null) {
               return a.hostName.compareTo(b.hostName);
            } else if((a == null || a.hostName == null) && (b == null || b.hostName == null)) {
               return 0;
            } else if(a == null || a.hostName == null) {
               return -1;
            } else {
               return 1;
            }
         }
      });
   }

   /**
    * Queries property values for all provided objects. Queries are done in batches
    * of {@link #MAX_CONSTRAINTS_PER_QUERY} objects.
    *
    * @param dataService the data service
    * @param objects a collection containing the objects/MORs which properties should be queried
    * @param properties the properties which should be queried from the objects
    * @return the results in the form of Map (object > (property > value)
    * @throws Exception
    */
   public static Map<Object, Map<String, Object>> queryProperties(final DataService dataService,
                                                                  final Collection<ManagedObjectReference> objects, final String[] properties) throws Exception {
      Validate.notNull(dataService, "The dataService argument cannot be null.");
      // Empty inputs are rejected up front, so an empty collection never produces an empty query.
      Validate.notEmpty(objects, "The objects argument cannot be null or empty.");
      Validate.notEmpty(properties, "The properties argument cannot be null or empty.");

      Map<Object, Map<String, Object>> results = new HashMap<Object, Map<String,Object>>();
      List<ManagedObjectReference> mors = new ArrayList<ManagedObjectReference>();
      Iterator<ManagedObjectReference> iter = objects.iterator();
      while (iter.hasNext()) {
         mors.add(iter.next());
         // Batches fill up to MAX_CONSTRAINTS_PER_QUERY objects, and the last, shorter batch is
         // sent once the iterator runs out. For example, 150 objects give three queries of 70, 70
         // and 10, and 70 objects give exactly one query. The batch list is cleared and reused
         // after each query, so every object goes into exactly one query.
         if (mors.size() < MAX_CONSTRAINTS_PER_QUERY && iter.hasNext()) {
            continue;
         }
         // Execute query and add result to map
         Util.appendPropertyValuesToMap(results, QueryUtil.getProperties(dataService,
                                                                         mors.toArray(new ManagedObjectReference[mors.size()]), properties));
         mors.clear();
      }
      return results;
   }

   /**
    * Returns whether for all port groups for the given DVS are accessible for the currently logged user.
    * @param dvsRef the DVS reference
    * @param dataService the data service
    * @return true if all port groups are accessible and false otherwise
    * @throws Exception if the counts could not be determined
    */
   public static boolean areAllPortGroupsAccessible(final ManagedObjectReference dvsRef,
                                                  final DataService dataService) throws Exception {
      String[] portGroupAccessProps = new String[] { PROPERTY_ALL_PORT_GROUPS_COUNT, PROPERTY_ACCESSIBLE_PORT_GROUPS_COUNT };
      Map<Object, Map<String, Object>> rs = Util.propertyValuesToMap(
            QueryUtil.getProperties(dataService, dvsRef, portGroupAccessProps));
      // Exactly one result object is expected for the single dvsRef. Zero results means the switch
      // was not found.
      if (rs.size() != 1) {
         throw new Exception("Error retrieving port group count for DVS - cannot find switch with the specified reference.");
      }
      Map<String, Object> props = rs.get(dvsRef);
      Integer allPgCount = (Integer) props.get(PROPERTY_ALL_PORT_GROUPS_COUNT);
      Integer accessiblePgCount = (Integer) props.get(PROPERTY_ACCESSIBLE_PORT_GROUPS_COUNT);
      // A missing count is raised as an error rather than treated as zero.
      if (allPgCount == null || accessiblePgCount == null) {
         throw new Exception("Error retrieving port group count for DVS.");
      }
      // Equal counts mean every port group is accessible. For example, 5 and 5 gives true, while 5
      // and 3 gives false.
      return allPgCount.intValue() == accessiblePgCount.intValue();
   }

   /**
    * Retrieves the distributed port groups which are using the provided as an argument policy property and
    * which allows that property to be overriden for specific ports. Only port groups which are not used
    * for distributed uplinks are processed.
    * @param dataService the data service
    * @param dvsRef the DVS
    * @param policyOverride the policy property which can be override at port level
    * @param properties the result properties
    * @return the matching port groups
    * @throws Exception
    */
   public static ResultSet retrievePortGroupsByOverridablePolicy(final DataService dataService,
                                                                 final ManagedObjectReference dvsRef,
                                                                 final String policyOverride,
                                                                 final String[] properties) throws Exception {
      String pgType = DistributedVirtualPortgroup.class.getSimpleName();
      // The matching port group must have the given override property set to true.
      Constraint overrideAllowedConstraint = QueryUtil.createPropertyConstraint(
            pgType, policyOverride, Comparator.EQUALS, true);
      Constraint dvsConstraint = QueryUtil.createObjectIdentityConstraint(dvsRef);
      Constraint dvsPortGroupConstraint = QueryUtil.createRelationalConstraint(
            RELATIONSHIP_DVS_TO_PORT_GROUP, dvsConstraint, true, pgType);
      // Uplink port groups are excluded by requiring isUplinkPortgroup to be false.
      Constraint nonUplinkConstraint = QueryUtil.createPropertyConstraint(pgType,
                                                                          PROPERTY_PORT_GROUP_IS_UPLINK, Comparator.EQUALS, false);
      // All three conditions must hold for a port group to be returned.
      Constraint constraint = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { dvsPortGroupConstraint, nonUplinkConstraint, overrideAllowedConstraint}, Conjoiner.AND);
      QuerySpec query = QueryUtil.buildQuerySpec(constraint, properties);
      return QueryUtil.getData(dataService, query);
   }

   /**
    * Returns the keys of the ports connected to the provided as an argument DVS, which are either
    * in conflicted state or are assigned to a standalone port group.
    * @param dvsRef the DVS reference
    * @return the array of port keys
    * @throws Exception
    */
   public static String[] retrieveStandaloneAndConflictPortKeys(final ManagedObjectReference dvsRef) throws Exception {
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch)
            ManagedObjectUtil.getManagedObject(dvsRef);
      PortCriteria pc = new PortCriteria();
      // Only inside is set, to false, so the fetch returns the keys of ports that are not inside a
      // port group. Port objects are not fetched.
      pc.inside = false;
      return dvs.fetchPortKeys(pc);
   }

   /**
    * Creates a constraint which can be used to select all distributed port groups which
    * have assigned network resource pool.
    * @param dvsRef the dvswitch reference
    * @return the constrain
    */
   public static Constraint createPortGroupsWithNrpConstraint(final ManagedObjectReference dvsRef) {
      String pgType = DistributedVirtualPortgroup.class.getSimpleName();
      Constraint assignedNrpConstraint = QueryUtil.createPropertyConstraint(
            pgType, PROPERTY_PORT_GROUP_NRP, Comparator.NOT_EQUALS, DEFAULT_NRP_ASSIGNMENT);
      Constraint dvsConstraint = QueryUtil.createObjectIdentityConstraint(dvsRef);
      Constraint dvsPortGroupConstraint = QueryUtil.createRelationalConstraint(
            RELATIONSHIP_DVS_TO_PORT_GROUP, dvsConstraint, true, pgType);
      return QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { dvsPortGroupConstraint, assignedNrpConstraint }, Conjoiner.AND);
   }

   /**
    * Returns whether the provided argument corresponds to the identifier of a built-in system pool
    * @param nrpKey the NRP key
    * @return true of false
    */
   public static boolean isSystemNetworkResourcePool(final String nrpKey) {
      // The key must exactly match an enum constant name, and the comparison is case-sensitive. A
      // null key gives false.
      for (HostDistributedVirtualSwitchManager.NetworkResourcePoolKey key : HostDistributedVirtualSwitchManager.NetworkResourcePoolKey
            .values()) {
         if (key.name().equals(nrpKey)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns whether the priority tag is specified for the given network pool or not
    * @param resourcePool the network pool
    * @return true if the priority tag is present and not negative, false otherwise
    */
   public static boolean isCosTagSpecified(final NetworkResourcePool resourcePool) {
      // A tag of 0 counts as specified, while a null or negative tag does not.
      return resourcePool.allocationInfo.priorityTag != null
            && resourcePool.allocationInfo.priorityTag >= 0;
   }

   /**
    * Finds index of the traffic filter config object which has the agent name
    * matching {@link DvsUtil#TRAFFIC_FILTER_AGENT_NAME}
    *
    * @param filtersList the array of {@link DistributedVirtualPort.FilterConfig} objects describing
    *           filters assigned to port group
    * @return the index of the object or -1
    */
   public static int findGenericTrafficFilterRulesetIndex(
         DistributedVirtualPort.FilterConfig[] filtersList) {
      // A null list gives -1, the same as a list without a match.
      if (filtersList == null) {
         return -1;
      }
      for (int i = 0; i < filtersList.length; i++) {
         // Only TrafficFilterConfig entries are checked. The first entry with the generic agent
         // name wins.
         if (filtersList[i] instanceof DistributedVirtualPort.TrafficFilterConfig) {
            DistributedVirtualPort.TrafficFilterConfig cfg = (DistributedVirtualPort.TrafficFilterConfig) filtersList[i];
            if (cfg != null
                  && TRAFFIC_FILTER_AGENT_NAME.equals(cfg.agentName)) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * Transforms {@link DistributedVirtualPort.TrafficFilterConfig} object in format used by query
    * service to object format expected by DS API. This is required because the
    * query result class is missing the operation property.
    *
    * @param config the source object
    * @param operation the operation which the spec should describe
    * @return out {@link DistributedVirtualPort.TrafficFilterConfigSpec} object
    */
   public static DistributedVirtualPort.TrafficFilterConfigSpec trafficFilterRulesetToSpec(
         DistributedVirtualPort.TrafficFilterConfig config, ConfigChange.Operation operation) {
      // Fields are assigned directly, so the ruleset and the parameters are the same object
      // references as in config, not copies.
      DistributedVirtualPort.TrafficFilterConfigSpec spec = new DistributedVirtualPort.TrafficFilterConfigSpec();
      spec.key = config.key;
      spec.agentName = config.agentName;
      spec.inherited = config.inherited;
      spec.trafficRuleset = config.trafficRuleset;
      spec.onFailure = config.onFailure;
      spec.parameters = config.parameters;
      spec.slotNumber = config.slotNumber;
      // The operation is stored as its enum constant name.
      spec.operation = operation.name();
      return spec;
   }
}
