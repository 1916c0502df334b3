/*
 * Builds HostComplianceData rows from rule-set check results, for either a batch of hosts or a
 * single host. Both paths do the same three things. They load the host's current deployment
 * associations from HostOpsPropertyProvider, collect the item references that differ, and resolve
 * their names with one "name" property query. createComplianceData then merges the association,
 * the check results and the names map into one data object. Names are looked up by the reference's
 * toString(), so queryItemNames and nameForAssociation must use the same key form.
 */
package com.vmware.vsphere.client.autodeploy.util;

import com.vmware.vim.binding.rbd.PxeProfile;
import com.vmware.vim.binding.rbd.RuleSet;
import com.vmware.vim.binding.rbd.ScriptBundle;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.autodeploy.host.DeployedHost;
import com.vmware.vsphere.client.autodeploy.impl.HostOpsPropertyProvider;
import com.vmware.vsphere.client.autodeploy.rule.HostComplianceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostComplianceHelper {

   private static final Log _logger = LogFactory.getLog(HostComplianceHelper.class);
   private final HostOpsPropertyProvider _hostOpsPropertyProvider;
   private final QueryExecutor _queryExecutor;

   public HostComplianceHelper(HostOpsPropertyProvider hostOpsPropertyProvider,
         QueryExecutor queryExecutor) {
      _hostOpsPropertyProvider = hostOpsPropertyProvider;
      _queryExecutor = queryExecutor;
   }

   /**
    * Returns an empty array for null or empty input. Hosts that have a check result but no
    * matching association are left out of the output.
    */
   public HostComplianceData[] retrieveHostItemsData(RuleSet.BulkCheckResult[] checkResults) {
      if (ArrayUtil.isNullOrEmpty(checkResults)) {
         return new HostComplianceData[0];
      }

      // The root folder comes from the first result's host, so all results are treated as
      // belonging to that vCenter Server.
      ManagedObjectReference rootFolder = ManagedObjectUtil.getRootFolder(checkResults[0].host.getServerGuid());
      DeployedHost[] currentAssociations = this._hostOpsPropertyProvider.getDeployedHosts(rootFolder, null);
      Pair<DeployedHost, RuleSet.BulkCheckResult>[] relevantAssociations = filterRelevantAssociations(currentAssociations,
            checkResults);

      // Names for every host are fetched in a single query, not once per host.
      Map<String, String> itemNames = retrieveItemNames(checkResults);

      ArrayList<HostComplianceData> result = new ArrayList<>(relevantAssociations.length);
      for (Pair<DeployedHost, RuleSet.BulkCheckResult> pair : relevantAssociations) {
         // Unfilled slots remain when some check results have no association
         if (pair == null) {
            continue;
         }
         DeployedHost association = pair.first;
         RuleSet.BulkCheckResult checkRes = pair.second;
         if (pair.first == null) {
            _logger.warn("Missing association for host: " + pair.second.host);
         } else if (pair.second == null) {
            _logger.warn("Missing check result for host: " + pair.first.host);
         } else {
            HostComplianceData data = createComplianceData(association, checkRes.checkResult, itemNames);
            result.add(data);
         }
      }

      return result.toArray(new HostComplianceData[0]);
   }

   /**
    * Passes the host itself to getDeployedHosts, so at most one association is expected. If there
    * is none, a default object is returned: compliant, with placeholder names.
    */
   public HostComplianceData retrieveHostItemsData(ManagedObjectReference host, RuleSet.CheckResult[] checkResults) {
      DeployedHost[] currentAssociations = this._hostOpsPropertyProvider.getDeployedHosts(
            ManagedObjectUtil.getRootFolder(host.getServerGuid()), host);
      assert currentAssociations.length <= 1;

      if (currentAssociations.length == 0) {
         _logger.warn("Unable to retrieve associations for host " + host.toString());
         return new HostComplianceData();
      }

      Map<String, String> namesMap = retrieveItemNames(checkResults);

      HostComplianceData result = createComplianceData(currentAssociations[0], checkResults, namesMap);
      return result;
   }

   /**
    * Current fields are overwritten only when the association has a reference, otherwise the "--"
    * defaults remain. Null checkResults means compliant. A non-null array, even an empty one,
    * marks the host non-compliant.
    */
   private HostComplianceData createComplianceData(DeployedHost associationForHost, RuleSet.CheckResult[] checkResults,
         Map<String, String> namesMap) {

      HostComplianceData result = new HostComplianceData();
      result.host = associationForHost.host;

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

      if (checkResults != null) {
         result.isHostCompliant = false;
         for (RuleSet.CheckResult checkResult : checkResults) {
            // Classifies by the expected item, falling back to the current item when it is null.
            // Example: current HostProfile X with expected null goes to the host-profile branch.
            // newHostProfile becomes null and its name becomes "--".
            ManagedObjectReference complianceItemTypeRep = checkResult.expectedItem != null ? checkResult.expectedItem
                  : checkResult.currentItem;
            // The host profile is tested before the location types. Cluster, Folder and Datacenter
            // count as locations.
            if (ManagedObjectUtil.isOfType(complianceItemTypeRep, HostProfile.class)) {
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
         result.isHostCompliant = true;
      }

      return result;
   }


   /**
    * A null entity yields "--". A non-null entity missing from the map yields null.
    */
   private String nameForAssociation(Map<String, String> namesMap, ManagedObjectReference entity) {
      if (entity != null) {
         return namesMap.get(entity.toString());
      }
      return HostComplianceData.EMPTY;
   }

   private Map<String, String> retrieveItemNames(RuleSet.BulkCheckResult[] checkResults) {
      Set<ManagedObjectReference> relevantItems = new HashSet<ManagedObjectReference>();
      for (RuleSet.BulkCheckResult bulkResult : checkResults) {
         addRelevantObjects(bulkResult.checkResult, relevantItems);
      }

      return queryItemNames(relevantItems);
   }

   private Map<String, String> retrieveItemNames(RuleSet.CheckResult[] checkResults) {
      Set<ManagedObjectReference> relevantItems = new HashSet<ManagedObjectReference>();
      addRelevantObjects(checkResults, relevantItems);
      return queryItemNames(relevantItems);
   }

   /**
    * The query is skipped for an empty set. If the query fails, the error is logged and the empty
    * array remains, so the map is empty and later name lookups return null.
    */
   private Map<String, String> queryItemNames(Set<ManagedObjectReference> items) {
      ManagedObjectReference[] vcObjects = items.toArray(new ManagedObjectReference[0]);
      PropertyValue[] propValues = new PropertyValue[0];
      try {
         if (vcObjects.length > 0) {
            propValues = _queryExecutor.getProperty(vcObjects, "name");
         }
      } catch (Exception ex) {
         _logger.error("Error retrieving names for compliance objects", ex);
      }

      Map<String, String> namesMap = new HashMap<String, String>();
      for (PropertyValue value : propValues) {
         namesMap.put(value.resourceObject.toString(), value.value.toString());
      }
      return namesMap;
   }

   /**
    * Adds all ManagedObjectReference objects to the second parameter for
    * which names should be queried and shown in the UI.
    * Only the object types that are relevant to what UI shows are being
    * added.
    * @param checkResults
    * @param out
    */
   private static void addRelevantObjects(RuleSet.CheckResult[] checkResults, Set<ManagedObjectReference> out) {
      // Only results whose current and expected items differ contribute references. Null
      // references and types outside isKnownType are ignored.
      assert out != null;
      if (checkResults == null) {
         return;
      }
      for (RuleSet.CheckResult checkResult : checkResults) {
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
    * Pairs each association with its host's check result. If the results repeat a host, the later
    * one replaces the earlier in the map. The array size is the number of distinct result hosts
    * and slots fill in association order. If fewer associations match, the trailing slots stay
    * null and the caller skips them.
    */
   private Pair<DeployedHost, RuleSet.BulkCheckResult>[] filterRelevantAssociations(
         DeployedHost[] allAssociations, RuleSet.BulkCheckResult[] results) {

      Map<ManagedObjectReference, RuleSet.BulkCheckResult> hostsInResult =
            new HashMap<ManagedObjectReference, RuleSet.BulkCheckResult>();
      for (RuleSet.BulkCheckResult bcr : results) {
         hostsInResult.put(bcr.host, bcr);
      }

      @SuppressWarnings("unchecked")
      Pair<DeployedHost, RuleSet.BulkCheckResult>[] relevantAssociations =
            new Pair[hostsInResult.size()];

      int i=0;
      for (DeployedHost association : allAssociations) {
         if (hostsInResult.containsKey(association.host)) {
            relevantAssociations[i] = new Pair<>(association, hostsInResult.get(association.host));
            ++i;
         }
      }

      // Example: three result hosts but only two associations found gives i=2 against length 3, so
      // a warning is logged.
      if (i != relevantAssociations.length) {
         _logger.warn("Mismatch between count of associations and check results.");
      }
      return relevantAssociations;
   }

   /**
    * These are the same four categories that createComplianceData maps to output fields.
    */
   private static boolean isKnownType(ManagedObjectReference entity) {
      return entity != null &&
            (ManagedObjectUtil.isOfType(entity, HostProfile.class) ||
             ManagedObjectUtil.isOfType(entity, PxeProfile.class) ||
             ManagedObjectUtil.isOfType(entity, ScriptBundle.class) ||
             AutoDeployUtil.isValidRuleLocationItem(entity));
   }
}
