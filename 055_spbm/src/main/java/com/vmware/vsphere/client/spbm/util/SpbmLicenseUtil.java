/*
 * Works out, for each cluster or standalone host, whether SPBM is enabled, licensed or in
 * unlicensed use, and whether the UI should offer enable or disable. fillMapWithDataPerDc seeds a
 * map keyed by moref value with empty cluster or host data objects.
 * getConnectionStateAndSpbmLicenseInfoForHosts collects host rows keyed by host id: name,
 * connected, in maintenance and SPBM licensed. buildSpbmLicenseData then joins the seeded map with
 * caller-supplied compute-resource rows and those host rows, so the host rows must be built first.
 */
package com.vmware.vsphere.client.spbm.util;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.LicenseAssignmentManager;
import com.vmware.vim.binding.vim.LicenseManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.spbm.data.ClusterSpbmLicenseData;
import com.vmware.vsphere.client.spbm.data.HostSpbmLicenseData;
import com.vmware.vsphere.client.spbm.data.SpbmEnableAction;
import com.vmware.vsphere.client.spbm.data.SpbmLicenseBaseData;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpbmLicenseUtil {
   private final static Log _logger= LogFactory.getLog(SpbmLicenseUtil.class);

   private static final String PROPERTY_NAME = "name";
   private static final String PROPERTY_CONNECTION_STATE = "runtime.connectionState";
   private static final String PROPERTY_MAINTENANCE_MODE = "runtime.inMaintenanceMode";

   /**
    * Each element must be a ManagedObjectReference. A ClusterComputeResource type gets a
    * ClusterSpbmLicenseData and any other type gets a HostSpbmLicenseData. Entries are keyed by
    * moref value, so a repeated value replaces the earlier entry. The caller's map is filled and
    * returned as is.
    */
   public static HashMap<String, SpbmLicenseBaseData> 
         fillMapWithDataPerDc(String dcName, Object[] computeResources, 
         HashMap<String, SpbmLicenseBaseData> resultMap) {
      for (Object computeResource : computeResources) {

         ManagedObjectReference crRef =
            (ManagedObjectReference) computeResource;

         SpbmLicenseBaseData o;

         if (crRef.getType().equals(ClusterComputeResource.class.getSimpleName())) {
            o = new ClusterSpbmLicenseData();
         } else {
            o = new HostSpbmLicenseData();
         }

         o.computeResource = crRef;
         o.datacenterName = dcName;
         
         resultMap.put(crRef.getValue(), o);
      }
      return resultMap;
   }

   /**
    * All hosts go to one isFeatureAvailable call, each paired with the "spbm" feature key. The
    * license assignment manager is looked up from the first host's server guid, so the list must
    * not be empty (get(0) throws) and every host should belong to that server.
    */
   public static LicenseAssignmentManager.FeatureLicenseAvailability[] getSpbmLicenseAvailablityForHosts(
      ArrayList<ManagedObjectReference> hosts) throws Exception {
      
      // query license availability in one batch call with all the hosts
      LicenseAssignmentManager.EntityFeaturePair[] entityPairs =
         new LicenseAssignmentManager.EntityFeaturePair[hosts.size()];
      for (int i = 0; i < hosts.size(); i++) {
         ManagedObjectReference host = hosts.get(i);
         LicenseAssignmentManager.EntityFeaturePair entityPair = 
            new LicenseAssignmentManager.EntityFeaturePair(host.getValue(), 
               "spbm");
         entityPairs[i] = entityPair;
      }
      LicenseAssignmentManager licenseAssignmentManager =
         getLicenseAssignmentManager(hosts.get(0).getServerGuid());

      return licenseAssignmentManager.isFeatureAvailable(entityPairs);
   }
   

   /*
    * Queries name, connection state, maintenance mode and license for the given hosts
    * @return Returns map from host id to host property values 
    * (string - 0, bool connected - 1, bool inMaintenance - 2, bool spbmLicensed - 3)
    */
   public static HashMap<String, Object[]> 
         getConnectionStateAndSpbmLicenseInfoForHosts(
            DataService dataService, ArrayList<ManagedObjectReference> hosts) throws Exception {
      
      // Grab the host names, connection states and maintenance modes
      PropertyValue[] hostProperties = QueryUtil.getProperties(dataService, 
            hosts.toArray(new ManagedObjectReference[hosts.size()]), 
            new String[] {PROPERTY_NAME, PROPERTY_CONNECTION_STATE, PROPERTY_MAINTENANCE_MODE});
      
      // We need to check for dominant license status for the hosts. Utilize a single batch call
      // to check license status.
      HashMap<String, Object[]> hostIdToPropsMap = new HashMap<String, Object[]>();
      
      // First retrieve the host names, connection states and maintenance modes
      for (PropertyValue property : hostProperties) {
         
         // The moref value is the key shared with the license results' entityId and with the
         // cluster child lookup in createAndSetChildrenForCluster.
         String hostId = ((ManagedObjectReference)property.resourceObject).getValue();
         
         Object[] hostProps = hostIdToPropsMap.get(hostId);
         
         // The query returns one PropertyValue per host and property, so a host's row is created
         // on its first property and filled by the later ones.
         if (hostProps == null) {
            // Initialize to string, cnx status, maint mode and license 
            hostProps = new Object[4];
         }

         if (property.propertyName.equals(PROPERTY_NAME)) {
            hostProps[0] = (String) property.value;
         } else if (property.propertyName.equals(PROPERTY_CONNECTION_STATE)) {
            // Only the connected state maps to true; any other connection state gives false.
            Boolean hostConnected = 
               HostSystem.ConnectionState.connected.equals((HostSystem.ConnectionState)property.value);
            hostProps[1] = hostConnected;
         } else if (property.propertyName.equals(PROPERTY_MAINTENANCE_MODE)) {
            Boolean hostInMaintenanceMode = (Boolean)property.value;
            hostProps[2] = hostInMaintenanceMode;
         }
         hostIdToPropsMap.put(hostId, hostProps);
      }
      
      // Grab the dominant spbm license info per host
      LicenseAssignmentManager.FeatureLicenseAvailability[] spbmAvailability =
         getSpbmLicenseAvailablityForHosts(hosts);
      
      // Results are matched on entityId, which was built from host.getValue(). A host with a
      // license result but no properties gets a placeholder row: empty name, not connected, not in
      // maintenance.
      for (LicenseAssignmentManager.FeatureLicenseAvailability hostAvailability : spbmAvailability) {
         String hostId = hostAvailability.entityFeature.entityId;
         Boolean spbmLicensedOnHost = hostAvailability.licensed;
         Object[] hostProps = hostIdToPropsMap.get(hostId);
         if (hostProps != null) {
            hostProps[3] = spbmLicensedOnHost;
         } else {
            // no properties were returned for this host
            hostProps = new Object[] {"", false, false, spbmLicensedOnHost};
            hostIdToPropsMap.put(hostId, hostProps);
         }
      }
    
      return hostIdToPropsMap;
   }

   /**
    * Each crIdToPropsMap row holds the name, the child host moref array and the SPBM-enabled
    * Boolean. The output order follows HashMap key iteration, not the order in which entries were
    * added.
    */
   public static SpbmLicenseBaseData[] buildSpbmLicenseData(
         HashMap<String, SpbmLicenseBaseData> resultMap,
         HashMap<String, Object[]> crIdToPropsMap, 
         HashMap<String, Object[]> hostIdToPropsMap) {
      ArrayList<SpbmLicenseBaseData> result = new ArrayList<SpbmLicenseBaseData>();
      for (String crId : resultMap.keySet()) {
         SpbmLicenseBaseData data = resultMap.get(crId);

         // 0 - name ; 1 - children; 2 - spbm Enabled;
         Object[] crProps = crIdToPropsMap.get(crId);
         
         
         if (data instanceof ClusterSpbmLicenseData) {
            fillClusterSpbmData((ClusterSpbmLicenseData) data, crProps, hostIdToPropsMap);  
         } else {
            fillHostSpbmData((HostSpbmLicenseData) data, crProps, hostIdToPropsMap);
         }
         result.add(data);
      }
      return result.toArray(new SpbmLicenseBaseData[result.size()]);
   }
   
   /**
    * Walks service instance content, then license manager, then license assignment manager. Any
    * missing step returns null, and three of those steps also log an error.
    */
   private static LicenseAssignmentManager getLicenseAssignmentManager(String serverGuid) 
      throws Exception {
      VcService vcService = VimSessionUtil.getService(serverGuid);
      if (vcService == null) {
         return null;
      }
      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      if (content == null) {
         _logger.error("ServiceInstanceContent found null");
         return null;
      }
      ManagedObjectReference licenseMgrMoref =
         content.licenseManager;
      if (licenseMgrMoref == null) {
         _logger.error("Could not get LicenseManager moref");
         return null;
      }
      LicenseManager licenseManager =
         (LicenseManager) ManagedObjectUtil.getManagedObject(licenseMgrMoref);
      if (licenseManager == null) {
         _logger.error("Could not get LicenseManager");
         return null;
      }
      ManagedObjectReference lam = licenseManager
      .getLicenseAssignmentManager();
      if (lam == null) {
         return null;
      }
      LicenseAssignmentManager licenseAssignmentMgr =
         (LicenseAssignmentManager) ManagedObjectUtil.getManagedObject(lam);
      return licenseAssignmentMgr;
   }
   
   /**
    * When SPBM is enabled, the action is DISABLE, and use is unlicensed if any host reports
    * unlicensed or the cluster has no hosts. Otherwise ENABLE needs at least one host, with every
    * host connected and reporting licensed. For example, 3 hosts with one disconnected give
    * unknown=1, so no ENABLE.
    */
   private static void fillClusterSpbmData(ClusterSpbmLicenseData data, Object[] crProps,
         HashMap<String, Object[]> hostIdToPropsMap) {
      // 0 - name ; 1 - children; 2 - spbm Enabled;
      data.name = (String) crProps[0];
      data.spbmEnabled = (Boolean)crProps[2];
      // The host counters must be filled here before the action rules below read them.
      data = createAndSetChildrenForCluster(
               data, (ManagedObjectReference[]) crProps[1], hostIdToPropsMap);
      
      
      if (data.spbmEnabled != null && data.spbmEnabled) {
         data.availableAction = SpbmEnableAction.DISABLE;
         
         data.isUnlicensedUse = 
            (data.unlicensedHostCount > 0 || 
               data.children.length == 0);  
      } else {
         if (data.unlicensedHostCount + data.unknownLicenseHostCount == 0
               && data.children.length > 0) {
            data.availableAction = SpbmEnableAction.ENABLE;
         }
      }
   }
   
   /**
    * Null or empty hosts give an empty children array and leave the counters untouched. Otherwise
    * each host gets its own child object built from its row in hostIdToPropsMap. The counters are
    * added onto the values data already holds.
    */
   private static ClusterSpbmLicenseData 
         createAndSetChildrenForCluster(ClusterSpbmLicenseData data,
         ManagedObjectReference[] hosts, HashMap<String, Object[]> hostIdToPropsMap) {
      if (hosts == null || hosts.length == 0) {
         data.children = new HostSpbmLicenseData[0];
         return data;
      }
      
      HostSpbmLicenseData[] children = new HostSpbmLicenseData[hosts.length];
      for (int i = 0; i < hosts.length; i++) {
         ManagedObjectReference host = hosts[i];
         children[i] = new HostSpbmLicenseData();
         Object[] hostProps =  hostIdToPropsMap.get(host.getValue());
         fillHostSpbmData(children[i], hostProps);
         // A host counts as unlicensed only when it is connected and reports false. Disconnected
         // hosts and hosts with no license value count as unknown.
         if (children[i].isConnected && children[i].spbmLicensed != null) {
            if (!children[i].spbmLicensed) {
               data.unlicensedHostCount++;
            }
         } else {
            data.unknownLicenseHostCount++;
         }
      }
      data.children = children;
      return data;
   }

   /**
    * For a standalone host, the compute-resource row's child array holds the host itself at index
    * 0. spbmEnabled is taken from the compute-resource row before the shared overload reads it to
    * choose the action.
    */
   private static void fillHostSpbmData(HostSpbmLicenseData data, Object[] crProps,
         HashMap<String, Object[]> hostIdToPropsMap) {
      data.spbmEnabled = (Boolean)crProps[2];
      ManagedObjectReference host = ((ManagedObjectReference[])crProps[1])[0];
      Object[] hostProps =  hostIdToPropsMap.get(host.getValue());
      fillHostSpbmData(data, hostProps);
   }
   
   /**
    * Reads a host row with name, connected, maintenance and licensed at indexes 0 to 3.
    * isConnected is unboxed at the check below, so index 1 must be non-null.
    */
   private static void fillHostSpbmData(HostSpbmLicenseData data, Object[] hostProps) {
      
      data.name = (String) hostProps[0];
      data.isConnected = (Boolean)hostProps[1];
      data.inMaintenanceMode = (Boolean)hostProps[2];
      
      data.spbmLicensed = (Boolean)hostProps[3];
      
      // NONE is the default. It stays for disconnected hosts and for connected hosts that are
      // neither enabled nor licensed.
      data.availableAction = SpbmEnableAction.NONE;
      
      if (data.isConnected) {
         if (data.spbmEnabled != null && data.spbmEnabled) {
            // An enabled host is unlicensed use only on an explicit false, so an unknown license
            // is not flagged.
            data.isUnlicensedUse = (data.spbmLicensed != null && !data.spbmLicensed);
            data.availableAction = SpbmEnableAction.DISABLE;
         } else if (data.spbmLicensed != null && data.spbmLicensed) {
            data.availableAction = SpbmEnableAction.ENABLE;
         }  
      }
      
   }

}
