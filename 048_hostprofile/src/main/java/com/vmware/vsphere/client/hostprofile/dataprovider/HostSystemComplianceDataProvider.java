/*
 * Answers data-service queries about host profile compliance for the hosts of one vCenter, found
 * by a GUID through the user's HTTP session. executeQuery first obtains the ComplianceManager,
 * then reads the query filter for requested status strings and host references. It calls
 * queryEntitiesByComplianceStatus once per status, or once with a null status when none is given.
 * The returned entity/status pairs become a ResultSet whose columns can only be @type, @modelKey
 * and the compliance status. If the service or manager cannot be reached, the result is empty; an
 * unknown filter or result property throws IllegalArgumentException.
 */
package com.vmware.vsphere.client.hostprofile.dataprovider;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.QuerySchema.ModelInfo;
import com.vmware.cis.data.api.QuerySchema.PropertyInfo;
import com.vmware.cis.data.api.QuerySchema.PropertyType;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.provider.DataProvider;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.profile.ComplianceManager;
import com.vmware.vim.binding.vim.profile.ComplianceManager.EntityAndComplianceStatus;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostSystemComplianceDataProvider implements DataProvider {

   /**
    * Unqualified property name, used only as the key in the schema built by getSchema.
    */
   private static final String HOST_PROFILE_COMPLIANCE_STATUS = "hostProfileComplianceStatus";
   private static final String HOST_SYSTEM_TYPE = HostSystem.class.getSimpleName();
   private static final Log _logger =
      LogFactory.getLog(HostSystemComplianceDataProvider.class);

   /**
    * Type-qualified name that filter predicates and requested result properties must use to refer
    * to the compliance status.
    */
   private static final String PROPERTY_HOST_PROFILE_COMPLIANCE_STATUS =
      "HostSystem/hostProfileComplianceStatus";
   private final HttpSession _httpSession;
   private final String _vcGuid;

   public HostSystemComplianceDataProvider(HttpSession httpSession, String vcGuid) {
      this._httpSession = httpSession;
      this._vcGuid = vcGuid;
   }

   @Override
   public ResultSet executeQuery(Query query) {
      // Stays null when the filter has no @modelKey predicate, and is passed on to the compliance
      // query unchanged in that case.
      ManagedObjectReference[] hosts = null;
      List<String> complianceStatuses = new ArrayList<>();

      // The manager is fetched before the filter is read, so an unreachable or pre-2014 server
      // returns EMPTY_RESULT even for a filter that would otherwise throw.
      ComplianceManager complianceManager = getComplianceManager();
      if (complianceManager == null) {
         return ResultSet.EMPTY_RESULT;
      }
      // Each case assigns rather than merges, so if a property appears in several predicates only
      // the last one counts.
      for (PropertyPredicate propPredicate : query.getFilter().getCriteria()) {

         String predicateProperty = propPredicate.getProperty();

         switch (predicateProperty) {
         case PROPERTY_HOST_PROFILE_COMPLIANCE_STATUS:
            complianceStatuses = getComplianceStatusesFromPropetyPredicate(propPredicate);
            break;
         case "@modelKey":
            hosts = getHostsFromPropetyPredicate(propPredicate);
            break;
         default:
            throw new IllegalArgumentException(
               "Unknown predicate property requested: " + predicateProperty);
         }
      }

      List<EntityAndComplianceStatus> entitiesAndComplianceStatuses =
         getComplianceStatusResult(complianceManager, complianceStatuses, hosts);

      return buildResultSet(query, entitiesAndComplianceStatuses);
   }

   private ManagedObjectReference[] getHostsFromPropetyPredicate(
      PropertyPredicate propPredicate) {

      List<ManagedObjectReference> comparableValues =
         readComparableValuesOfType(propPredicate, ManagedObjectReference.class);

      // An empty list gives an empty array rather than null, so a @modelKey predicate whose values
      // are all unusable still reaches the query as an empty host array.
      return comparableValues.toArray(
         new ManagedObjectReference[comparableValues.size()]);
   }

   private List<String> getComplianceStatusesFromPropetyPredicate(
      PropertyPredicate propPredicate) {
      return readComparableValuesOfType(propPredicate, String.class);
   }

   /**
    * Collects the predicate's comparable values of the given type, for EQUAL
    * (single value) and IN (collection of values) operators only.
    */
   private static <T> List<T> readComparableValuesOfType(PropertyPredicate predicate,
      Class<?> type) {

      // Only EQUAL and IN yield values; any other operator or a value of the wrong type gives an
      // empty list, which for statuses means no status filter at all.
      Object comparableValue = predicate.getComparableValue();
      ComparisonOperator operator = predicate.getOperator();
      List<T> comparableValues = new ArrayList<>();
      // For example, EQUAL with "nonCompliant" and type String gives ["nonCompliant"]; IN with
      // [mor1, null, "x"] and type ManagedObjectReference gives [mor1], because nulls and other
      // types are skipped.
      if (operator == ComparisonOperator.EQUAL
         && type.isAssignableFrom(comparableValue.getClass())) {
         comparableValues.add((T) comparableValue);
      } else if (operator == ComparisonOperator.IN
         && comparableValue instanceof Collection<?>) {
         @SuppressWarnings("unchecked")
         Collection<Object> nestedValueCollection = (Collection<Object>) comparableValue;
         for (Object nestedValue : nestedValueCollection) {
            if (nestedValue != null && type.isAssignableFrom(nestedValue.getClass())) {
               comparableValues.add((T) nestedValue);
            }
         }
      }
      return comparableValues;
   }

   private ResultSet buildResultSet(Query query,
      List<EntityAndComplianceStatus> entitiesAndComplianceStatuses) {
      ResultSet result;
      // No matches gives EMPTY_RESULT even when a total count was requested.
      if (entitiesAndComplianceStatuses.isEmpty()) {
         result = ResultSet.EMPTY_RESULT;
      } else {
         ResultSet.Builder resultBuilder =
            ResultSet.Builder.properties(query.getProperties());
         for (EntityAndComplianceStatus item : entitiesAndComplianceStatuses) {
            List<Object> resourceItemValues =
               createResourceItemValues(item, query.getProperties());

            resultBuilder.item(item.entity, resourceItemValues);
         }
         // The total is simply the number of items added, since every returned pair becomes one
         // item; it is null when the query did not ask for it.
         result = resultBuilder
            .totalCount(
               (query.getWithTotalCount()) ? entitiesAndComplianceStatuses.size() : null)
            .build();
      }
      return result;
   }

   private List<Object> createResourceItemValues(EntityAndComplianceStatus item,
      List<String> properties) {

      // Values are added in the same order as the properties, so each one lines up with the column
      // list given to the builder.
      List<Object> resourceItemValues = new ArrayList<>(properties.size());

      for (String property : properties) {
         switch (property) {
         case "@type":
            resourceItemValues.add(item.entity.getType());
            break;
         case "@modelKey":
            resourceItemValues.add(item.entity);
            break;
         case PROPERTY_HOST_PROFILE_COMPLIANCE_STATUS:
            resourceItemValues.add(item.complianceStatus);
            break;
         default:
            throw new IllegalArgumentException("Unknown property requested: " + property);
         }
      }

      return resourceItemValues;
   }

   @Override
   public QuerySchema getSchema() {
      Map<String, PropertyInfo> propertyInfoByName = new HashMap<>();
      propertyInfoByName.put(HOST_PROFILE_COMPLIANCE_STATUS,
         PropertyInfo.forFilterableProperty(PropertyType.STRING));

      Map<String, ModelInfo> models = new HashMap<>();
      models.put(HOST_SYSTEM_TYPE, new ModelInfo(propertyInfoByName));

      return QuerySchema.forModels(models);
   }

   private List<EntityAndComplianceStatus> getComplianceStatusResult(
      ComplianceManager complianceManager, List<String> complianceStatuses,
      ManagedObjectReference[] hosts) {

      // Results from all status queries are appended in status order to this one list.
      List<EntityAndComplianceStatus> entityAndComplianceStatus = new ArrayList<>();

      // No status filter: query with a null status to get entities of any status.
      if (complianceStatuses.isEmpty()) {
         extractComplianceResults(complianceManager, null, hosts, entityAndComplianceStatus);
      }

      // One remote call is made per requested status.
      for (String complianceStatus : complianceStatuses) {
         extractComplianceResults(complianceManager, complianceStatus, hosts,
            entityAndComplianceStatus);
      }
      return entityAndComplianceStatus;
   }

   private void extractComplianceResults(ComplianceManager complianceManager,
      String complianceStatus, ManagedObjectReference[] hosts,
      List<EntityAndComplianceStatus> entityAndComplianceStatus) {

      EntityAndComplianceStatus[] result = null;
      try {
         // A failure is logged and swallowed, so that status adds nothing while the other statuses
         // are still queried.
         result = complianceManager.queryEntitiesByComplianceStatus(complianceStatus, hosts);
      } catch (Exception e) {
         _logger.error("Could not retrieve entities by compliance status: ", e);
      }
      if (result != null) {
         Collections.addAll(entityAndComplianceStatus, result);
      }
   }

   /**
    * Returns null, after logging, when the service is missing, older than 2014, has no
    * ServiceInstanceContent, or the manager lookup throws; the caller treats null as an empty
    * result.
    */
   private ComplianceManager getComplianceManager() {
      VcService service = VimSessionUtil.getService(_vcGuid, _httpSession);
      if (service == null) {
         _logger.error("Could not retrieve VcService: " + _vcGuid);
         return null;
      }
      if (!VcServiceUtil.is2014VcOrLaterByVersion(service.getServiceVersion())) {
         _logger.debug("Skip the legacy VC: " + _vcGuid);
         return null;
      }

      ServiceInstanceContent serviceContent = service.getServiceInstanceContent();
      if (serviceContent == null) {
         _logger.error("Could not retrieve ServiceInstanceContent: " + _vcGuid);
         return null;
      }
      ComplianceManager complianceManager = null;
      try {
         complianceManager = (ComplianceManager) ManagedObjectUtil
            .getManagedObject(serviceContent.getComplianceManager());
      } catch (Exception e) {
         _logger.error("Failed to get ComplianceManager object", e);
         return null;
      }
      return complianceManager;
   }
}
