package com.vmware.vsphere.client.h5.autodeploy.util;

import com.vmware.vim.binding.rbd.PxeProfile;
import com.vmware.vim.binding.rbd.RuleSet.BulkCheckResult;
import com.vmware.vim.binding.rbd.RuleSet.CheckResult;
import com.vmware.vim.binding.rbd.ScriptBundle;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.Pair;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.autodeploy.host.DeployedHost;
import com.vmware.vsphere.client.h5.autodeploy.impl.HostOpsPropertyProvider;
import com.vmware.vsphere.client.h5.autodeploy.rule.HostComplianceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Helps creating {@link HostComplianceData} objects using retrieved relevant data and API calls. */
public class HostComplianceHelper {

   private static final Log _logger = LogFactory.getLog(HostComplianceHelper.class);

   private final HostOpsPropertyProvider _hostOpsPropertyProvider;
   private final QueryExecutor _queryExecutor;

   public HostComplianceHelper(HostOpsPropertyProvider hostOpsPropertyProvider, QueryExecutor queryExecutor) {
      _hostOpsPropertyProvider = hostOpsPropertyProvider;
      _queryExecutor = queryExecutor;
   }


   /**
    * Creates the view model data for the panel, using retrieved field values.
    * The {@code hostCheckResults} must originate from the same vCenter server.
    */
   public HostComplianceData[] retrieveHostItemsData(BulkCheckResult[] hostCheckResults) {
      // Null or empty input returns an empty array without any query.
      if (ArrayUtils.isEmpty(hostCheckResults)) {
         return new HostComplianceData[0];
      }

      // 1) Get all DeployedHost elements to extract associations.
      // Find correct vCenter to use.
      ManagedObjectReference rootFolder =
            ManagedObjectUtil.getRootFolder(hostCheckResults[0].host.getServerGuid());
      // The root folder comes from the first result only, so all results must share one vCenter.
      // No host filter is passed here, unlike the single-host overload.
      DeployedHost[] currentAssociations = _hostOpsPropertyProvider.getDeployedHosts(rootFolder, null);

      // 2) Do set merging on the returned data.
      Pair<DeployedHost, BulkCheckResult>[] relevantAssociations =
            filterRelevantAssociations(currentAssociations, hostCheckResults);

      // 3) Retrieve names for all elements of record if the elements are expected or current value.
      Map<String, String> itemNames = retrieveItemNames(hostCheckResults);

      // Result building
      ArrayList<HostComplianceData> result = new ArrayList<HostComplianceData>(relevantAssociations.length);
      for (Pair<DeployedHost, BulkCheckResult> p : relevantAssociations) {
         // Unfilled slots remain when some check results have no matching association.
         if (p == null) {
            continue;
         }
         DeployedHost association = p.first;
         BulkCheckResult checkRes = p.second;
         if (p.first == null) {
            _logger.warn("Missing association for host: " + p.second.host);
         } else if (p.second == null) {
            _logger.warn("Missing check result for host: " + p.first.host);
         } else {
            // Only pairs where both sides are present produce an entry. Hosts without an
            // association are left out of the result.
            HostComplianceData data = createComplianceData(association, checkRes.checkResult, itemNames);
            result.add(data);
         }
      }
      return result.toArray(new HostComplianceData[0]);
   }

   /**
    * Single-host variant. Null checkResults yield a compliant host.
    */
   public HostComplianceData retrieveHostItemsData(ManagedObjectReference host, CheckResult[] checkResults) {
      // Fetch Host association
      DeployedHost[] currentAssociations =
            _hostOpsPropertyProvider.getDeployedHosts(ManagedObjectUtil.getRootFolder(host.getServerGuid()), host);
      // Expects at most one association because the query is filtered by host. The assert only
      // runs with assertions enabled.
      assert(currentAssociations.length <= 1);
      if (currentAssociations.length == 0) {
         // The host does not have any DeployedHost object. This means it is connected but not associated.
         _logger.warn("Unable to retrieve associations for host " + host.toString());
         // The default data is compliant and its host field stays null.
         return new HostComplianceData();
      }

      // Retrieve names for all elements of record
      Map<String, String> namesMap = retrieveItemNames(checkResults);

      return createComplianceData(currentAssociations[0], checkResults, namesMap);
   }

   private HostComplianceData createComplianceData(DeployedHost associationForHost,
         CheckResult[] checkResults, final Map<String, String> namesMap) {
      // Fields not set below keep the defaults from HostComplianceData: "--" for current names and
      // the no-change text for new names.
      HostComplianceData result = new HostComplianceData();
      result.host = associationForHost.host;

      // Current compliance data
      if (associationForHost.hostProfile != null) {
         result.currentHostProfile = associationForHost.hostProfile;
         result.currentHostProfileName = associationForHost.hostProfileName;
      }

      if (associationForHost.location != null) {
         result.currentLocation = associationForHost.location;
         result.currentLocationName = associationForHost.locationName;
      }

      if (associationForHost.pxeProfile != null) {
         result.currentImageProfile = associationForHost.pxeProfile;
         result.currentImageProfileName = associationForHost.pxeProfileName;
      }

      if (associationForHost.scriptBundle != null) {
         result.currentScriptBundle = associationForHost.scriptBundle;
         result.currentScriptBundleName = associationForHost.scriptBundleName;
      }

      // Expected compliance data
      // Note: if there are no check results we assume that there are no items that need changes,
      // therefore host is compliant.
      if (checkResults != null) {
         // Any non-null array, even an empty one, marks the host non-compliant.
         result.isHostCompliant = false;
         for (CheckResult checkResult : checkResults) {
            // When expectedItem is null, the type comes from currentItem. The new* field then
            // becomes null and its name becomes "--".
            ManagedObjectReference complianceItemTypeRep = checkResult.expectedItem != null ? checkResult.expectedItem
                  : checkResult.currentItem;
            if (ManagedObjectUtil.isOfType(complianceItemTypeRep, HostProfile.class)) {
               // If several results have the same type, the last one wins.
               result.newHostProfile = checkResult.expectedItem;
               result.newHostProfileName = nameForAssociation(namesMap, result.newHostProfile);
            } else if (AutoDeployUtil.isValidRuleLocationItem(complianceItemTypeRep)) {
               result.newLocation = checkResult.expectedItem;
               result.newLocationName = nameForAssociation(namesMap, result.newLocation);
            } else if (ManagedObjectUtil.isOfType(complianceItemTypeRep, PxeProfile.class)) {
               result.newImageProfile = checkResult.expectedItem;
               result.newImageProfileName = nameForAssociation(namesMap, result.newImageProfile);
            } else if (ManagedObjectUtil.isOfType(complianceItemTypeRep, ScriptBundle.class)) {
               result.newScriptBundle = checkResult.expectedItem;
               result.newScriptBundleName = nameForAssociation(namesMap, result.newScriptBundle);
            }
         }
      } else {
         // No data -> no changes, compliant host
         result.isHostCompliant = true;
      }
      return result;
   }

   private String nameForAssociation(Map<String, String> namesMap, ManagedObjectReference entity) {
      if (entity != null) {
         // A name missing from the map, for example after a failed name query, gives null, not
         // EMPTY.
         return namesMap.get(entity.toString());
      } else {
         return HostComplianceData.EMPTY;
      }
   }

   /**
    * Collects items across all hosts so the names are fetched in a single query.
    */
   private Map<String, String> retrieveItemNames(BulkCheckResult[] checkResults) {
      Set<ManagedObjectReference> relevantItems = new HashSet<ManagedObjectReference>();
      for (BulkCheckResult bulkResult : checkResults) {
         addRelevantObjects(bulkResult.checkResult, relevantItems);
      }
      return queryItemNames(relevantItems);
   }

   private Map<String, String> retrieveItemNames(CheckResult[] checkResults) {
      Set<ManagedObjectReference> relevantItems = new HashSet<ManagedObjectReference>();
      addRelevantObjects(checkResults, relevantItems);
      return queryItemNames(relevantItems);
   }

   /**
    * Retrieves the names for the given items using one call.
    *
    * @return map of object IDs to their names for all objects from the input collection.
    */
   private Map<String, String> queryItemNames(Set<ManagedObjectReference> items) {
      ManagedObjectReference[] vcObjects = items.toArray(new ManagedObjectReference[0]);
      PropertyValue[] propValues = new PropertyValue[0];
      try {
         // The query is skipped for an empty set. A failure is only logged, which leaves the map
         // empty and every looked-up name null.
         if (vcObjects.length > 0) {
            propValues = _queryExecutor.getProperty(vcObjects, "name");
         }
      } catch (Exception ex) {
         _logger.error("Error retrieving names for compliance objects", ex);
      }

      // Transform query result into map
      Map<String, String> namesMap = new HashMap<String, String>();
      for (PropertyValue value : propValues) {
         // Keyed by toString(), the same key nameForAssociation looks up.
         namesMap.put(value.resourceObject.toString(), value.value.toString());
      }
      return namesMap;
   }

   /**
    * Adds all relevant objects to the given output set.
    */
   private static void addRelevantObjects(CheckResult[] checkResults, Set<ManagedObjectReference> out) {
      assert(out != null);
      if (checkResults == null) {
         return;
      }
      for (CheckResult checkResult : checkResults) {
         // Unchanged items are skipped because their names come from the association itself.
         if (!ManagedObjectUtil.areEqual(checkResult.currentItem, checkResult.expectedItem)) {
            if (isKnownType(checkResult.currentItem)) {
               out.add(checkResult.currentItem);
            }
            if (isKnownType(checkResult.expectedItem)) {
               out.add(checkResult.expectedItem);
            }
         }
      }
   }

   /**
    * Filters associations relevant for the BulkCheckResult. An association is relevant if there
    * is BulkCheckResult for the host stored in the association.
    */
   @SuppressWarnings("unchecked")
   private Pair<DeployedHost, BulkCheckResult>[] filterRelevantAssociations(DeployedHost[] allAssociations,
         BulkCheckResult[] results) {
      // Get all hosts that are mentioned in the result
      Map<ManagedObjectReference, BulkCheckResult> hostsInResult = new HashMap<ManagedObjectReference, BulkCheckResult>();
      for (BulkCheckResult bcr : results) {
         // If a host appears twice, its later result replaces the earlier one.
         hostsInResult.put(bcr.host, bcr);
      }

      // Fetch relevant objects for those hosts.
      Pair<DeployedHost, BulkCheckResult>[] relevantAssociations = new Pair[hostsInResult.size()];
      int i = 0;
      for (DeployedHost association : allAssociations) {
         if (hostsInResult.containsKey(association.host)) {
            relevantAssociations[i] = new Pair<DeployedHost, BulkCheckResult>(association,
                  hostsInResult.get(association.host));
            i++;
         }
      }
      if (i != relevantAssociations.length) {
         _logger.warn("Mismatch between count of associations and check results.");
      }
      return relevantAssociations;
   }

   /**
    * These types mirror the branches in createComplianceData, so every named item can be placed
    * there.
    */
   private static boolean isKnownType(ManagedObjectReference entity) {
      return entity != null && (ManagedObjectUtil.isOfType(entity, HostProfile.class)
            || ManagedObjectUtil.isOfType(entity, PxeProfile.class)
            || ManagedObjectUtil.isOfType(entity, ScriptBundle.class)
            || AutoDeployUtil.isValidRuleLocationItem(entity));
   }
}
