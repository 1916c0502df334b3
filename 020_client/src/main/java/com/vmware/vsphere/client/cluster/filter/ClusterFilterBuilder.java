package com.vmware.vsphere.client.cluster.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.cluster.DasVmConfigInfo;
import com.vmware.vim.binding.vim.cluster.DrsVmConfigInfo;
import com.vmware.vim.binding.vim.cluster.VmOrchestrationInfo;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * {@link QueryFilterBuilder} for retrieving VMs that can be added and removed
 * from a Cluster.
 */
public class ClusterFilterBuilder implements QueryFilterBuilder {

   private final ObjectReferenceService _objectReferenceService;
   private final QueryService _queryService;

   public static final String PROPERTY_CLUSTER = "cluster";
   public static final String PROPERTY_IS_NORMAL_VM_OR_PRIMARY_FTVM = "isNormalVMOrPrimaryFTVM";
   public static final String PROPERTY_DRS_OVERRIDES = "configurationEx/drsVmConfig";
   public static final String PROPERTY_HA_OVERRIDES = "configurationEx/dasVmConfig";
   public static final String PROPERTY_ORCH_OVERRIDES = "configurationEx/vmOrchestration";
   public static final String PROPERTY_HA_ENABLED = "configurationEx/dasConfig/enabled";
   public static final String PROPERTY_DRS_ENABLED = "configurationEx/drsConfig/enabled";

   public ClusterFilterBuilder(
         ObjectReferenceService objectReferenceService, QueryServiceFactory queryServiceFactory) {
      _objectReferenceService = objectReferenceService;
      // The query service is taken once here and reused for every override lookup.
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Gets all objects that are in the specified cluster. Resources already in
    * the cluster can be excluded from the filter through objectIds.
    *
    * @param clusterId the id of a cluster
    * @param objectIds the ids of the objects to be excluded
    * @return filter for objects that are already in the specified cluster
    */
   @QueryFilter(value = "clusterObjectsExcludeObjectsFilter")
   public Filter clusterObjectsExcludeObjectsFilter(String clusterId, String[] objectIds) {
      Validate.notNull(clusterId);
      Validate.notNull(objectIds);
      // An empty array is allowed. Otherwise every id must be non-null and non-blank.
      Validate.isTrue(objectIds.length == 0 || StringUtils.isNoneBlank(objectIds));

      Object clusterRef = _objectReferenceService.getReference(clusterId, true);
      // An id that resolves to no cluster yields null instead of a filter, so callers must accept
      // a null filter.
      if (clusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      addObjectsInClusterPredicate(predicateList, clusterRef);
      // For an empty id array the NOT_IN predicate is still added, with an empty list.
      List<Object> excludedObjects = getObjectRefsById(objectIds);
      addExcludedObjectsPredicate(predicateList, excludedObjects);
      return new Filter(predicateList);
   }

   /**
    * Gets all objects that are in the specified cluster.
    *
    * @param clusterId the id of a cluster
    * @return filter for objects that are already in the specified cluster
    */
   @QueryFilter(value = "clusterObjectsFilter")
   public Filter clusterObjectsFilter(String clusterId) {
      Validate.notNull(clusterId);

      Object clusterRef = _objectReferenceService.getReference(clusterId, true);
      if (clusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      addObjectsInClusterPredicate(predicateList, clusterRef);
      return new Filter(predicateList);
   }

   /**
    * Filtering strategy to
    * <ul>
    * <li>filter all VMs in a certain cluster</li>
    * <li>filter all VMs that are secondary VMs for an FT primary VM
    * <li>exclude a number of VMs from results</li>
    * </ul>
    *
    * Note that secondary VMs for an FT primary VM are of type VirtualMachine as well
    * so we must filter by another property to detect these VMs.
    *
    * @param clusterId the id of a cluster
    * @param objectIds the ids of the VMs to be excluded
    * @return filter of matching VMs
    */
   @QueryFilter(value = "clusterVmsExceptSecondaryVmsExcludeVmsFilter")
   public Filter clusterVmsExceptSecondaryVmsExcludeVmsFilter(String clusterId,
                                                              String[] objectIds) {
      Validate.notNull(clusterId);
      Validate.notNull(objectIds);
      Validate.isTrue(objectIds.length == 0 || StringUtils.isNoneBlank(objectIds));

      Object clusterRef = _objectReferenceService.getReference(clusterId, true);
      if (clusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      addObjectsInClusterPredicate(predicateList, clusterRef);
      // Secondary FT VMs share the VirtualMachine type, so they are dropped through the flag
      // property rather than by type.
      addIsNotSecondaryVmPredicate(predicateList);
      List<Object> excludedVms = getObjectRefsById(objectIds);
      addExcludedObjectsPredicate(predicateList, excludedVms);
      return new Filter(predicateList);
   }

   /**
    * Filtering strategy to
    * <ul>
    * <li>filter all VMs in a certain cluster</li>
    * <li>filter all VMs that are secondary VMs for an FT primary VM
    * </ul>
    *
    * Note that secondary VMs for an FT primary VM are of type VirtualMachine as well
    * so we must filter by another property to detect these VMs.
    *
    * @param clusterId the id of a cluster
    * @return filter of matching VMs
    */
   @QueryFilter(value = "clusterVmsExceptSecondaryVmsFilter")
   public Filter clusterVmsExceptSecondaryVmsFilter(String clusterId) {
      Validate.notNull(clusterId);

      Object clusterRef = _objectReferenceService.getReference(clusterId, true);
      if (clusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      addObjectsInClusterPredicate(predicateList, clusterRef);
      addIsNotSecondaryVmPredicate(predicateList);
      return new Filter(predicateList);
   }

   /**
    * Filtering strategy to
    * <ul>
    * <li>filter all VMs in a certain cluster</li>
    * <li>filter all VMs that are secondary VMs for an FT primary VM</li>
    * <li>filter all VMs that have DRS, HA or VM orchestration overrides for that cluster</li>
    * <li>exclude a number of VMs from results</li>
    * </ul>
    *
    * @param clusterId the id of a cluster
    * @param objectIds the ids of the VMs to be excluded
    * @return filter of matching VMs
    */
   @QueryFilter(value = "clusterVmsExceptOverriddenVmsExcludeVmsFilter")
   public Filter clusterVmsExceptOverriddenVmsExcludeVmsFilter(String clusterId,
                                                               String[] objectIds) {
      Validate.notNull(clusterId);
      Validate.notNull(objectIds);
      Validate.isTrue(objectIds.length == 0 || StringUtils.isNoneBlank(objectIds));

      Object clusterRef = _objectReferenceService.getReference(clusterId, true);
      if (clusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      addObjectsInClusterPredicate(predicateList, clusterRef);
      addIsNotSecondaryVmPredicate(predicateList);
      // Overridden VMs are merged with the caller's exclusions into a single NOT_IN predicate. A
      // VM in both lists simply appears twice.
      Set<Object> overriddenVms = getOverriddenVmRefs(clusterRef);
      List<Object> excludedVms = getObjectRefsById(objectIds);
      if (!overriddenVms.isEmpty()) {
         excludedVms.addAll(overriddenVms);
      }
      addExcludedObjectsPredicate(predicateList, excludedVms);
      return new Filter(predicateList);
   }

   /**
    * Filtering strategy to
    * <ul>
    * <li>filter all VMs in a certain cluster</li>
    * <li>filter all VMs that have DRS, HA or VM orchestration overrides for that cluster</li>
    * <li>filter all VMs that are secondary VMs for an FT primary VM
    * </ul>
    *
    * @param clusterId the id of a cluster
    * @return filter of matching VMs
    */
   @QueryFilter(value = "clusterVmsExceptOverriddenVmsFilter")
   public Filter clusterVmsExceptOverriddenVmsFilter(String clusterId) {
      Validate.notNull(clusterId);

      Object clusterRef = _objectReferenceService.getReference(clusterId, true);
      if (clusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      addObjectsInClusterPredicate(predicateList, clusterRef);
      addIsNotSecondaryVmPredicate(predicateList);
      // Unlike the exclude variants, no NOT_IN predicate is added when the cluster has no
      // overrides.
      addIsNotOverriddenVmPredicate(predicateList, clusterRef);
      return new Filter(predicateList);
   }

   /**
    * Adds a property predicate that selects all objects in the given cluster.
    * @param predicateList the predicate list to which the predicate will be added
    * @param clusterRef reference to the cluster
    */
   private void addObjectsInClusterPredicate(List<PropertyPredicate> predicateList, Object clusterRef) {
      PropertyPredicate objectsInCluster = new PropertyPredicate(PROPERTY_CLUSTER,
            PropertyPredicate.ComparisonOperator.EQUAL,
            clusterRef);
      predicateList.add(objectsInCluster);
   }

   /**
    * Adds a property predicate that excludes the given objects.
    * @param predicateList the predicate list to which the predicate will be added
    * @param objects references to the objects to be excluded
    */
   private void addExcludedObjectsPredicate(List<PropertyPredicate> predicateList, Collection<Object> objects) {
      // @modelKey compares the object's own reference, so the collection must hold resolved
      // references, not ids.
      PropertyPredicate alreadySelectedObjects = new PropertyPredicate(
            "@modelKey",
            PropertyPredicate.ComparisonOperator.NOT_IN,
            objects);
      predicateList.add(alreadySelectedObjects);
   }

   private List<Object> getObjectRefsById(String[] objectIds) {
      // One entry per id, in input order, with duplicates kept.
      List<Object> objects = new ArrayList<>(objectIds.length);
      for (String objectId : objectIds) {
         objects.add(_objectReferenceService.getReference(objectId, true));
      }
      return objects;
   }

   /**
    * Adds a property predicate that selects all VMs which are not secondary VMs
    * for an FT primary VM.
    * @param predicateList the predicate list to which the secondary VM predicate
    * will be added.
    */
   private void addIsNotSecondaryVmPredicate(List<PropertyPredicate> predicateList) {
      // this property will only be true for primary VMs with FT enabled and non-FT-VMs.
      PropertyPredicate objectsInCluster = new PropertyPredicate(PROPERTY_IS_NORMAL_VM_OR_PRIMARY_FTVM,
            PropertyPredicate.ComparisonOperator.EQUAL,
            true);
      predicateList.add(objectsInCluster);
   }

   /**
    * Adds a property predicate that selects all VMs which have no overrides for
    * the specified cluster.
    * @param predicateList the predicate list to which the predicate will be
    * added.
    * @param clusterRef reference to the cluster whose overrides are to be
    * considered.
    */
   private void addIsNotOverriddenVmPredicate(List<PropertyPredicate> predicateList, Object clusterRef) {
      Set<Object> overriddenVms = getOverriddenVmRefs(clusterRef);
      if (!overriddenVms.isEmpty()) {
         addExcludedObjectsPredicate(predicateList, overriddenVms);
      }
   }

   /**
    * Return objects references to the VMs that are overridden by the specified
    * cluster.
    * @param clusterRef reference to the cluster
    * @return set of {@link Object} that are overridden by that cluster. Note
    * that secondary VMs for FT primary VMs might be part of this set.
    */
   private Set<Object> getOverriddenVmRefs(Object clusterRef) {
      // One query reads all three override lists and both enable flags for the cluster with this
      // reference.
      ResultSet resultSet = _queryService.select(PROPERTY_DRS_OVERRIDES, PROPERTY_HA_OVERRIDES,
            PROPERTY_ORCH_OVERRIDES, PROPERTY_DRS_ENABLED, PROPERTY_HA_ENABLED)
            .from(ClusterComputeResource.class.getSimpleName())
            .where(new PropertyPredicate(
                  "@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL,
                  clusterRef)).fetch();
      // A set, so a VM overridden for both DRS and HA is returned once.
      Set<Object> overriddenVms = new HashSet<>();
      // Expects the cluster to be found, since callers resolved clusterRef first. An empty result
      // throws here.
      ResourceItem clusterResult = resultSet.getItems().get(0);
      DrsVmConfigInfo[] drsOverrides = clusterResult.get(PROPERTY_DRS_OVERRIDES);
      // DRS overrides count only while DRS is enabled on the cluster.
      boolean drsEnabled = clusterResult.get(PROPERTY_DRS_ENABLED);
      if (drsOverrides != null && drsEnabled) {
         for (DrsVmConfigInfo vmOverride : drsOverrides) {
            overriddenVms.add(vmOverride.key);
         }
      }
      DasVmConfigInfo[] haOverrides = clusterResult.get(PROPERTY_HA_OVERRIDES);
      // HA overrides count only while HA is enabled on the cluster.
      boolean haEnabled = clusterResult.get(PROPERTY_HA_ENABLED);
      if (haOverrides != null && haEnabled) {
         for (DasVmConfigInfo vmOverride : haOverrides) {
            overriddenVms.add(vmOverride.key); // key is VM for DasVmConfig
         }
      }
      VmOrchestrationInfo[] orchOverrides = clusterResult.get(PROPERTY_ORCH_OVERRIDES);
      // Orchestration overrides are gated on the HA flag too, having no flag of their own. Their
      // VM sits in the vm field rather than key.
      if (orchOverrides != null && haEnabled) {
         for (VmOrchestrationInfo vmOverride : orchOverrides) {
            overriddenVms.add(vmOverride.vm); // key is VM for VmOrchestration
         }
      }
      return overriddenVms;
   }
}
