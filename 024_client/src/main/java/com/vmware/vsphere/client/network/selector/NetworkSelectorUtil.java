/*
 * Builds data-service constraints and query specs for loading the standard networks or distributed
 * portgroups related to a host, VM, cluster, datacenter, folder or switch, plus small helpers for
 * joining strings and filtering object references by type. Each constraint method maps the
 * entity's type to a relation name and asks for objects of the network or portgroup type through
 * that relation. A constraint can then be wrapped into a query spec, either with no properties or
 * with only the uplink flag. The class holds no state, so calls may come in any order.
 */
package com.vmware.vsphere.client.network.selector;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for the network selector functionality.
 */
public final class NetworkSelectorUtil {

   /** Name of the the property that represents if the port group is an uplink one */
   public static final String IS_UPLINK_PORT_GROUP_PROPERTY = "isUplinkPortgroup2";

   /** Relation for host to standard networks */
   private static final String HOST_NETWORK_RELATION = "standardnetwork";

   /** Relation for host to distributed port groups */
   private static final String HOST_DV_PORT_GROUP_RELATION = "dvpg";

   /** Relation for DVS to distributed port groups */
   private static final String DVS_DV_PORT_GROUP_RELATION = "portgroup";

   /** Relation for VM to networks */
   private static final String VM_NETWORK_RELATION = "network";

   /** Relation for VM to distributed port groups */
   private static final String VM_DV_PORT_GROUP_RELATION = "dvPortGroup";

   /** Relation for Cluster to distributed port groups */
   private static final String CLUSTER_DV_PORT_GROUP_RELATION = "pg";

   /** Relation for DC to networks */
   private static final String DC_NETWORK_RELATION = "network";

   /** Relation for DC to distributed portgroups */
   private static final String DC_DV_PORT_GROUP_RELATION = "dvpg";

   /** Relationship for the folder to networks */
   private static final String NW_FOLDER_NETWORK_RELATION = "nw";

   /** Relation for Cluster to networks */
   private static final String CLUSTER_NETWORK_RELATION = "standardnetwork";

   public static Constraint createConstraintForStandardNetworks(
         ManagedObjectReference relatedMor) {
      // A null entity gives a null constraint, not an exception, so callers must check the result
      // before building a query from it.
      if (relatedMor == null) {
         return null;
      }

      // The first matching type check picks the relation; VM and datacenter both use "network",
      // while host and cluster both use "standardnetwork".
      String relation = null;
      if (ManagedObjectUtil.isOfType(relatedMor, HostSystem.class)) {
         relation = HOST_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(relatedMor, VirtualMachine.class)) {
         relation = VM_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(relatedMor, Datacenter.class)) {
         relation = DC_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(relatedMor, Folder.class)) {
         relation = NW_FOLDER_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(relatedMor, ClusterComputeResource.class)) {
         relation = CLUSTER_NETWORK_RELATION;
      }
      // The target type is the simple class name "Network", so the constraint asks for standard
      // networks reached from relatedMor through the chosen relation.
      return QueryUtil.createConstraintForRelationship(relatedMor, relation,
            Network.class.getSimpleName());
   }

   /**
    * Same pattern as the standard network method, but the target type is distributed portgroups
    * and switches are accepted as the related entity.
    */
   public static Constraint createConstraintForDistributedPortGroups(
         ManagedObjectReference relatedMor) {
      if (relatedMor == null) {
         return null;
      }

      String relation = null;
      if (ManagedObjectUtil.isOfType(relatedMor, HostSystem.class)) {
         relation = HOST_DV_PORT_GROUP_RELATION;
      } else if (ManagedObjectUtil.isOfType(relatedMor, DistributedVirtualSwitch.class)
            || ManagedObjectUtil.isOfType(relatedMor, VmwareDistributedVirtualSwitch.class)) {
         // Both switch types map to the "portgroup" relation, so either reference returns that
         // switch's portgroups.
         relation = DVS_DV_PORT_GROUP_RELATION;
      } else if (ManagedObjectUtil.isOfType(relatedMor, VirtualMachine.class)) {
         relation = VM_DV_PORT_GROUP_RELATION;
      } else if (ManagedObjectUtil.isOfType(relatedMor, Datacenter.class)) {
         relation = DC_DV_PORT_GROUP_RELATION;
      } else if (ManagedObjectUtil.isOfType(relatedMor, Folder.class)) {
         // Folders reuse the "nw" relation from the standard network case; only the target type
         // passed below tells the two queries apart.
         relation = NW_FOLDER_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(relatedMor, ClusterComputeResource.class)) {
         relation = CLUSTER_DV_PORT_GROUP_RELATION;
      }
      return QueryUtil.createConstraintForRelationship(relatedMor, relation,
            DistributedVirtualPortgroup.class.getSimpleName());
   }

   /**
    * The resource spec is left empty apart from the constraint, so the query selects matching
    * objects without listing any properties for them.
    */
   public static QuerySpec createEmptyQuerySpecForConstraint(Constraint constraint) {
      QuerySpec qSpec = new QuerySpec();
      qSpec.resourceSpec = QueryUtil.createEmptyResourceSpec();
      qSpec.resourceSpec.constraint = constraint;

      return qSpec;
   }

   /**
    * Requests only the isUplinkPortgroup2 property, which is enough to sort the matched portgroups
    * into uplink and regular ones.
    */
   public static QuerySpec createPortgroupTypeQuerySpec(Constraint constraint) {
      return QueryUtil.buildQuerySpec(constraint, new String[] { IS_UPLINK_PORT_GROUP_PROPERTY });

   }

   /**
    * Returns null, not an empty string, for a null or empty array. For {"a","b","c"} with "," the
    * loop appends "a," and "b," and the last step adds "c", giving "a,b,c"; a single element {"a"}
    * skips the loop and gives "a".
    */
   public static String convertArrayToString(String[] filter, String delimiter) {
      if (ArrayUtil.isNullOrEmpty(filter)) {
         return null;
      }

      StringBuilder builder = new StringBuilder();
      // The loop stops before the last element so the delimiter appears only between items and
      // never at the end.
      for (int i = 0; i < filter.length - 1; i++) {
         builder.append(filter[i]);
         builder.append(delimiter);
      }
      builder.append(filter[filter.length - 1]);

      return builder.toString();
   }

   /**
    * Keeps input order, skips any element that is not a ManagedObjectReference, and returns an
    * empty array rather than null for null or empty input.
    */
   public static ManagedObjectReference[] getMorsOfType(Object[] array, String morType) {
      List<ManagedObjectReference> results = new ArrayList<>();

      if (!ArrayUtil.isNullOrEmpty(array)) {
         ManagedObjectReference mor;
         for (Object element : array) {
            if (element instanceof ManagedObjectReference) {
               mor = (ManagedObjectReference) element;
               if (ManagedObjectUtil.isOfType(mor, morType)) {
                  results.add(mor);
               }
            }
         }
      }

      return results.toArray(new ManagedObjectReference[results.size()]);
   }

   /**
    * Reads each item's resourceObject and keeps it only when its type string equals morType
    * exactly; null items and non-reference objects are skipped.
    */
   public static ManagedObjectReference[] getEntitiesOfType(ResultSet resultSet, String morType) {
      List<ManagedObjectReference> cachedMorRefs = new ArrayList<ManagedObjectReference>();
      ManagedObjectReference entityMor = null;

      if (resultSet != null && !ArrayUtil.isNullOrEmpty(resultSet.items)) {
         for (ResultItem resultItem : resultSet.items) {
            if ((resultItem != null) && (resultItem.resourceObject instanceof ManagedObjectReference)) {
               entityMor = (ManagedObjectReference) resultItem.resourceObject;
               if (entityMor.getType().equals(morType)) {
                  cachedMorRefs.add(entityMor);
               }
            }
         }
      }
      // An empty array is returned when the result set is null, has no items or has no match, so
      // callers never receive null.
      return cachedMorRefs.toArray(new ManagedObjectReference[cachedMorRefs.size()]);
   }

}
