/*
 * Answers data queries that select the virtual machines of one vCenter by storage policy
 * compliance status or by whether they have policy associations. executeQuery turns each filter
 * predicate into a set of VM references and merges the sets with the filter's AND/OR operator.
 * buildResultSet then returns only the model key and type for each VM. Most sets come from the PBM
 * service, and the "without profiles" case also uses the general inventory query. The PBM service
 * is resolved on every query through getSpbmService; if it is unavailable the query returns an
 * empty result. Failures inside the set-building helpers are logged and give empty or partial sets
 * rather than exceptions.
 */
package com.vmware.vsphere.client.spbm.dataprovider;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.provider.DataProvider;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.util.ManagedUtil;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data provider that provides means of filtering and selecting VMs by
 * profile compliance status.
 */
public class SpbmDataProviderImpl implements DataProvider {

   private final static Log _logger = LogFactory.getLog(SpbmDataProviderImpl.class);
   
   /**
    * Prefix for both qualified property names. Predicates are matched against these names exactly,
    * and getSchema advertises the same strings.
    */
   private static final String VIRTUAL_MACHINE_MODEL = "VirtualMachine";
   
   // VM Properties
   private static final String PROPERTY_VM_COMPLIANCE_STATUS =
                                  VIRTUAL_MACHINE_MODEL + "/pbm:storProfComplStatus";
   
   private static final String PROPERTY_VM_HAS_ROLLUP_COMPLIANCE =
                                  VIRTUAL_MACHINE_MODEL + "/pbm:hasRollupComplianceResult";
   /**
    * The only status value sent to queryOutOfDateEntities. Matching uses equals, so it is
    * case-sensitive.
    */
   private static final String VM_SPBM_OUT_OF_DATE_STATUS = "out-of-date";
   
   private final PbmServiceFactory _pbmServiceFactory;
   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;
   /**
    * Used to find the linked vCenter registry and to get the PBM service for this session.
    */
   private final HttpSession _httpSession;
   private final String _vcGuid;
   
   public SpbmDataProviderImpl(PbmServiceFactory pbmServiceFactory,
                                QueryExecutor queryExecutor,
                                QuerySpecBuilder querySpecBuilder,
                                HttpSession httpSession,
                                String vcGuid) {
      _pbmServiceFactory = pbmServiceFactory;
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
      _httpSession = httpSession;
      _vcGuid = vcGuid;
   }

   @Override
   public ResultSet executeQuery(Query query) {
      // A query with no filter returns no items rather than every VM. The total count is 0 only
      // when the caller asked for it, and null otherwise.
      if (query.getFilter() == null) {
         return ResultSet.Builder.properties(query.getProperties())
               .totalCount(query.getWithTotalCount() ? Integer.valueOf(0) : null).build();
      }
      
      PbmService pbmService = getSpbmService();
      // An unreachable or unpermitted PBM service yields an empty result, not an error.
      if (pbmService == null) {
         return ResultSet.Builder.properties(query.getProperties())
               .totalCount(query.getWithTotalCount() ? Integer.valueOf(0) : null).build();
      }
      
      // Holds one set per predicate that was handled. A compliance or rollup predicate whose
      // operator or value type does not match adds no set, so it drops out of the merge instead of
      // matching nothing.
      List<Set<ManagedObjectReference>> vmResults = new ArrayList<Set<ManagedObjectReference>>();
      
      // Gather the VMs for all property predicates
      for (PropertyPredicate propPredicate : query.getFilter().getCriteria()) {
         // EQUAL with a String looks up one status. IN with a collection unions the results for
         // each String element and skips nulls and other types. For example, IN ["compliant",
         // "out-of-date"] unions queryByRollupComplianceStatus("compliant") with
         // queryOutOfDateEntities().
         if (PROPERTY_VM_COMPLIANCE_STATUS.equals(propPredicate.getProperty())) {
            // Single compliance status value
            if ((propPredicate.getOperator() ==  PropertyPredicate.ComparisonOperator.EQUAL) &&
                 propPredicate.getComparableValue() instanceof String) {
               String complianceStatus = (String)propPredicate.getComparableValue();
               vmResults.add(getVmsByCompliance(complianceStatus, pbmService));    
            } else
            // Multiple compliance status values
            if ((propPredicate.getOperator() == PropertyPredicate.ComparisonOperator.IN) &&
                 (propPredicate.getComparableValue() instanceof Collection<?>)) {
               Set<ManagedObjectReference> vmsByCompliance = new HashSet<ManagedObjectReference>(); 
               for (Object complianceStatusObj : (Collection<?>)propPredicate.getComparableValue()) {
                  if (complianceStatusObj != null && complianceStatusObj instanceof String) {
                     String complianceStatus = (String)complianceStatusObj;
                     vmsByCompliance.addAll(getVmsByCompliance(complianceStatus, pbmService));
                  }
               }
               vmResults.add(vmsByCompliance);
            }
         } else if (PROPERTY_VM_HAS_ROLLUP_COMPLIANCE.equals(propPredicate.getProperty())) {
            // true selects VMs with policy associations. false selects every VM of this vCenter
            // minus those VMs. If getAllVms fails, its set is empty, so false then matches
            // nothing.
            if (propPredicate.getComparableValue() instanceof Boolean) {
               boolean hasRollupComplianceValue = (Boolean)propPredicate.getComparableValue();
               if (hasRollupComplianceValue) {
                  vmResults.add(getAllVmsWithProfiles(pbmService));
               } else {
                  // Get all VMs and subtract the VMs with associate profiles.
                  Set<ManagedObjectReference> vmsWithoutProfiles = getAllVms();
                  vmsWithoutProfiles.removeAll(getAllVmsWithProfiles(pbmService));
                  vmResults.add(vmsWithoutProfiles);
               }
            }
         } else {
            // Any other property aborts the whole query, including predicates already processed.
            _logger.error("Unsupported propPredicate: " + propPredicate.getProperty());
            throw new IllegalArgumentException("Unsupported propPredicate: " + propPredicate.getProperty());
         }
      }
      
      // Merge the VM result lists
      Set<ManagedObjectReference> resultVmSet = mergeResultSets(query.getFilter().getOperator(), vmResults);
      
      return buildResultSet(query, resultVmSet);
   }

   /**
    * Build a new VM set by combining the original result sets according the
    * specified logical operator.
    */
   private Set<ManagedObjectReference> mergeResultSets(LogicalOperator operator,
                                                       List<Set<ManagedObjectReference>> resultSets) {
      // Handle special cases
      if (resultSets == null || resultSets.isEmpty()) {
         // Reached when no predicate produced a set, so the query returns no VMs.
         return new HashSet<ManagedObjectReference>();
      }

      // Start from the first set and merge it with all remaining
      Set<ManagedObjectReference> result = resultSets.get(0);
      // The first set is changed in place and returned. For example, sets {a,b} and {b,c} give {b}
      // with AND and {a,b,c} with OR. If the operator is neither AND nor OR, only the first set is
      // returned.
      if (resultSets.size() > 1) {
         if (operator == LogicalOperator.AND) {
            // Intersection.
            for (int i = 1; i < resultSets.size(); i++) {
               result.retainAll(resultSets.get(i));
            }
         } else if (operator == LogicalOperator.OR) {
            // Union.
            for (int i = 1; i < resultSets.size(); i++) {
               result.addAll(resultSets.get(i));
            }
         }
      }

      return result;
   }
   
   /**
    * Construct the result set object based on the requested properties and
    * resource object references.
    */
   private ResultSet buildResultSet(Query query, Set<ManagedObjectReference> resultVmSet) {
      // Returns the same empty shape as the no-filter case, so callers get consistent output.
      if (resultVmSet.isEmpty()) {
         return ResultSet.Builder.properties(query.getProperties())
               .totalCount(query.getWithTotalCount() ? Integer.valueOf(0) : null).build();
      }
      
      ResultSet.Builder resultBuilder =
            ResultSet.Builder.properties(query.getProperties());

      // Load the requested properties for each result item.
      for (ManagedObjectReference vmRef : resultVmSet) {
         // Values are added in the order of query.getProperties(), so each position matches its
         // property column.
         List<Object> resourceItemValues = new ArrayList<Object>(query.getProperties().size());
         for (String property : query.getProperties()) {
            Object value = getProperty(property, vmRef);
            resourceItemValues.add(value);
         }
         resultBuilder.item(vmRef, resourceItemValues);
      }

      // No paging is applied here, so the total count is the full size of the merged set.
      ResultSet result = resultBuilder.totalCount(query.getWithTotalCount() ? resultVmSet.size() : null)
                                      .build();

      return result;
   }
   
   /**
    * Get the property for the specified result object based on the property name.
    * Exception will be thrown if an unsupported property is requested.
    */
   private Object getProperty(String property, ManagedObjectReference vmRef) {
      // Only the built-in key and type are available. Any other requested property, such as a VM
      // name, throws and fails the whole query.
      switch (property) {
      case "@modelKey":
         return vmRef;
      case "@type":
         return vmRef.getType();
      default:
         throw new IllegalArgumentException("Unsupported property requested: " + property);
      }
   }
   
   /**
    * Return the result set schema
    */
   @Override
   public QuerySchema getSchema() {
      // Both properties are only filterable, and their types match the value checks in
      // executeQuery: STRING for the status and BOOLEAN for the rollup flag.
      Map<String, QuerySchema.PropertyInfo> propertyInfoByQualifiedName =
            new HashMap<String, QuerySchema.PropertyInfo>();

      // Add the filterable properties
      propertyInfoByQualifiedName.put(
            PROPERTY_VM_COMPLIANCE_STATUS,
            QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.STRING));
      propertyInfoByQualifiedName.put(
            PROPERTY_VM_HAS_ROLLUP_COMPLIANCE,
            QuerySchema.PropertyInfo.forFilterableProperty(QuerySchema.PropertyType.BOOLEAN));

      return QuerySchema.forProperties(propertyInfoByQualifiedName);
   }
   
   /**
    * Encapsulate the logic for retrieving the VMs with associate profiles.
    */
   private Set<ManagedObjectReference> getAllVmsWithProfiles(PbmService pbmService) {
      Set<ManagedObjectReference> result = new HashSet<ManagedObjectReference>();
      try {
         // Entries that are null or have no object are skipped. Each reference is converted with
         // its own server UUID, and conversions that return null are dropped. An exception stops
         // the loop, and the VMs collected up to that point are still returned.
         QueryProfileResult[] profileResults = pbmService.getProfileManager().queryAssociatedEntities(null);
         if (profileResults != null) {
            for (QueryProfileResult profileResult : profileResults) {
               if (profileResult == null || profileResult.object == null) {
                  continue;
               }
               
               ManagedObjectReference vmRef =
                     ManagedUtil.serverObjectRefToVmMor(profileResult.object,
                                                        profileResult.object.serverUuid);
               if (vmRef != null) {
                  result.add(vmRef);
               }
            }
         }
      } catch (Exception ex) {
         _logger.error("Failed to retrieve VMs with profiles. ", ex);
      }
      return result;
   }
   
   /**
    * Return all VMs from the current VC GUID. 
    */
   private Set<ManagedObjectReference> getAllVms() {
      HashSet<ManagedObjectReference> result = new HashSet<ManagedObjectReference>();
      // Restricts the query to VirtualMachine objects whose serverGuid equals this provider's
      // GUID. This keeps VMs from other linked vCenters out of the "without profiles" complement.
      PropertyConstraint constraint = new PropertyConstraint();
      constraint.targetType = VirtualMachine.class.getSimpleName();
      constraint.propertyName = "serverGuid";
      constraint.comparator = com.vmware.vise.data.query.Comparator.EQUALS;
      constraint.comparableValue = _vcGuid;

      // "name" is requested only to build the spec. The code reads only each item's resource
      // object.
      QuerySpec query = _querySpecBuilder.buildQuerySpec(constraint, new String[] {"name"});
      try {
         com.vmware.vise.data.query.ResultSet resultSet = _queryExecutor.getData(query);

         if (resultSet != null && resultSet.items != null) {

            for (ResultItem resultItem : resultSet.items) {
               // Items whose resource object is not a ManagedObjectReference are ignored.
               if (resultItem.resourceObject instanceof ManagedObjectReference) {
                  result.add((ManagedObjectReference)resultItem.resourceObject);
               }
            }
         }
      } catch (Exception ex) {
         _logger.error("Failed to retrieve all VMs.", ex);
      }

      return result;
   }
   
   /**
    * Abstracted the codes for retrieving the VMs with specified compliance status.
    * The pbm compliance manager's queryOutOfDateEntities API will return VMs
    * with a status of OUT_OF_DATE. For the remaining compliance status,
    * use queryByRollupComplianceStatus API to retrieve the VMs status list.
    */
   private Set<ManagedObjectReference> getVmsByCompliance(String complianceStatus,
                                                          PbmService pbmService) {
      Set<ManagedObjectReference> result = new HashSet<ManagedObjectReference>();
      try {
         ComplianceManager complianceManager = pbmService.getComplianceManager();
         ServerObjectRef[] vmSor;
         // Every other status string goes unchanged to queryByRollupComplianceStatus.
         if (VM_SPBM_OUT_OF_DATE_STATUS.equals(complianceStatus)) {
            vmSor = complianceManager.queryOutOfDateEntities();
         } else {
            vmSor = complianceManager.queryByRollupComplianceStatus(complianceStatus);
         }
         if (vmSor != null) {
            for (ServerObjectRef sor : vmSor) {
               // Each reference is converted with its own server UUID, so VMs from different
               // servers stay distinct in the set.
               result.add(ManagedUtil.serverObjectRefToManagedObjectRef(sor,
                                                                       sor.getServerUuid()));
            }
         }
      } catch (Exception ex) {
         // Failures are logged and the references gathered so far are returned, so a failed status
         // lookup narrows an AND and adds nothing to an OR.
         _logger.error("Failed to retrieve VMs by compliance status for PbmService. ", ex);
      }
      return result;
   }
   
   /**
    * Returns the PBM service, or null if it is not available.
    */
   private PbmService getSpbmService() {
      // The checks run in order: a VcService exists for the GUID, its connection reports
      // "noError", the vCenter is 6.1 or later, and the user can view storage profiles. Only after
      // all of these is the session's PBM service fetched.
      VcService vcService = getVcService();
      if (vcService == null) {
         return null;
      }
      
      if (!"noError".equals(vcService.getConnectionInfo().getErrorCode())) {
         return null;
      }
      
      try {
         if (!VcServiceUtil.isVc61OrLater(_vcGuid) ||
             !PbmUtil.canViewSpbmStorageProfiles(_vcGuid, _queryExecutor, _pbmServiceFactory)) {
            return null;
         }
         PbmService pbmService =
               PbmSessionUtil.getService(_vcGuid,
                                          _httpSession, 
                                          _pbmServiceFactory);
         return pbmService;
      } catch (Exception ex) {
         // Only the message is logged, not the stack trace, and null is returned so the query ends
         // up empty.
         _logger.error("Failed to load PbmService for VC: " + ex.getMessage());
         return null;
      }
   }
   
   /**
    * Get the VcService for the specified _vcGuid.
    * 
    * @return target VcService
    */
   private VcService getVcService() {
      LinkedVcGroupRegistry vcGroupRegistry = VimSessionUtil.getLinkedVcGroupRegistry(_httpSession);
      if (vcGroupRegistry == null) {
         return null;
      }

      // Startup linked groups are searched in order, and the first group that knows the GUID
      // supplies the service.
      LinkedVcGroup[] linkedVcGroups = vcGroupRegistry.getUtils().getStartupLinkedVcGroups();
      if (linkedVcGroups == null) {
         return null;
      }

      for (LinkedVcGroup linkedVcGroup : linkedVcGroups) {
         VcService vcService = linkedVcGroup.getVcService(_vcGuid);
         if (vcService != null) {
            return vcService;
         }
      }

      return null;
   }
}
