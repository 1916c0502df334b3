/*
 * Computes per-profile host counts (attached, compliant, non-compliant, unknown) for HostProfile
 * objects named in data service property requests. getProperties decides from the requested names
 * whether compliance must be queried, then builds one empty value list per profile for
 * extractComplianceCount to fill. That step reads each profile's entity property, groups host
 * references by server GUID and profile, asks each server's compliance manager for statuses, and
 * reduces them to one summary per profile, adding counts across servers. Failures are collected
 * and returned as one composite error beside whatever counts were produced.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.ComplianceManager;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.hostprofile.data.HostProfileComplianceSummaryData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides implementation to query for profile associated hosts count, compliant and non compliant hosts count per profile
 */
public class HostProfilePropertyAdapter implements PropertyProviderAdapter {

   private static final Log _logger = LogFactory
         .getLog(HostProfilePropertyAdapter.class);
   
   /**
    * Used only to read the entity property of the requested profiles.
    */
   private final QueryExecutor _queryExecutor;

   public HostProfilePropertyAdapter(
         DataServiceExtensionRegistry registry,
         QueryExecutor queryExecutor) {
      // Registers this adapter for the HostProfile type and the four count properties built in
      // getProvidedTypeInfos, so requests for other types or properties are not routed here.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _queryExecutor = queryExecutor;
   }

   private TypeInfo[] getProvidedTypeInfos() {

      TypeInfo hostProfileTypeInfo = new TypeInfo();
      hostProfileTypeInfo.type = HostProfile.class.getSimpleName();
      hostProfileTypeInfo.properties =
            new String[] {
                  HostProfilePropertiesConstants.ASSOCIATED_HOST_COUNT_PROPERTY,
                  HostProfilePropertiesConstants.COMPLIANT_HOST_COUNT_PROPERTY,
                  HostProfilePropertiesConstants.NONCOMPLIANT_HOST_COUNT_PROPERTY,
                  HostProfilePropertiesConstants.UNKNOWN_HOST_COUNT_PROPERTY };

      return new TypeInfo[] { hostProfileTypeInfo };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // A null request fails at once with the exception thrown by Validate.
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] propertySpecs = propertyRequest.properties;

      List<Exception> faults = new ArrayList<Exception>();
      ResultSet result = new ResultSet();
      
      // When set, no compliance manager is contacted and every attached host is summarized as
      // unknown; this stays hidden because only the associated count is emitted on that path.
      boolean onlyAssociatedHostCount = false;

      // Three cases: any compliance count requested takes the full path; only the associated count
      // takes the light path; none of the four returns a ResultSet with no items and no error.
      if (!(HostProfileUtils.isPropertyRequested(HostProfilePropertiesConstants.UNKNOWN_HOST_COUNT_PROPERTY, propertySpecs)
            || HostProfileUtils.isPropertyRequested(HostProfilePropertiesConstants.COMPLIANT_HOST_COUNT_PROPERTY, propertySpecs)
            || HostProfileUtils.isPropertyRequested(HostProfilePropertiesConstants.NONCOMPLIANT_HOST_COUNT_PROPERTY, propertySpecs))) {
         if (HostProfileUtils.isPropertyRequested(HostProfilePropertiesConstants.ASSOCIATED_HOST_COUNT_PROPERTY, propertySpecs)) {
            onlyAssociatedHostCount = true;
         } else {
            return result;
         }
      }

      // Non-profile objects are dropped here; each profile key owns the list that later steps
      // append to, and duplicate references collapse into one entry.
      Map<ManagedObjectReference, Collection<PropertyValue>> properties =
            filterSystemObjects(objects);

      extractComplianceCount(properties, faults, propertySpecs, onlyAssociatedHostCount);

      // Faults do not suppress the items: the result carries both the error and the counts, some
      // of them from fallback summaries.
      if (faults.size() > 0) {
         result.error = new CompositeException(faults);
      }

      result.items = mergeResults(properties);
      return result;
   }

   /**
    * Extract the associated host count and compliance data from properties result
    */
   private void extractComplianceCount(
         Map<ManagedObjectReference, Collection<PropertyValue>> propertiesResult,
         List<Exception> faults, PropertySpec[] propertySpecs, boolean onlyAssociatedHostCount) {

      Map<ManagedObjectReference, HostProfileComplianceSummaryData> summaryData =
            new HashMap<ManagedObjectReference, HostProfileComplianceSummaryData>();

      try {
         // If reading the entities fails, the catch below records a fault and summaryData stays
         // empty.
         Map<String, Map<ManagedObjectReference, List<ManagedObjectReference>>> hostProfile =
               getProfilesAndAttachedHostsPerVC(propertiesResult.keySet());
         summaryData = extractComplianceSummaryData(faults, hostProfile, onlyAssociatedHostCount);
      } catch (Exception ex) {
         _logger.error("Can't get profile compliance summary data.", ex); //$NON-NLS-1$
         faults.add(MixedUtil.getMethodFault(ex));
      } 

      for (ManagedObjectReference profile : propertiesResult.keySet()) {
         HostProfileComplianceSummaryData profileSummaryData =
               summaryData.get(profile);

         // Profiles missing from the map, such as those with no attached host or every profile
         // when the lookup failed, get a fresh summary object, so each requested profile still
         // receives every requested count.
         if (profileSummaryData == null) {
            profileSummaryData = new HostProfileComplianceSummaryData();
         }

         // Each count is added only when its name was requested, so every item holds exactly the
         // requested subset.
         if (HostProfileUtils.isPropertyRequested(HostProfilePropertiesConstants.ASSOCIATED_HOST_COUNT_PROPERTY, propertySpecs)) {
            PropertyValue value = new PropertyValue();
            value.resourceObject = profile;
            value.propertyName = HostProfilePropertiesConstants.ASSOCIATED_HOST_COUNT_PROPERTY;
            value.value = profileSummaryData.attachedHostCount;
            propertiesResult.get(profile).add(value);
         }

         if (HostProfileUtils.isPropertyRequested(HostProfilePropertiesConstants.COMPLIANT_HOST_COUNT_PROPERTY, propertySpecs)) {
            PropertyValue value = new PropertyValue();
            value.resourceObject = profile;
            value.propertyName = HostProfilePropertiesConstants.COMPLIANT_HOST_COUNT_PROPERTY;
            value.value = profileSummaryData.compliantHostCount;
            propertiesResult.get(profile).add(value);
         }

         if (HostProfileUtils.isPropertyRequested(HostProfilePropertiesConstants.NONCOMPLIANT_HOST_COUNT_PROPERTY, propertySpecs)) {
            PropertyValue value = new PropertyValue();
            value.resourceObject = profile;
            value.propertyName = HostProfilePropertiesConstants.NONCOMPLIANT_HOST_COUNT_PROPERTY;
            value.value = profileSummaryData.nonCompliantHostCount;
            propertiesResult.get(profile).add(value);
         }

         if (HostProfileUtils.isPropertyRequested(HostProfilePropertiesConstants.UNKNOWN_HOST_COUNT_PROPERTY, propertySpecs)) {
            PropertyValue value = new PropertyValue();
            value.resourceObject = profile;
            value.propertyName = HostProfilePropertiesConstants.UNKNOWN_HOST_COUNT_PROPERTY;
            value.value = profileSummaryData.unknownCompliantHostCount;
            propertiesResult.get(profile).add(value);
         }
      }
   }

   /**
    * Filter System objects by type
    */
   private static Map<ManagedObjectReference, Collection<PropertyValue>> filterSystemObjects(
         Object[] objects) {
      Map<ManagedObjectReference, Collection<PropertyValue>> hostProfiles =
            new HashMap<ManagedObjectReference, Collection<PropertyValue>>();

      for (Object object : objects) {
         if (object instanceof ManagedObjectReference) {
            ManagedObjectReference reference = (ManagedObjectReference) object;
            if (HostProfile.class.getSimpleName().equals(reference.getType())) {
               hostProfiles.put(reference, new ArrayList<PropertyValue>());
            }
         }
      }

      return hostProfiles;
   }

   /**
    * Form the query results into data service result
    */
   private static ResultItem[] mergeResults(
         Map<ManagedObjectReference, Collection<PropertyValue>> properties) {

      // One item per requested profile; the order follows HashMap iteration, not the order of the
      // request's objects.
      ResultItem[] result = new ResultItem[properties.size()];

      int index = 0;
      for (Entry<ManagedObjectReference, Collection<PropertyValue>> entityItem : properties
            .entrySet()) {
         ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = entityItem.getKey();
         resultItem.properties = entityItem.getValue().toArray(new PropertyValue[0]);
         result[index++] = resultItem;
      }

      return result;
   }

   /**
    * Queries host profile for their attached entities per virtual center and returns them in a map
    */
   private Map<String, Map<ManagedObjectReference, List<ManagedObjectReference>>> getProfilesAndAttachedHostsPerVC(
         Set<ManagedObjectReference> profiles) throws Exception {

      Map<String, Map<ManagedObjectReference, List<ManagedObjectReference>>> entitiesPerVC = null;

      // One query covers all profiles; each returned value pairs a profile reference with its
      // array of entity references.
      PropertyValue[] resultSet =
            _queryExecutor.getProperty(
                  profiles.toArray(new ManagedObjectReference[profiles.size()]),
                  "entity"); //$NON-NLS-1$

      entitiesPerVC = groupEntitiesByGuid(resultSet);
      return entitiesPerVC;

   }

   /**
    * Map the list host profile entities per vc and profile
    */
   private Map<String, Map<ManagedObjectReference, List<ManagedObjectReference>>> groupEntitiesByGuid(
         PropertyValue[] profileEntities) {

      Map<String, Map<ManagedObjectReference, List<ManagedObjectReference>>> result =
            new HashMap<String, Map<ManagedObjectReference, List<ManagedObjectReference>>>();

      for (PropertyValue profileValue : profileEntities) {
         // Entries with no profile or no entity array are skipped; such profiles later fall back
         // to a fresh summary.
         if (profileValue.resourceObject == null || profileValue.value == null) {
            continue;
         }

         ManagedObjectReference profileRef =
               (ManagedObjectReference) profileValue.resourceObject;
         ManagedObjectReference[] entities =
               (ManagedObjectReference[]) profileValue.value;

         for (ManagedObjectReference entity : entities) {
            // Only hosts are counted; clusters and other entity types in the entity list are
            // ignored.
            if (HostSystem.class.getSimpleName().equals(entity.getType())) {
               // Grouping by the host's server GUID lets each group be sent to the compliance
               // manager of that server.
               String serverGuid = entity.getServerGuid();

               Map<ManagedObjectReference, List<ManagedObjectReference>> groupedByVC = result.get(serverGuid);

               if (groupedByVC == null) {
                  groupedByVC = new HashMap<ManagedObjectReference, List<ManagedObjectReference>>();
                  result.put(serverGuid, groupedByVC);
               }

               List<ManagedObjectReference> groupedByProfile = groupedByVC.get(profileRef);

               if (groupedByProfile == null) {
                  groupedByProfile = new LinkedList<ManagedObjectReference>();
                  groupedByVC.put(profileRef, groupedByProfile);
               }

               groupedByProfile.add(entity);
            }
         }
      }

      return result;
   }

   /**
    * Creates a HostProfileComplianceSummaryData object, that contains the compliant, not compliant and unknown host counts
    */
   private HostProfileComplianceSummaryData createProfileComplianceSummaryData(
         ComplianceResult[] complianceResults, int attahcedHostsCount) {
      // Example: 5 attached hosts and 3 results (2 compliant, 1 with no status) give 2 compliant,
      // 0 non-compliant and 3 unknown, the 2 hosts without a result plus the one without status.
      HostProfileComplianceSummaryData summaryData = new HostProfileComplianceSummaryData();
      summaryData.attachedHostCount = attahcedHostsCount;

      // Null results mean there was no compliance manager or the query failed, so all attached
      // hosts count as unknown.
      if (complianceResults == null) {

         summaryData.unknownCompliantHostCount = attahcedHostsCount;
         return summaryData;
      }

      // Hosts that received no result are counted as unknown before the loop adds the unclassified
      // results.
      if (attahcedHostsCount > complianceResults.length) {
         summaryData.unknownCompliantHostCount = attahcedHostsCount
               - complianceResults.length;
      }

      for (ComplianceResult complianceResult : complianceResults) {
         ComplianceResult.Status complianceStatus = null;
         // A null status stays null and falls into unknown; a string matching no enum constant
         // makes valueOf throw IllegalArgumentException, which is not caught here and reaches the
         // catch in extractComplianceCount.
         if (complianceResult.complianceStatus != null) {
            complianceStatus =
                  ComplianceResult.Status.valueOf(complianceResult.complianceStatus);
         }

         if (ComplianceResult.Status.compliant.equals(complianceStatus)) {
            summaryData.compliantHostCount++;
         } else if (ComplianceResult.Status.nonCompliant.equals(complianceStatus)) {
            summaryData.nonCompliantHostCount++;
         } else {
            summaryData.unknownCompliantHostCount++;
         }
      }

      return summaryData;
   }

   /**
    * Extracts compliance data, attached host count
    */
   private Map<ManagedObjectReference, HostProfileComplianceSummaryData> extractComplianceSummaryData(
         List<Exception> faults,
         Map<String, Map<ManagedObjectReference, List<ManagedObjectReference>>> entitiesPerVC, boolean onlyAssociatedHostCount) {

      Map<ManagedObjectReference, HostProfileComplianceSummaryData> profileSummaryData =
            new HashMap<ManagedObjectReference, HostProfileComplianceSummaryData>();

      HostProfileComplianceSummaryData compliancesummaryData;
      ManagedObjectReference profileRef;
      int arraySize;
      // Declared outside the loop; on the light path it stays null, so every profile takes the
      // no-manager branch.
      ComplianceManager complianceManager = null;
      ManagedObjectReference[] entities;
      for (Entry<String, Map<ManagedObjectReference, List<ManagedObjectReference>>> groupedEntitiesPerVC : entitiesPerVC
            .entrySet()) {

         if (!onlyAssociatedHostCount) {
            // Returns null when the manager cannot be obtained, with the fault already recorded;
            // that server's profiles then report all their hosts as unknown.
            complianceManager = getComplianceManagerPerVC(groupedEntitiesPerVC.getKey(), faults);
         }
         
         Map<ManagedObjectReference, List<ManagedObjectReference>> entitiesPerProfile =
               groupedEntitiesPerVC.getValue();

         for (Entry<ManagedObjectReference, List<ManagedObjectReference>> groupedEntitiesPerProfile : entitiesPerProfile
               .entrySet()) {
            arraySize = groupedEntitiesPerProfile.getValue().size();
            entities =
                  groupedEntitiesPerProfile.getValue().toArray(
                        new ManagedObjectReference[arraySize]);
            
            profileRef = groupedEntitiesPerProfile.getKey();
   
            compliancesummaryData =
                  extractProfileComplianceSummaryData(complianceManager, entities, profileRef, faults);
            // Counts from several servers for the same profile are added together.
            HostProfileComplianceSummaryData existingData = profileSummaryData.get(profileRef);
            // Example: a profile with 2 hosts on one server (1 compliant, 1 non-compliant) and 3
            // on another (3 compliant) ends with 5 attached, 4 compliant and 1 non-compliant.
            if (existingData != null) {
               compliancesummaryData.attachedHostCount += existingData.attachedHostCount;
               compliancesummaryData.compliantHostCount += existingData.compliantHostCount;
               compliancesummaryData.nonCompliantHostCount += existingData.nonCompliantHostCount;
               compliancesummaryData.unknownCompliantHostCount += existingData.unknownCompliantHostCount;
            }
            profileSummaryData.put(profileRef, compliancesummaryData);
         }         
      }

      return profileSummaryData;
   }

   /**
    * Gets the compliance manager for a given guid
    */
   private ComplianceManager getComplianceManagerPerVC(String serverGuid, List<Exception> faults) {

      // Any exception is logged and recorded as a fault instead of propagating, so one unreachable
      // server does not stop the counts for the others.
      try {
         return HostProfileUtils.getComplianceManager(serverGuid);
      } catch (Exception ex) {
         _logger.error("Can't get compliance manager for server with guid:" + serverGuid, ex); //$NON-NLS-1$
         faults.add(MixedUtil.getMethodFault(ex));

      }
      return null;

   }
   
   /**
    * Summarizes one profile against its hosts on a single server; a failing compliance query is
    * logged, recorded as a fault and treated as missing results, so all those hosts count as
    * unknown.
    */
   private HostProfileComplianceSummaryData extractProfileComplianceSummaryData(
         ComplianceManager complianceManage, ManagedObjectReference[] entities,
         ManagedObjectReference profileRef, List<Exception> faults) {
      HostProfileComplianceSummaryData compliancesummaryData;
      ComplianceResult[] complianceStatuses = null;

      if (complianceManage == null) {
         return createProfileComplianceSummaryData(null, entities.length);
      }
      try {

         complianceStatuses =
               complianceManage.queryComplianceStatus(
                     new ManagedObjectReference[] { profileRef }, entities);
      } catch (Exception ex) {
         _logger.error("Can't get compliance results.", ex); //$NON-NLS-1$
         faults.add(MixedUtil.getMethodFault(ex));
      }

      compliancesummaryData =
            createProfileComplianceSummaryData(complianceStatuses,
                  entities.length);

      return compliancesummaryData;
   }
}
