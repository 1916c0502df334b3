/*
 * Answers whether named license features are available for an inventory entity on one vCenter
 * server. The constructor stores the data service and server GUID, then resolves the
 * LicenseManager and its LicenseAssignmentManager from the server's ServiceInstanceContent. Either
 * manager stays null if a lookup step fails. isFeatureAvailable reads a host's product version
 * through the data service. Hosts with major version 4 or later, and every non-host entity, go to
 * the assignment manager's batch query. Older hosts are checked against their license usage
 * reservations. Results are FeatureAvailability pairs of a feature key and a licensed flag.
 */
package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.LicenseAssignmentManager;
import com.vmware.vim.binding.vim.LicenseManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** LicenseInfoManager to provide license info for features queries */
public class LicenseInfoManager {
   /**
    * Compared with the reference's type to decide whether version-based routing applies at all.
    */
   private static String HOST_SYSTEM = "HostSystem";
   /**
    * Data-service property path whose value is cast to AboutInfo to get the host's version string.
    */
   private static String PROPERTY_HOST_ABOUT_INFO = "summary.config.product";

   /**
    * Both keys are used only by the older-host path, where a request for svmotion can be answered
    * from a vmotion reservation.
    */
   private static String PROPERTY_VALUE_VMOTION = "vmotion";
   private static String PROPERTY_VALUE_SVMOTION = "svmotion";

   /**
    * Set once at construction; the two manager fields are cleared and refilled by initialize. A
    * null _licenseAssignmentManager makes both internal queries return null.
    */
   private DataService _dataservice = null;
   private String _serverGuid = null;
   private LicenseManager _licenseManager = null;
   private LicenseAssignmentManager _licenseAssignmentManager = null;

   private Log _logger = LogFactory.getLog(LicenseInfoManager.class);

   /**
    * Manager resolution happens eagerly here, so exceptions from the managed-object lookups
    * propagate out of the constructor.
    */
   public LicenseInfoManager(DataService dataservice, String serverGuid) throws Exception {
      _dataservice = dataservice;
      _serverGuid = serverGuid;
      initialize();
   }

   /**
    * Clearing both managers first means a failed step leaves null values rather than old ones.
    * Each failing step returns early; only a missing service returns without logging.
    */
   private void initialize() throws Exception {
      _licenseManager = null;
      _licenseAssignmentManager = null;

      VcService vcService = VimSessionUtil.getService(_serverGuid);
      if (vcService == null) {
         return;
      }

      ServiceInstanceContent contents = vcService.getServiceInstanceContent();
      if (contents == null) {
         _logger.error("ServiceInstanceContent found null");
         return;
      }

      ManagedObjectReference licenseManagerMoref = contents.licenseManager;

      if (licenseManagerMoref == null) {
         _logger.error("Could not get LicenseManager moref");
         return;
      }

      _licenseManager = (LicenseManager) ManagedObjectUtil.getManagedObject(licenseManagerMoref);

      if (_licenseManager == null) {
         _logger.error("Could not get LicenseManager");
         return;
      }

      // Reached only with a non-null _licenseManager, which getLicenseAssignmentMgr dereferences
      // without checking.
      _licenseAssignmentManager = getLicenseAssignmentMgr();
      if (_licenseAssignmentManager == null) {
         _logger.error("Could not get LicenseAssignmentManager");
      }
   }

   /**
    * Returns null when the license manager reports no assignment manager reference; lookup
    * exceptions propagate.
    */
   private LicenseAssignmentManager getLicenseAssignmentMgr() throws Exception {
      ManagedObjectReference moRef = _licenseManager.getLicenseAssignmentManager();
      if (moRef == null) {
         return null;
      }

      LicenseAssignmentManager manager = (LicenseAssignmentManager)ManagedObjectUtil.getManagedObject(moRef);
      return manager;
   }

   /** Queries the licensing status of the given features for an entity.
    * For hosts, the version in the host's AboutInfo decides how the query is done:
    * hosts older than 4.0 are checked through the license usage reservations.
    * Input:
    * - entity to query
    * - set of features to query
    * Output:
    * - Licensing status of the given set of features
    */
   public FeatureAvailability[] isFeatureAvailable(ManagedObjectReference targethostRef, String[] features)
                          throws Exception {
     // Non-host entities skip the version lookup and go straight to the assignment manager.
     if (HOST_SYSTEM.equals(targethostRef.getType())) {
         AboutInfo hostAboutInfo = (AboutInfo) QueryUtil.getProperty(
              _dataservice, targethostRef, PROPERTY_HOST_ABOUT_INFO);
         if (hostAboutInfo == null) {
            _logger.error("Could not retrieve hostAboutInfo for the host from dataservice");
            return null;
         }

         if (isVersion40orGreater(hostAboutInfo.version)) {
           // 4.0 and later hosts - use license assignment manager
            return isFeatureAvailableInternal(targethostRef, features);
         } else {
           // older hosts - use queryUsage API
            return isFeatureAvailableInternalFor3xHosts(targethostRef, features);
         }
     } else {
         // The null guards for the reference and features live in the internal methods, not here.
         return isFeatureAvailableInternal(targethostRef, features);
     }
   }

   /**
    * Builds one EntityFeaturePair per requested key, each carrying the entity's moref value as
    * entityId, and sends them all in a single call. Each returned availability is mapped back to
    * its feature name and licensed flag. The order and count of the output therefore follow the
    * server's response, not the input array. Returns null for a missing assignment manager, a null
    * reference, or a null or empty feature array.
    */
   private FeatureAvailability[] isFeatureAvailableInternal(ManagedObjectReference targethostRef, String[] features) {
      if (_licenseAssignmentManager == null || targethostRef == null || features == null || features.length == 0) {
         return null;
      }

      List <FeatureAvailability> featureLicenseList = new ArrayList<FeatureAvailability>();
      List <LicenseAssignmentManager.EntityFeaturePair> entityFeaturePairList =
                 new ArrayList<LicenseAssignmentManager.EntityFeaturePair>();

      for(String featurekey : features) {
          LicenseAssignmentManager.EntityFeaturePair featurepair = new LicenseAssignmentManager.EntityFeaturePair();
          featurepair.entityId = targethostRef.getValue();
          featurepair.feature = featurekey;
          entityFeaturePairList.add(featurepair);
      }

      LicenseAssignmentManager.EntityFeaturePair[] pairs = entityFeaturePairList.toArray(
                            new LicenseAssignmentManager.EntityFeaturePair[0]);
      LicenseAssignmentManager.FeatureLicenseAvailability[] featureLicenseAvailArray =
                 _licenseAssignmentManager.isFeatureAvailable(pairs);

      //compile feature licensing list
      for (LicenseAssignmentManager.FeatureLicenseAvailability serverFeature : featureLicenseAvailArray) {
          FeatureAvailability featureLicense = new FeatureAvailability(serverFeature.entityFeature.feature,
                                                                 serverFeature.licensed);
          featureLicenseList.add(featureLicense);
      }

      return featureLicenseList.toArray(new FeatureAvailability[0]);
   }

   /**
    * Asks the license manager for the host's usage, then, for each requested key, scans the
    * reservations and stops at the first one whose key matches. For svmotion, a vmotion
    * reservation also counts as a match. The states licensed, notUsed and unlicensedUse count as
    * licensed; any other state gives false. Keys that match no reservation are left out, so the
    * result can be shorter than the input. Example: features {"vmotion","svmotion"} with a single
    * vmotion reservation in state licensed yields two entries, both true.
    */
   private FeatureAvailability[] isFeatureAvailableInternalFor3xHosts(ManagedObjectReference targethostRef, String[] features) {

      if (_licenseAssignmentManager == null || targethostRef == null || features == null || features.length == 0) {
         return null;
      }

      // 3.x operation.
      LicenseManager.LicenseUsageInfo licenseUsageInfo = _licenseManager.queryUsage(targethostRef);
      if (licenseUsageInfo == null || licenseUsageInfo.reservationInfo == null) {
         _logger.error("LicenseUsageInfo or the LicenseUsageInfo.ReservationInfo found null");
         return null;
      }

      List <FeatureAvailability> featureLicenseList = new ArrayList<FeatureAvailability>();

      // This is for ESX 3.x hosts.
      // compile feature licensing list
      for (String featurekey : features) {
          // Reservation order matters for svmotion. If a vmotion reservation comes before an
          // svmotion one, the vmotion state decides the answer.
          for (LicenseManager.ReservationInfo serverResKey : licenseUsageInfo.reservationInfo) {
             Boolean licensed = false;
             if (featurekey.equals(serverResKey.key)) {
                 if (serverResKey.state == LicenseManager.ReservationInfo.State.licensed ||
                     serverResKey.state == LicenseManager.ReservationInfo.State.notUsed ||
                     serverResKey.state == LicenseManager.ReservationInfo.State.unlicensedUse) {
                     licensed = true;
                 }
                 FeatureAvailability featureLicense = new FeatureAvailability(featurekey, licensed);
                 featureLicenseList.add(featureLicense);
                 break;
             } else if (PROPERTY_VALUE_SVMOTION.equals(featurekey) && PROPERTY_VALUE_VMOTION.equals(serverResKey.key)) {
                // svmotion is considered licensed based on the vmotion reservation.
                 if (serverResKey.state == LicenseManager.ReservationInfo.State.licensed ||
                     serverResKey.state == LicenseManager.ReservationInfo.State.notUsed ||
                     serverResKey.state == LicenseManager.ReservationInfo.State.unlicensedUse) {
                     licensed = true;
                 }
                 FeatureAvailability featureLicense = new FeatureAvailability(featurekey, licensed);
                 featureLicenseList.add(featureLicense);
                 break;
             }
          }
      }

      return featureLicenseList.toArray(new FeatureAvailability[0]);
   }

   // sample "4.0"
   private Boolean isVersion40orGreater(final String verionStr) {
      // Null or empty gives false.
      if (verionStr == null || verionStr.length() == 0) {
          return false;
      }

      // This literal string is treated as version 4 or later.
      if ("e.x.p".equals(verionStr)) {
         return true;
      }

      // Only the text before the first dot is read as the major version. "4.0" gives 4 and returns
      // true. "3.5" gives 3 and returns false. A bare "5" returns true.
      String[] tokens = verionStr.split("\\.");

      // A leading dot, as in ".5", leaves an empty first token and gives false. A string made only
      // of dots leaves no tokens at all.
      if (tokens.length == 0 || tokens[0].length() == 0) {
        return false;
      }

      // A non-numeric major part such as "x.1" makes parseInt throw. The exception is caught and
      // the result is false.
      try{
         int verNum = Integer.parseInt(tokens[0]);
         if (verNum >= 4) {
           return true;
         }
      } catch(Exception e) {
         return false;
      }

      return false;
   }

 }
