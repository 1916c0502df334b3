/*
 * Builds query filters, each a list of PropertyPredicate entries, that the filter framework finds
 * by the names in the QueryFilter annotations, so UI lists of hosts, datastores and VMs offer only
 * valid choices for a datastore cluster. Datacenter-scoped filters first turn the context object
 * into a datacenter reference through getDatacenter. Datastore filters then expand selected
 * clusters into their hosts, and either intersect the hosts' connected datastores or match
 * datastores on hostKey. VM filters pin the storagePod property, drop objects whose
 * isNormalVMOrPrimaryFTVM flag is not true, and exclude VMs found in the pod's storage DRS VM
 * config, its VM overrides or the current selection. Most public methods return null when a needed
 * reference cannot be resolved, and the two injected services are the only instance state.
 */
package com.vmware.vsphere.client.dsclusterui.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vsphere.client.dsclusterui.model.configuration.VmOverridesListItemData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds query filters for DS cluster views.
 */
public class DsClusterFilterBuilder implements QueryFilterBuilder {
   // Fields
   static final String PROPERTY_DS_CLUSTER = "storagePod";
   /**
    * VM filters compare this flag with EQUAL true, which keeps only objects that have it set and
    * so drops secondary VMs from every VM list built here.
    */
   static final String PROPERTY_IS_NORMAL_VM_OR_PRIMARY_FTVM =
         "isNormalVMOrPrimaryFTVM";
   static final String PROPERTY_IS_STANDALONE = "isStandalone";
   static final String PROPERTY_CLUSTER_HOST = "host";
   /**
    * Together with NFS41 this forms DS_FORBIDDEN_TYPES, which is compared against summary/type
    * with NOT_EQUAL.
    */
   static final String DATASTORE_TYPE_VSAN = "vsan";
   static final String DATASTORE_TYPE_NFS_4_1 = "NFS41";
   /**
    * Taken from the name() of the PMEM constant of the FileSystemType enum, so it follows that
    * enum's spelling; standardDatastoresFilter excludes it together with vsanD.
    */
   static final String DATASTORE_TYPE_PMEM =
         FileSystemVolume.FileSystemType.PMEM.name();
   static final String DATASTORE_TYPE_VSAND = "vsanD";
   /**
    * Datastore predicates compare this property with EQUAL false, so datastores that already
    * belong to a datastore cluster are not offered again.
    */
   static final String PROPERTY_BELONGS_TO_DS_CLUSTER =
         "belongsToDsCluster";
   /**
    * allDatastoresFilter matches this property with IN against the resolved hosts, instead of
    * intersecting their connected datastores.
    */
   static final String PROPERTY_HOST_KEY = "hostKey";
   static final String PROPERTY_SUMMARY_TYPE = "summary/type";
   static final String PROPERTY_DC = "dc";
   /**
    * Path to the per-VM storage DRS config array of a StoragePod; entries that carry an intra-VM
    * anti-affinity value mark the VMs that the VMDK rule filters exclude.
    */
   static final String PROPERTY_SDRS_VM_CONFIG =
         "podStorageDrsEntry/storageDrsConfig/vmConfig";
   static final String PROPERTY_DATASTORE = "datastore";
   static final String PROPERTY_VM_OVERRIDES_DATA = "vmOverrides";
   /**
    * Only the one-argument getDatastoresFilterPredicates reads this list, adding one NOT_EQUAL
    * summary/type predicate per entry; the typed overload ignores it.
    */
   private static final List<String> DS_FORBIDDEN_TYPES = Arrays.asList(
         DATASTORE_TYPE_NFS_4_1,
         DATASTORE_TYPE_VSAN);
   // Placeholder reference that matches no object
   static final ManagedObjectReference NO_SUCH_MOR =
         new ManagedObjectReference(HostSystem.class.getSimpleName(), "noID",
               "noGUID");
   private static final Log _logger = LogFactory.getLog(
         DsClusterFilterBuilder.class);

   // Fields
   private final ObjectReferenceService _objectReferenceService;
   private final QueryService _queryService;

   /**
    * The query service is taken from the factory once here and reused by every fetch the filters
    * make.
    */
   public DsClusterFilterBuilder(
         ObjectReferenceService objectReferenceService,
         QueryServiceFactory queryServiceFactory) {
      _objectReferenceService = objectReferenceService;
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * @param objectId is model key of datacenter object or
    * (host, cluster, folder) object under it
    * @return filter that contains datacenter predicate to query
    * objects in given datacenter
    */
   @QueryFilter("datacenterObjectsFilter")
   public Filter datacenterObjectsFilter(String objectId) {
      // Validate.notNull throws NullPointerException for a null id, so a missing id fails at once
      // instead of producing a null filter.
      Validate.notNull(objectId);

      // For a folder this is its dc property; for any other resolvable object it is that object's
      // own reference.
      Object dcRef = getDatacenter(objectId);
      // Null means the id did not resolve or a folder had no datacenter row; no filter is returned
      // then.
      if (dcRef == null) {
         return null;
      }

      PropertyPredicate objectsInDatacenterPredicate = new PropertyPredicate(
         PROPERTY_DC, ComparisonOperator.EQUAL, dcRef);
      List<PropertyPredicate> predicateList =
         Collections.singletonList(objectsInDatacenterPredicate);
      return new Filter(predicateList);
   }

   /**
    * @param objectId is model key of datacenter or
    * (host, cluster, folder) object under it
    * @return filter that contains datacenter and isStandalone predicates.
    * The result holds datacenter standalone hosts only.
    */
   @QueryFilter("standaloneHostsFilter")
   public Filter standaloneHostsFilter(String objectId) {
      Validate.notNull(objectId);

      Object dcRef = getDatacenter(objectId);
      if (dcRef == null) {
         return null;
      }

      PropertyPredicate objectsInDatacenterPredicate = new PropertyPredicate(
         PROPERTY_DC, ComparisonOperator.EQUAL, dcRef);
      PropertyPredicate standaloneHostsPredicate =
         new PropertyPredicate(PROPERTY_IS_STANDALONE,
            ComparisonOperator.EQUAL, true);

      // Both predicates go into one filter, so a host is listed only if it is in the datacenter
      // and has isStandalone true.
      List<PropertyPredicate> predicateList = Arrays.asList(
         objectsInDatacenterPredicate,
         standaloneHostsPredicate);

      return new Filter(predicateList);
   }

   /**
    *
    * @param objectId DS Cluster menu context object, can be folder or
    * datacenter.
    * @param hostsAndClusters Selected hosts or clusters
    *
    * @return datastores connected to all selected by user hosts, except
    * members of DS Clusters
    */
   @QueryFilter("datastoresFilter")
   public Filter datastoresFilter(String objectId, String[] hostsAndClusters) {
      Validate.notNull(objectId);
      Object dcRef = getDatacenter(objectId);
      if (dcRef == null) {
         return null;
      }

      // Returns a mutable ArrayList with the not-in-cluster, datacenter and two forbidden-type
      // predicates, so the model key predicate below can be appended to it.
      List<PropertyPredicate> predicateList = getDatastoresFilterPredicates(
         dcRef);

      // Clusters are expanded into their member hosts; if no id resolves to a host or a cluster,
      // the list is empty and null is returned before any datastore query.
      List<ManagedObjectReference> hosts = getHostReferences(hostsAndClusters);
      if (hosts.isEmpty()) {
         return null;
      }

      // Only datastores connected to every host survive; for example hosts with {d1,d2,d3} and
      // {d2,d3} give {d2,d3}.
      Set<ManagedObjectReference> datastoreRefs = fetchConnectedDatastores(
         hosts);

      if (datastoreRefs.isEmpty()) {
         // No common datastores: use a placeholder so that nothing matches
         datastoreRefs.add(NO_SUCH_MOR);
      }

      predicateList.add(
         new PropertyPredicate(
            "@modelKey",
            ComparisonOperator.IN,
            datastoreRefs));

      return new Filter(predicateList);
   }

   /**
    * Follows the same steps as datastoresFilter, but the base predicates require summary/type to
    * equal dsType instead of excluding NFS41 and vsan; standardDatastoresFilter builds on its
    * result.
    */
   public Filter datastoresFilterByType(String objectId,
         String[] hostsAndClusters, String dsType) {
      Validate.notNull(objectId);
      Object dcRef = getDatacenter(objectId);
      if (dcRef == null) {
         return null;
      }

      List<PropertyPredicate> predicateList = getDatastoresFilterPredicates(
            dcRef, dsType);

      List<ManagedObjectReference> hosts = getHostReferences(hostsAndClusters);
      if (hosts.isEmpty()) {
         return null;
      }

      Set<ManagedObjectReference> datastoreRefs = fetchConnectedDatastores(
            hosts);

      if (datastoreRefs.isEmpty()) {
         // No common datastores: use a placeholder so that nothing matches
         datastoreRefs.add(NO_SUCH_MOR);
      }

      predicateList.add(
         new PropertyPredicate(
               "@modelKey",
               ComparisonOperator.IN,
               datastoreRefs));

      return new Filter(predicateList);
   }

   /**
    * Runs one query for the datastore arrays of all given hosts at once, then intersects them in
    * the order of the hosts list.
    */
   private Set<ManagedObjectReference> fetchConnectedDatastores(
         List<ManagedObjectReference> hosts) {
      // Fetching
      ResultSet resultSet = _queryService.select(PROPERTY_DATASTORE)
            .from(HostSystem.class.getSimpleName())
            .where(buildIdentityFilter(hosts)).fetch();

      // Parsing result
      Map<ManagedObjectReference, Set<ManagedObjectReference>>
            hostDatastoresMap = new HashMap<>();
      // Hosts whose datastore array is null or empty get no map entry, so the loop below treats
      // them like hosts the query did not return.
      for (ResourceItem rsItem : resultSet.getItems()) {
         ManagedObjectReference[] datastores =
               (ManagedObjectReference[]) rsItem.get(PROPERTY_DATASTORE);
         if (ArrayUtils.isNotEmpty(datastores)) {
            hostDatastoresMap.put(
                  (ManagedObjectReference) rsItem.getKey(),
                  new HashSet<>(Arrays.asList(datastores)));
         }
      }

      // Intersecting
      Set<ManagedObjectReference> intersection = null;
      // Trace for hosts {d1,d2,d3}, {d2,d3}, {d3,d4}: the first host seeds {d1,d2,d3}, the second
      // leaves {d2,d3}, the third leaves {d3}. A host listed twice changes nothing, since
      // retainAll with the same set keeps all.
      for (ManagedObjectReference host : hosts) {
         Set<ManagedObjectReference> hostDatastores =
               hostDatastoresMap.get(host);
         // A host with no datastores means no datastore is shared by every host, so the result
         // becomes empty and the loop stops.
         if (hostDatastores == null) {
            intersection = new LinkedHashSet<>();
            break;
         }

         if (intersection == null) {
            // initialization
            intersection = new LinkedHashSet<>();
            // Copied into a new set so that retainAll below never alters the set stored in the
            // map.
            intersection.addAll(hostDatastores);
         } else {
            intersection.retainAll(hostDatastores);
            // Once empty, later hosts cannot add anything back, so further intersecting is
            // skipped.
            if (intersection.isEmpty()) {
               break;
            }
         }
      }

      // No hosts were given, so an empty set is returned. It must stay mutable for the placeholder
      // added by callers.
      return intersection == null ? new LinkedHashSet<>() : intersection;
   }

   @QueryFilter("allDatastoresFilter")
   public Filter allDatastoresFilter(String objectId, String[] params) {
      Validate.notNull(objectId);
      // Validate.notEmpty throws for null or zero-length params, so params[0] below always exists.
      Validate.notEmpty(params);
      String dsType = params[0];
      String[] hostsAndClusters = params.length > 1 ?
            Arrays.copyOfRange(params, 1, params.length) : new String[0];

      Object dcRef = getDatacenter(objectId);
      if (dcRef == null) {
         _logger.warn("No valid datacenter ref found for filter");
         return null;
      }

      List<PropertyPredicate> predicateList = getDatastoresFilterPredicates(
            dcRef, dsType);

      List<ManagedObjectReference> hosts =
            getHostReferences(hostsAndClusters);
      if (hosts.isEmpty()) {
         return null;
      }

      // No connected-datastore query runs here; datastores are matched by their hostKey property
      // against the hosts, including those expanded from clusters.
      PropertyPredicate hostPredicate =
            new PropertyPredicate(PROPERTY_HOST_KEY,
                  ComparisonOperator.IN, hosts);
      predicateList.add(hostPredicate);
      return new Filter(predicateList);
   }

   /**
    * @param dsClusterId DS cluster context object
    * @param  objectIds current list of selected virtual machines
    */
   @QueryFilter("dsClusterVmsExceptSecondaryVmsExcludeVmsFilter")
   public Filter dsClusterVmsExceptSecondaryVmsExcludeVmsFilter(
         String dsClusterId, String[] objectIds) {
      Validate.notNull(dsClusterId);
      Validate.notNull(objectIds);
      // An empty array passes; otherwise every entry must be non-blank, or Validate.isTrue throws
      // IllegalArgumentException.
      Validate.isTrue(objectIds.length == 0
            || StringUtils.isNoneBlank(objectIds));

      Object dsClusterRef = _objectReferenceService.getReference(dsClusterId,
            true);
      if (dsClusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      // Three predicates are added in order: membership in this datastore cluster, the
      // non-secondary flag, then exclusion of the already selected objects.
      addObjectsInDsClusterPredicate(predicateList, dsClusterRef);
      addIsNotSecondaryVmPredicate(predicateList);
      // Even with an empty objectIds this adds a NOT_IN predicate, over an empty list.
      addAlreadySelectedObjectsPredicate(predicateList, objectIds);

      return new Filter(predicateList);
   }

   /**
    * @param dsClusterId DS cluster context object
    */
   @QueryFilter("dsClusterVmsExceptSecondaryVmsFilter")
   public Filter dsClusterVmsExceptSecondaryVmsFilter(String dsClusterId) {
      Validate.notNull(dsClusterId);
      Object dsClusterRef = _objectReferenceService.getReference(dsClusterId,
            true);
      if (dsClusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      // Same predicates as the excluding variant above, but without any exclusion of selected
      // objects.
      addObjectsInDsClusterPredicate(predicateList, dsClusterRef);
      addIsNotSecondaryVmPredicate(predicateList);

      return new Filter(predicateList);
   }

   /**
    * @param dsClusterId DS cluster context object
    * @param  objectIds current list of selected virtual machines
    */
   @QueryFilter("dsClusterVmdkRuleVmsExceptSecondaryVmsExcludeVmsFilter")
   public Filter dsClusterVmdkRuleVmsExceptSecondaryVmsExcludeVmsFilter(
         String dsClusterId, String[] objectIds) {
      Validate.notNull(dsClusterId);
      Validate.notNull(objectIds);
      Validate.isTrue(objectIds.length == 0
            || StringUtils.isNoneBlank(objectIds));

      Object dsClusterRef = _objectReferenceService.getReference(dsClusterId,
            true);
      if (dsClusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      addObjectsInDsClusterPredicate(predicateList, dsClusterRef);
      addIsNotSecondaryVmPredicate(predicateList);
      // The reference is cast to ManagedObjectReference for the storage DRS lookup, so a resolved
      // reference of another class throws ClassCastException; VMDK rule VMs and the selected VMs
      // end up in one NOT_IN predicate.
      addExcludedVmsPredicate(predicateList, (ManagedObjectReference) dsClusterRef, objectIds);

      return new Filter(predicateList);
   }

   /**
    * @param dsClusterId DS cluster context object
    */
   @QueryFilter("dsClusterVmdkRuleVmsExceptSecondaryVmsFilter")
   public Filter dsClusterVmdkRuleVmsExceptSecondaryVmsFilter(
         String dsClusterId) {
      Validate.notNull(dsClusterId);
      Object dsClusterRef = _objectReferenceService.getReference(dsClusterId,
            true);
      if (dsClusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      addObjectsInDsClusterPredicate(predicateList, dsClusterRef);
      addIsNotSecondaryVmPredicate(predicateList);
      // Only VMs in VMDK rules are excluded; if the pod has none, no exclusion predicate is added
      // and every non-secondary VM of the pod is listed.
      addNotInVmdkRuleVmsPredicate(predicateList, (ManagedObjectReference) dsClusterRef);

      return new Filter(predicateList);
   }

   /**
    * The filter selects all dsCluster vms except secondary vms
    * and VmOverride vm's.
    * @param dsClusterId DS cluster context object
    */
   @QueryFilter("dsClusterVmOverridesExceptSecondaryVmsAndOverridedVmsFilter")
   public Filter dsClusterVmOverridesExceptSecondaryVmsAndOverridedVmsFilter(
         String dsClusterId) {
      Validate.notNull(dsClusterId);
      ManagedObjectReference dsClusterRef = (ManagedObjectReference)
            _objectReferenceService.getReference(dsClusterId, true);
      if (dsClusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      addObjectsInDsClusterPredicate(predicateList, dsClusterRef);
      addIsNotSecondaryVmPredicate(predicateList);
      // Passing null is accepted by addNotInVmOverridesPredicate, so only VMs that already have
      // overrides are excluded.
      addNotInVmOverridesPredicate(predicateList, (ManagedObjectReference) dsClusterRef, null);

      return new Filter(predicateList);
   }

   /**
    * The filter selects all dsCluster vms except secondary vms,
    * VmOverride vm's and the given vm's.
    * @param dsClusterId DS cluster context object.
    * @param objectIds vm's that should be excluded.
    */
   @QueryFilter("dsClusterVmOverridesExceptSecondaryVmsAndOverridedVmsFilterExcludedVms")
   public Filter dsClusterVmOverridesExceptSecondaryVmsAndOverridedVmsFilterExcludedVms(
         String dsClusterId, String[] objectIds) {
      Validate.notNull(dsClusterId);
      // Unlike the other excluding filters, entries are not checked for blanks; each id is passed
      // straight to getReference.
      Validate.notNull(objectIds);

      ManagedObjectReference dsClusterRef = (ManagedObjectReference)
            _objectReferenceService.getReference(dsClusterId, true);
      if (dsClusterRef == null) {
         return null;
      }
      List<PropertyPredicate> predicateList = new ArrayList<>();
      addObjectsInDsClusterPredicate(predicateList, dsClusterRef);
      addIsNotSecondaryVmPredicate(predicateList);
      addNotInVmOverridesPredicate(predicateList, (ManagedObjectReference) dsClusterRef, objectIds);

      return new Filter(predicateList);
   }

   /**
    * Adds a predicate excluding PMEM and vsanD datastore types.
    * @param objectId DS Cluster menu context object
    * @param params DatastoreType and selected hosts or clusters.
    * @return filter
    */
   @QueryFilter("standardDatastoresFilter")
   public Filter standardDatastoresFilter(String objectId, String[] params) {
      Validate.notNull(objectId);
      Validate.notEmpty(params);
      String dsType = params[0];
      String[] hostsAndClusters = params.length > 1 ?
            Arrays.copyOfRange(params, 1, params.length) : new String[0];

      // datastoresFilterByType returns null when no datacenter or no host is found; the criteria
      // then start empty and the result holds only the type exclusion added below.
      Filter datastoresFilter = this.datastoresFilterByType(objectId,
            hostsAndClusters, dsType);
      List<PropertyPredicate> datastoreFilterPredicateList = datastoresFilter != null ?
            datastoresFilter.getCriteria() : Collections.emptyList();
      // Copied into a new ArrayList because Collections.emptyList is immutable, and so the
      // returned filter's own list is not extended.
      List<PropertyPredicate> datastoreTypeFilterPredicateList =
            new ArrayList<>(datastoreFilterPredicateList);

      // Combined with the EQUAL dsType predicate from datastoresFilterByType, a dsType of PMEM or
      // vsanD makes the two predicates contradict, so no datastore matches.
      PropertyPredicate dsTypePredicate = new PropertyPredicate(
            DsClusterFilterBuilder.PROPERTY_SUMMARY_TYPE,
            PropertyPredicate.ComparisonOperator.NOT_IN,
            Arrays.asList(DsClusterFilterBuilder.DATASTORE_TYPE_PMEM,
                  DsClusterFilterBuilder.DATASTORE_TYPE_VSAND));

      datastoreTypeFilterPredicateList.add(dsTypePredicate);
      return new Filter(datastoreTypeFilterPredicateList);
   }
   /**
    *
    * @param objectId DS Cluster menu context object, can be folder or
    * datacenter.
    * @param params Selected hosts or clusters and selected DS Type.
    * @return all datastores.
    */
   @QueryFilter("allStandardDatastoresFilter")
   public Filter allStandardDatastoresFilter(String objectId,
         String[] params) {
      Validate.notNull(objectId);
      // Gives the same criteria as allDatastoresFilter, except that a null result there becomes a
      // filter with no predicates instead of null.
      Filter allDatastoresFilter = allDatastoresFilter(objectId, params);
         List<PropertyPredicate> propertyPredicates = allDatastoresFilter != null ?
               allDatastoresFilter.getCriteria() : Collections.emptyList();
         return new Filter(propertyPredicates);
   }

   /**
    * Adds predicate for excluding VMs in VMDK rules and already selected
    * objects
    *
    * @param predicateList the list to add predicates
    * @param objectIds of the already selected objects
    */
   private void addExcludedVmsPredicate(
         List<PropertyPredicate> predicateList,
         ManagedObjectReference dsClusterRef, String[] objectIds) {
      // getDsClusterVmsInVmdkRule returns a fresh ArrayList, so the selected VMs can be appended
      // to it directly.
      List<ManagedObjectReference> vmsToExclude = getDsClusterVmsInVmdkRule(dsClusterRef);

     for (String objectId : objectIds) {
          vmsToExclude.add(
           (ManagedObjectReference)_objectReferenceService.getReference(objectId,
                  true));
     }

     // The predicate is added only when the rule VMs and the selection together hold at least one
     // VM.
     if (!vmsToExclude.isEmpty()) {
        PropertyPredicate alreadySelectedObjects = new PropertyPredicate(
              "@modelKey",
              ComparisonOperator.NOT_IN, vmsToExclude);
        predicateList.add(alreadySelectedObjects);
     }
  }

   /**
    * Adds predicate for excluding VMs in VMDK rules
    *
    * @param predicateList the list to add predicates
    */
   private void addNotInVmdkRuleVmsPredicate(
         List<PropertyPredicate> predicateList,
         ManagedObjectReference dsClusterRef) {
         List<ManagedObjectReference> vmsToExclude = getDsClusterVmsInVmdkRule(dsClusterRef);

      // With no VMDK rule VMs no predicate is added, rather than a NOT_IN over an empty list.
      if (!vmsToExclude.isEmpty()) {
         PropertyPredicate alreadySelectedObjects = new PropertyPredicate(
               "@modelKey",
               ComparisonOperator.NOT_IN, vmsToExclude);
         predicateList.add(alreadySelectedObjects);
      }
  }

   /**
    * Queries the single StoragePod given by dsClusterRef and collects, in a new mutable list, each
    * VM whose storage DRS config entry has a non-null intra-VM anti-affinity value; a null config
    * array yields no VMs.
    */
   private List<ManagedObjectReference> getDsClusterVmsInVmdkRule(ManagedObjectReference dsClusterRef) {
      ResultSet resultSet = _queryService.select(PROPERTY_SDRS_VM_CONFIG)
            .from(StoragePod.class.getSimpleName())
            .where(buildIdentityFilter(Collections.singletonList(dsClusterRef)))
            .fetch();

         List<ManagedObjectReference> vmsToExclude = new ArrayList<>();
         List<ResourceItem> resultItems = resultSet.getItems();
         for (ResourceItem item : resultItems) {
            VmConfigInfo[] vmsConfigInfo = (VmConfigInfo[]) item.
                  get(PROPERTY_SDRS_VM_CONFIG);

            if (vmsConfigInfo != null) {
               for (VmConfigInfo vmConfigInfo : vmsConfigInfo) {
                  if (vmConfigInfo.getIntraVmAntiAffinity() != null) {
                     vmsToExclude.add(vmConfigInfo.getVm());
                  }
               }
            }
         }
         return vmsToExclude;
   }

   /**
    * Adds predicate for selecting vms in ds cluster
    * @param predicateList
    * @param dsClusterRef
    */
   private void addObjectsInDsClusterPredicate(List<PropertyPredicate> predicateList, Object dsClusterRef) {
      // Matches objects whose storagePod property equals the datastore cluster reference.
      PropertyPredicate objectsInCluster = new PropertyPredicate(
                  PROPERTY_DS_CLUSTER,
                  ComparisonOperator.EQUAL, dsClusterRef);
      predicateList.add(objectsInCluster);
   }

   /**
    * Adds predicate for excluding alreadySelected objects
    *
    * @param predicateList the list to add predicates
    * @param objectIds of the already selected objects
    */
   private void addAlreadySelectedObjectsPredicate(
         List<PropertyPredicate> predicateList, String[] objectIds) {
      // Unlike addExcludedVmsPredicate, the resolved references are not cast and the predicate is
      // added even when the list is empty.
      List<Object> objects = new ArrayList<>(objectIds.length);
      for (String objectId : objectIds) {
         objects.add(_objectReferenceService.getReference(objectId, true));
      }
      PropertyPredicate alreadySelectedObjects = new PropertyPredicate(
            "@modelKey",
            ComparisonOperator.NOT_IN, objects);
      predicateList.add(alreadySelectedObjects);
   }

   /**
    * Adds predicate for excluding secondary VMs
    *
    * @param predicateList the list to add predicates
    */
   private void addIsNotSecondaryVmPredicate(
         List<PropertyPredicate> predicateList) {
      // Keeps only objects whose isNormalVMOrPrimaryFTVM flag equals true.
      PropertyPredicate objectsInCluster = new PropertyPredicate(
            PROPERTY_IS_NORMAL_VM_OR_PRIMARY_FTVM,
            ComparisonOperator.EQUAL, true);
      predicateList.add(objectsInCluster);
   }

   /**
    * Base predicates for datastoresFilter: not in a datastore cluster, in the datacenter, and one
    * NOT_EQUAL per forbidden type, which makes four predicates in a mutable list that callers
    * extend.
    */
   private List<PropertyPredicate> getDatastoresFilterPredicates(Object dcRef) {
      PropertyPredicate objectsInDatacenterPredicate = new PropertyPredicate(
            PROPERTY_DC, ComparisonOperator.EQUAL, dcRef);
      PropertyPredicate notInClusterPredicate =
         new PropertyPredicate(PROPERTY_BELONGS_TO_DS_CLUSTER,
            ComparisonOperator.EQUAL, false);

      // add filter predicates in direct way
      List<PropertyPredicate> predicateList = new ArrayList<>(
         Arrays.asList(
            notInClusterPredicate,
            objectsInDatacenterPredicate));

      for (String dsType : DS_FORBIDDEN_TYPES) {
         PropertyPredicate dsTypePredicate =
            new PropertyPredicate(
               PROPERTY_SUMMARY_TYPE,
               ComparisonOperator.NOT_EQUAL,
               dsType);
         predicateList.add(dsTypePredicate);
      }

      return predicateList;
   }

   /**
    * Base predicates for the typed filters: not in a datastore cluster, in the datacenter, and
    * summary/type equal to dsType; the list stays mutable because callers append to it.
    */
   private List<PropertyPredicate> getDatastoresFilterPredicates(
         Object dcRef, String dsType) {
      PropertyPredicate objectsInDatacenterPredicate = new PropertyPredicate(
            PROPERTY_DC, ComparisonOperator.EQUAL, dcRef);
      PropertyPredicate notInClusterPredicate =
            new PropertyPredicate(PROPERTY_BELONGS_TO_DS_CLUSTER,
                  ComparisonOperator.EQUAL, false);

      // add filter predicates in direct way
      PropertyPredicate dsTypePredicate = new PropertyPredicate(
            PROPERTY_SUMMARY_TYPE,
            ComparisonOperator.EQUAL,
            dsType);
      List<PropertyPredicate> predicateList = new ArrayList<>(
            Arrays.asList(
                  notInClusterPredicate,
                  objectsInDatacenterPredicate, dsTypePredicate));

      return predicateList;
   }

   /**
    * Resolves each id, keeps the references of host and cluster type, and adds the member hosts of
    * the clusters after the directly selected hosts.
    */
   private List<ManagedObjectReference> getHostReferences(
         String[] hostsAndClusters) {
      List<Object> objects = new ArrayList<>(hostsAndClusters.length);
      for (String objectId : hostsAndClusters) {
         objects.add(_objectReferenceService.getReference(objectId, true));
      }
      // Null resolutions and references of any other type, such as folders, are dropped here by
      // getObjectsByType.
      List<ManagedObjectReference> hosts = getObjectsByType(objects,
            HostSystem.class.getSimpleName());
      List<ManagedObjectReference> clusters = getObjectsByType(objects,
            ClusterComputeResource.class.getSimpleName());

      // The cluster query runs only when at least one cluster was selected.
      if (!clusters.isEmpty()) {
         ResultSet resultSet = _queryService.select(
               PROPERTY_CLUSTER_HOST)
               .from(ClusterComputeResource.class.getSimpleName())
               .where(buildIdentityFilter(clusters))
               .fetch();

         List<ResourceItem> resultItems = resultSet.getItems();
         for (ResourceItem item : resultItems) {
            ManagedObjectReference[] clusterHosts =
                  (ManagedObjectReference[]) item.get(
                        PROPERTY_CLUSTER_HOST);
            if (clusterHosts != null) {
               // Hosts are not deduplicated: a host selected directly and through its cluster
               // appears twice, which the intersection in fetchConnectedDatastores tolerates.
               Collections.addAll(hosts, clusterHosts);
            }
         }
      }

      return hosts;
   }

   /**
    * Matches objects whose model key is in the given collection; every lookup query here uses it
    * to select the exact objects by reference.
    */
   private static PropertyPredicate buildIdentityFilter(
         Collection<ManagedObjectReference> objects) {
      return new PropertyPredicate(
            "@modelKey",
            ComparisonOperator.IN, objects);
   }

   /**
    * Skips anything that is not a ManagedObjectReference, null included, and compares the type
    * exactly against a simple class name such as HostSystem.
    */
   private static List<ManagedObjectReference> getObjectsByType(
         List<Object> objects, String type) {
      List<ManagedObjectReference> result
            = new ArrayList<>();
      for (Object object : objects) {
         if (object instanceof ManagedObjectReference) {
            ManagedObjectReference mor =
                  (ManagedObjectReference) object;
            if (mor.getType().equals(type)) {
               result.add(mor);
            }
         }
      }
      return result;
   }

   /**
    * For a folder, one query reads its dc property; for any other object the resolved reference
    * itself is returned.
    */
   private Object getDatacenter(String objectId) {
      Object objectRef = _objectReferenceService
            .getReference(objectId, true);
      if (objectRef == null) {
         // Logged as a warning and null returned when the id does not resolve to any reference.
         _logger.warn("No valid datacenter ref found for filter");
         return null;
      }
      String objectType = _objectReferenceService
            .getResourceObjectType(objectRef);
      if (Folder.class.getSimpleName().equals(objectType)) {
         ResultSet resultSet = _queryService.select(PROPERTY_DC)
               .from(Folder.class.getSimpleName())
               .where(new PropertyPredicate("@modelKey",
                     ComparisonOperator.IN, Collections.singleton(objectRef)))
               .fetch();
         // A folder without a result row is logged as an error and yields null.
         if (resultSet.getItems().isEmpty()) {
            _logger.error("No datacenter could be found for the given Folder");
            return null;
         }
         ResourceItem resourceItem = resultSet
               .getItems()
               .get(0);
         // The query selects only dc, so the first property value of the first row is the folder's
         // datacenter reference.
         objectRef = resourceItem
               .getPropertyValues()
               .get(0);
      } else {
         // The id is resolved again and that reference is returned as it is, so the dc predicates
         // compare against the context object itself.
         objectRef = _objectReferenceService
               .getReference(objectId, true);
      }
      return objectRef;
   }

   /**
    * Reads the vmOverrides array of the single StoragePod and returns a new mutable list with the
    * vm.provider value of each entry; a null array adds nothing.
    */
   private List<Object> getDsClusterOverridedVms(ManagedObjectReference dsClusterRef) {
      ResultSet resultSet = _queryService.select(PROPERTY_VM_OVERRIDES_DATA)
            .from(StoragePod.class.getSimpleName())
            .where(buildIdentityFilter(Collections.singletonList(dsClusterRef)))
            .fetch();

      List<Object> vmsToExclude = new ArrayList<>();
      List<ResourceItem> resultItems = resultSet.getItems();
      for (ResourceItem item : resultItems) {
         VmOverridesListItemData[] vmsOverridesListItemData =
               (VmOverridesListItemData[]) item.get(PROPERTY_VM_OVERRIDES_DATA);
         if (vmsOverridesListItemData != null) {
            for (VmOverridesListItemData configInfo : vmsOverridesListItemData) {
               vmsToExclude.add(configInfo.vm.provider);
               }
            }
         }
      return vmsToExclude;
   }

   private void addNotInVmOverridesPredicate(
         List<PropertyPredicate> predicateList,
         ManagedObjectReference dsClusterRef, String[] objectIds) {
      List<Object> vmsToExclude = getDsClusterOverridedVms(dsClusterRef);
      // objectIds may be null or empty, as the non-excluding overrides filter passes null; only
      // then are no selected VMs added.
      if (objectIds != null && objectIds.length > 0) {
         for (String objectId : objectIds) {
            vmsToExclude.add(
                  (ManagedObjectReference) _objectReferenceService.getReference(objectId,
                        true));
         }
      }

      // With no overridden and no selected VMs, no predicate is added, so every non-secondary VM
      // in the cluster is listed.
      if (!vmsToExclude.isEmpty()) {
         PropertyPredicate alreadySelectedObjects = new PropertyPredicate(
               "@modelKey",
               ComparisonOperator.NOT_IN, vmsToExclude);
         predicateList.add(alreadySelectedObjects);
      }
   }
}
