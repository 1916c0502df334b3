package com.vmware.vsphere.client.pbm.util;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.HostSystem.ConnectionState;
import com.vmware.vim.binding.vim.LicenseAssignmentManager;
import com.vmware.vim.binding.vim.LicenseAssignmentManager.EntityFeaturePair;
import com.vmware.vim.binding.vim.LicenseAssignmentManager.FeatureLicenseAvailability;
import com.vmware.vim.binding.vim.LicenseManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.pbm.data.ClusterSpbmLicenseData;
import com.vmware.vsphere.client.pbm.data.HostSpbmLicenseData;
import com.vmware.vsphere.client.pbm.data.SpbmEnableAction;
import com.vmware.vsphere.client.pbm.data.SpbmLicenseBaseData;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class providing methods for gathering the SPBM licensing information.
 */
public class SpbmLicenseUtil {
   private static final Log _logger = LogFactory.getLog(SpbmLicenseUtil.class);
   private static final String PROPERTY_NAME = "name";
   private static final String PROPERTY_CONNECTION_STATE = "runtime.connectionState";
   private static final String PROPERTY_MAINTENANCE_MODE = "runtime.inMaintenanceMode";

   /**
    * Mutates and returns the given map, keyed by moref value, so a duplicate reference replaces
    * the earlier entry. Only ClusterComputeResource refs become cluster data; every other type is
    * treated as a host.
    */
   public static HashMap<String, SpbmLicenseBaseData> fillMapWithDataPerDc(String datacenterName,
         Object[] references, HashMap<String, SpbmLicenseBaseData> map) {
      for (Object ref : references) {
         ManagedObjectReference compRes = (ManagedObjectReference) ref;

         SpbmLicenseBaseData d;
         if (compRes.getType().equals(ClusterComputeResource.class.getSimpleName())) {
            d = new ClusterSpbmLicenseData();
         } else {
            d = new HostSpbmLicenseData();
         }

         d.computeResource = compRes;
         d.datacenterName = datacenterName;
         map.put(compRes.getValue(), d);
      }
      return map;
   }

   /**
    * Retrieves the result of IsFeatureAvailable method, that is used to check whether a specific host is
    * SPBM licensed. The license assignment manager of the first host's server is used.
    *
    * Returns FeatureLicenseAvailability object which has two fields:
    * entityFeature - EntityFeature object, which contains the host moref value (entityId)
    * licensed - boolean value - if the feature is licensed for the associated host
    */
   public static FeatureLicenseAvailability[] getSpbmLicenseAvailablityForHosts(ArrayList<ManagedObjectReference> hosts)
         throws Exception {
      FeatureLicenseAvailability[] spbmLicenseResult;
      EntityFeaturePair hostsAndFeature[] = new EntityFeaturePair[hosts.size()];

      for (int i = 0; i < hosts.size(); i++) {
         hostsAndFeature[i] = new EntityFeaturePair(hosts.get(i).getValue(), "spbm");
      }

      // hosts must be non-empty, because the first host picks the server. All hosts are queried
      // through that one server's license assignment manager.
      spbmLicenseResult =
            getLicenseAssignmentManager(hosts.get(0).getServerGuid()).isFeatureAvailable(hostsAndFeature);

      return spbmLicenseResult;
   }

   /**
    * Returns moref value -> [name, connected flag, maintenance flag, SPBM licensed], the layout
    * fillHostSpbmData(data, spbmValue) reads by index.
    */
   public static HashMap<String, Object[]> getConnectionStateAndSpbmLicenseInfoForHosts(
         DataService dataService, ArrayList<ManagedObjectReference> hosts) throws Exception {
      PropertyValue[] result = null;
      String[] hostPropNames = { PROPERTY_NAME, PROPERTY_CONNECTION_STATE, PROPERTY_MAINTENANCE_MODE };

      ManagedObjectReference[] hostArray = hosts.toArray(new ManagedObjectReference[hosts.size()]);

      // Holds details of Host Property Name, Connection State, MaintenanceMode SPBM license is available
      // Index value contains hostValue which maps the details of that host.
      Object[] valuesArr = null;
      HashMap<String, Object[]> hostValues = new HashMap<String, Object[]>();

      // Fetching Connection State, MaintenanceMode, Name prop values

      result = QueryUtil.getProperties(dataService, hostArray, hostPropNames);

      // Each PropertyValue carries one property, so a host's array is built up across several
      // iterations.
      for (PropertyValue propVal : result) {
         String hostValue = ((ManagedObjectReference) propVal.resourceObject).getValue();
         valuesArr = hostValues.get(hostValue);

         // Creating new Object Array if the key value is null.
         if (valuesArr == null) {
            valuesArr = new Object[4];
         }

         if (propVal.propertyName.equals(PROPERTY_NAME)) {
            // Adding Host Property Name to the 0th index of the valuesArr
            valuesArr[0] = (String) propVal.value;
         } else if (propVal.propertyName.equals(PROPERTY_CONNECTION_STATE)) {
            // Adding Host Property Connection State to the 1st index of the valuesArr
            valuesArr[1] =
                  ConnectionState.connected.equals((HostSystem.ConnectionState) propVal.value);
         } else if (propVal.propertyName.equals(PROPERTY_MAINTENANCE_MODE)) {
            // Adding Host POperty MaintenanceMode to the 2nd index of the valuesArr
            valuesArr[2] = (Boolean) propVal.value;
         }
         hostValues.put(hostValue, valuesArr);
      }

      // Adding SPBM License availability info to the Map. Index value is Host Property value.
      for (FeatureLicenseAvailability license : getSpbmLicenseAvailablityForHosts(hosts)) {
         String hostMoRefId = license.entityFeature.entityId;
         Boolean spbmLicense = license.licensed;

         valuesArr = hostValues.get(hostMoRefId);

         if (valuesArr != null) {
            // When SPBM License is available Host properties SPBM License is set at 3rd index
            valuesArr[3] = spbmLicense;
         } else {
            // A host with a license result but no returned properties gets an empty name and is
            // marked disconnected and not in maintenance.
            hostValues.put(hostMoRefId, new Object[] { "", false, false, spbmLicense });
         }

      }

      return hostValues;
   }

   /**
    * hostValues holds per-resource arrays of [name, host morefs, spbmEnabled]; valuesPerHost holds
    * the arrays built by getConnectionStateAndSpbmLicenseInfoForHosts. Output order follows
    * HashMap iteration, not input order.
    */
   public static SpbmLicenseBaseData[] buildSpbmLicenseData(HashMap<String, SpbmLicenseBaseData> mapPendingData,
         HashMap<String, Object[]> hostValues, HashMap<String, Object[]> valuesPerHost) {
      ArrayList<SpbmLicenseBaseData> values = new ArrayList<SpbmLicenseBaseData>();
      for (String key : mapPendingData.keySet()) {
         SpbmLicenseBaseData data = mapPendingData.get(key);
         Object[] vals = hostValues.get(key);

         if (data instanceof ClusterSpbmLicenseData) {
            fillClusterSpbmData((ClusterSpbmLicenseData) data, vals, valuesPerHost);
         } else {
            fillHostSpbmData((HostSpbmLicenseData) data, vals, valuesPerHost);
         }
         values.add(data);
      }
      return values.toArray(new SpbmLicenseBaseData[values.size()]);
   }

   /**
    * Returns null when any link from service to assignment manager is missing; only some of these
    * cases are logged.
    */
   private static LicenseAssignmentManager getLicenseAssignmentManager(String serverGuid) throws Exception {
      VcService vcService = VimSessionUtil.getService(serverGuid);

      LicenseAssignmentManager licenseAssignmentManager = null;

      if (vcService == null) {
         return null;
      }

      ServiceInstanceContent si = vcService.getServiceInstanceContent();

      if (si == null) {
         _logger.error("ServiceInstanceContent found null");
         return null;
      }

      ManagedObjectReference licenseManagerRef = si.licenseManager;

      if (licenseManagerRef == null) {
         _logger.error("Could not get LicenseManager moref");
         return null;
      }

      LicenseManager licenseManager =
            (LicenseManager) ManagedObjectUtil.getManagedObject(licenseManagerRef);

      if (licenseManager == null) {
         _logger.error("Could not get LicenseManager");
         return null;
      }

      ManagedObjectReference licenseAssignmentManagerRef =
            licenseManager.getLicenseAssignmentManager();

      if (licenseAssignmentManagerRef == null) {
         return null;
      }

      licenseAssignmentManager =
            (LicenseAssignmentManager) ManagedObjectUtil.getManagedObject(licenseAssignmentManagerRef);

      return licenseAssignmentManager;
   }

   private static void fillClusterSpbmData(ClusterSpbmLicenseData data, Object[] spbmValue,
         HashMap<String, Object[]> valuesPerHost) {
      data.name = (String) spbmValue[0];
      data.spbmEnabled = (Boolean) spbmValue[2];
      // Child counts must be filled before the action checks below read them.
      data = createAndSetChildrenForCluster(data, (ManagedObjectReference[]) spbmValue[1], valuesPerHost);

      if (data.spbmEnabled != null && data.spbmEnabled) {
         data.availableAction = SpbmEnableAction.DISABLE;
         // The cluster is considered an unlicensed computeResource if one of the criteria below is met:
         // - There are no hosts in the cluster (SPBM is ON for the cluster but there are no hosts in the
         // cluster)
         // - There is at least one host, where SPBM is not licensed
         data.isUnlicensedUse = data.unlicensedHostCount > 0 || data.children.length == 0;
      } else if (data.unlicensedHostCount + data.unknownLicenseHostCount == 0
            && data.children.length > 0) { // All hosts in the cluster
                                           // support (and
         // have) SPBM
         // license
         data.availableAction = SpbmEnableAction.ENABLE;
      }
   }

   private static ClusterSpbmLicenseData createAndSetChildrenForCluster(ClusterSpbmLicenseData data,
         ManagedObjectReference[] hosts, HashMap<String, Object[]> valuesPerHost) {

      if (hosts == null || hosts.length == 0) {
         // If cluster both has spbmEnabled parameter set and has no hosts that belong to it - it is
         // considered as not licensed (as it makes no sense to disable SPBM for it)
         data.children = new HostSpbmLicenseData[0];
      } else {
         HostSpbmLicenseData[] children = new HostSpbmLicenseData[hosts.length];
         for (int i = 0; i < hosts.length; i++) {
            ManagedObjectReference hostRef = hosts[i];
            children[i] = new HostSpbmLicenseData();
            Object[] spbmValue = valuesPerHost.get(hostRef.getValue());
            fillHostSpbmData(children[i], spbmValue);
            // A host counts as unlicensed only when it is connected and reports false. A
            // disconnected host or a missing result counts as unknown.
            if (children[i].isConnected && children[i].spbmLicensed != null) {
               if (children[i].spbmLicensed == false) {
                  data.unlicensedHostCount++;
               }
            } else {
               data.unknownLicenseHostCount++;
            }
         }
         data.children = children;
      }

      return data;
   }

   private static void fillHostSpbmData(HostSpbmLicenseData data, Object[] spbmValue,
         HashMap<String, Object[]> valuesPerHost) {
      // spbmEnabled is set first because the two-argument overload reads it to choose the action.
      // For a host, the first entry of the moref array is looked up in valuesPerHost.
      data.spbmEnabled = (Boolean) spbmValue[2];
      fillHostSpbmData(
            data,
            valuesPerHost.get(((ManagedObjectReference[]) spbmValue[1])[0].getValue()));
   }

   private static void fillHostSpbmData(HostSpbmLicenseData data, Object[] spbmValue) {
      data.name = (String) spbmValue[0];
      data.isConnected = (Boolean) spbmValue[1];
      data.inMaintenanceMode = (Boolean) spbmValue[2];
      data.spbmLicensed = (Boolean) spbmValue[3];
      data.availableAction = SpbmEnableAction.NONE;

      if (!data.isConnected) {
         // If host is disconnected or inaccessible we do not have any reliable info about it, thus
         // leaving action as NONE
         return;
      }

      // Enabled SPBM always offers DISABLE, even without a license. isUnlicensedUse is true only
      // for an explicit false, not for an unknown result.
      if (data.spbmEnabled != null && data.spbmEnabled) {
         data.isUnlicensedUse = data.spbmLicensed != null && !data.spbmLicensed;
         data.availableAction = SpbmEnableAction.DISABLE;
      } else if (data.spbmLicensed != null && data.spbmLicensed) {
         data.availableAction = SpbmEnableAction.ENABLE;
      }
   }
}
