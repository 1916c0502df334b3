package com.vmware.vsphere.client.networkselector;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class contains common methods used by all controller implementations.
 */
public final class NetworkSelectorUtil {
   /**
    * These property names are used in the port group query specs and constraints below.
    */
   public static final String IS_UPLINK_PORT_GROUP_PROPERTY = "isUplinkPortgroup";

   public static final String HAS_ASSIGN_PRIVILEGE_PROPERTY = "hasNetworkAssignPrivilege";

   public static final String PORT_GROUP_TYPE_PROPERTY = "config.type";

   // constraint relations that should be used to select/filter port groups
   private static final String HOST_NETWORK_RELATION = "standardnetwork";

   private static final String HOST_OPAQUE_NETWORK_RELATION = "opaquenetwork";

   /**
    * Relation names differ by target type: "dvpg" for host and datacenter, "portgroup" for a
    * switch, "dvPortGroup" for a VM, "alldvpg" for a folder and "pg" for a cluster.
    */
   private static final String HOST_DV_PORT_GROUP_RELATION = "dvpg";

   private static final String DVS_DV_PORT_GROUP_RELATION = "portgroup";

   /**
    * Several target types share a relation name, but each has its own constant so one can change
    * without touching the others.
    */
   private static final String VM_NETWORK_RELATION = "standardnetwork";

   private static final String VM_OPAQUE_NETWORK_RELATION = "opaquenetwork";

   private static final String VM_DV_PORT_GROUP_RELATION = "dvPortGroup";

   private static final String DC_NETWORK_RELATION = "standardnetwork";

   private static final String DC_OPAQUE_NETWORK_RELATION = "opaquenetwork";

   private static final String DC_DV_PORT_GROUP_RELATION = "dvpg";

   private static final String NW_FOLDER_NETWORK_RELATION = "allstandardnetwork";

   private static final String NW_FOLDER_OPAQUE_NETWORK_RELATION = "opaquenetwork";

   private static final String NW_FOLDER_PORT_GROUP_RELATION = "alldvpg";

   private static final String CLUSTER_NETWORK_RELATION = "standardnetwork";

   private static final String CLUSTER_OPAQUE_NETWORK_RELATION = "opaquenetwork";

   private static final String CLUSTER_DV_PORT_GROUP_RELATION = "pg";

   /**
    * Separates type from id in an opaque network key, so type "typeA" and id "42" give "typeA/42".
    */
   private static final char OPAQUE_NETWORK_KEY_DELIMITER = '/';

   /**
    * The default relation for every target except a distributed switch.
    */
   private static final String ALL_NETWORKS_RELATION = "allNetwork";

   private static Log _logger = LogFactory.getLog(NetworkSelectorUtil.class);

   /**
    * Creates constraint for all networks that are relevant for the given target
    *
    * @param target
    *           - Host, VM, Cluster, Datacenter, DistributedVSwitch, Basic host
    *           folder, Basic VM folder or Basic network folder
    * @return - Constraint for the networks related to the given target.
    */
   public static Constraint createConstraintForAllNetworks(Object target) {
      // Throws IllegalArgumentException on null, before target.getClass() is called below.
      Validate.notNull(target);
      // Default relation
      String relation = ALL_NETWORKS_RELATION;

      // Only a managed object reference can name a switch; any other object keeps the all-network
      // relation.
      if (target instanceof ManagedObjectReference) {
         ManagedObjectReference moRef = (ManagedObjectReference) target;
         // Both the generic and the VMware switch types map to the port group relation, so a
         // switch target yields its port groups.
         if (ManagedObjectUtil.isOfType(moRef, DistributedVirtualSwitch.class)
               || ManagedObjectUtil.isOfType(moRef,
                     VmwareDistributedVirtualSwitch.class)) {
            relation = DVS_DV_PORT_GROUP_RELATION;
         }
      }

      return QueryUtil.createConstraintForRelationship(target, relation,
            Network.class.getSimpleName());
   }

   /***
    * Creates a composite constraint for the given networks
    * @param networks array of Network (vim standard, distributed or opaque) managedObjectReferences
    * @return the composite constraint required for the networks
    */
   public static Constraint createConstraintForNetworks(Object[] networks) {

      // Stays null when networks is null or empty, so callers must handle a null constraint.
      CompositeConstraint resultConstraint = null;

      if (!ArrayUtils.isEmpty(networks)) {
         ArrayList<Constraint> nestedConstraints = new ArrayList<>();
         for (Object mor : networks) {
            ObjectIdentityConstraint oic = QueryUtil.createObjectIdentityConstraint(mor);
            nestedConstraints.add(oic);
         }

         resultConstraint = new CompositeConstraint();
         resultConstraint.nestedConstraints = nestedConstraints.toArray(
               new Constraint[nestedConstraints.size()]);
         // OR makes the constraint match any one of the listed networks.
         resultConstraint.conjoiner = Conjoiner.OR;
      }

      return resultConstraint;
   }

   /**
    * Creates constraint for the standard networks that are relevant for the
    * given target
    *
    * @param target
    *           - Host, VM, Cluster, Datacenter or Network folder
    * @return Constraint for the standard networks that are relevant for the
    *         given target
    */
   public static Constraint createConstraintForStandardNetworks(Object target) {
      Constraint relationalConstraint = null;

      // A target that is not a managed object reference is logged and yields null, with no type
      // wrapper.
      if (target instanceof ManagedObjectReference) {
         relationalConstraint = createConstraintForStandardNetworksByMor(
               (ManagedObjectReference) target);
         // The AND with a type constraint limits results to Network objects.
         return wrapWithTypeConstraint(relationalConstraint, Network.class.getSimpleName());
      } else {
         _logger.error("target type is not supported!");
         return null;
      }
   }
   /**
    * Wraps given constraint *targetType* with type constraint, performing an AND composition of them
    * */
   public static Constraint wrapWithTypeConstraint(Constraint constraint, String type) {
      // Only targetType is set, so this constraint matches by type alone.
      Constraint typeConstraint = new Constraint();
      typeConstraint.targetType = type;

      return QueryUtil.createCompositeConstraint(
            new Constraint[] { constraint, typeConstraint },
            Conjoiner.AND);
   }
   /**
    * Creates constraint for the opaque networks that are relevant for the given
    * target
    *
    * @param target
    *           - Host, VM, Cluster, Datacenter or Network folder
    * @return Constraint for the opaque networks that are relevant for the given
    *         target
    */
   public static Constraint createConstraintForOpaqueNetworks(Object target) {
      Constraint relationalConstraint = null;

      if (target instanceof ManagedObjectReference) {
         relationalConstraint = createConstraintForOpaqueNetworksByMor((ManagedObjectReference) target);
         // The AND with a type constraint limits results to OpaqueNetwork objects.
         return wrapWithTypeConstraint(relationalConstraint, OpaqueNetwork.class.getSimpleName());
      } else {
         _logger.error("target type is not supported!");
         return null;
      }
   }

   /**
    * Creates constraint for standard/normal networks that are relevant for the
    * given managed object reference
    *
    * @param mor
    *           - Host, VM, Cluster, Datacenter or Basic network folder
    * @return Constraint for the standard networks that are relevant for the
    *         given target
    */
   private static Constraint createConstraintForStandardNetworksByMor(ManagedObjectReference mor) {
      if (mor == null) {
         return null;
      }

      // Stays null for any type not listed, for example a switch, and is passed on as null.
      String relation = null;
      if (ManagedObjectUtil.isOfType(mor, HostSystem.class)) {
         relation = HOST_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(mor, VirtualMachine.class)) {
         relation = VM_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(mor, Datacenter.class)) {
         relation = DC_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(mor, Folder.class)) {
         relation = NW_FOLDER_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(mor, ClusterComputeResource.class)) {
         relation = CLUSTER_NETWORK_RELATION;
      }

      return QueryUtil.createConstraintForRelationship(mor, relation, Network.class.getSimpleName());
   }

   /**
    * Creates constraint for the opaque networks that are relevant for the given
    * managed object reference
    *
    * @param target
    *           - Host, VM, Cluster, Datacenter or Network folder
    * @return Constraint for the opaque networks that are relevant for the given
    *         target
    */
   private static Constraint createConstraintForOpaqueNetworksByMor(ManagedObjectReference target) {
      if (target == null) {
         return null;
      }

      // Stays null for any type not listed, and is passed on as null.
      String relation = null;
      if (ManagedObjectUtil.isOfType(target, HostSystem.class)) {
         relation = HOST_OPAQUE_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(target, VirtualMachine.class)) {
         relation = VM_OPAQUE_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(target, Datacenter.class)) {
         relation = DC_OPAQUE_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(target, Folder.class)) {
         relation = NW_FOLDER_OPAQUE_NETWORK_RELATION;
      } else if (ManagedObjectUtil.isOfType(target, ClusterComputeResource.class)) {
         relation = CLUSTER_OPAQUE_NETWORK_RELATION;
      }

      return QueryUtil.createConstraintForRelationship(target, relation,
            OpaqueNetwork.class.getSimpleName());
   }

   /**
    * Creates constraint for the distributed port groups that are relevant for
    * the given target.
    *
    * @param target
    *           - Host, VM, Cluster, Datacenter, DistributedVSwitch or
    *           Network folder
    * @return Constraint for the distributed port groups that are relevant for the
    *         given target
    */
   public static Constraint createConstraintForDistributedPortGroups(Object target) {
      Constraint relationalConstraint = null;

      if (target instanceof ManagedObjectReference) {
         // Unlike the standard and opaque variants, this result is not wrapped with a type
         // constraint.
         relationalConstraint = createConstraintForDistributedPortGroupsByMor((ManagedObjectReference) target);
      } else {
         _logger.error("target type is not supported!");
         return null;
      }

      return relationalConstraint;
   }

   /**
    * Creates constraint for the distributed port groups that are relevant
    * for the given target, filtered by their uplink flag.
    *
    * @param target
    *          - Host, VM, Cluster, Datacenter, DistributedVSwitch or Basic network folder
    * @param isUplink
    *             : if {@code true} function returns only Uplink distributed port groups, otherwise
    *             function returns only Regular distributed port groups
    * @return
    *       {@link com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup} constraints
    * */
   public static Constraint createConstraintForDistributedPortGroups(Object target, boolean isUplink) {
      Constraint distributedPortGroupsConstraint =
            createConstraintForDistributedPortGroups(target);
      // Matches port groups whose uplink flag equals isUplink; with the AND below, true yields
      // only uplink groups and false only regular ones.
      Constraint isUplinkConstraint =
            QueryUtil.createPropertyConstraint(DistributedVirtualPortgroup.class.getSimpleName(),
                  IS_UPLINK_PORT_GROUP_PROPERTY, Comparator.EQUALS, isUplink);

      CompositeConstraint resultConstraint = new CompositeConstraint();
      resultConstraint.conjoiner = Conjoiner.AND;
      resultConstraint.nestedConstraints =
            new Constraint[] { distributedPortGroupsConstraint, isUplinkConstraint };
      // The composite's target type limits results to distributed port groups.
      resultConstraint.targetType = DistributedVirtualPortgroup.class.getSimpleName();

      return resultConstraint;
   }

   /**
    * Creates constraint for the distributed port groups that are relevant for the
    * given managed object reference.
    *
    * @param mor
    *           - Host, VM, Cluster, Datacenter, DistributedVSwitch or
    *           Basic network folder
    * @return Constraint for the distributed networks that are relevant for the
    *         given target
    */
   private static Constraint createConstraintForDistributedPortGroupsByMor(ManagedObjectReference mor) {
      if (mor == null) {
         return null;
      }

      // Stays null for any type not listed, and is passed on as null.
      String relation = null;
      if (ManagedObjectUtil.isOfType(mor, HostSystem.class)) {
         relation = HOST_DV_PORT_GROUP_RELATION;
      }
      // a DVS MOR uses its own port group relation
      else if (ManagedObjectUtil.isOfType(mor, DistributedVirtualSwitch.class)
            || ManagedObjectUtil.isOfType(mor, VmwareDistributedVirtualSwitch.class)) {
         relation = DVS_DV_PORT_GROUP_RELATION;
      } else if (ManagedObjectUtil.isOfType(mor, VirtualMachine.class)) {
         relation = VM_DV_PORT_GROUP_RELATION;
      } else if (ManagedObjectUtil.isOfType(mor, Datacenter.class)) {
         relation = DC_DV_PORT_GROUP_RELATION;
      } else if (ManagedObjectUtil.isOfType(mor, Folder.class)) {
         relation = NW_FOLDER_PORT_GROUP_RELATION;
      } else if (ManagedObjectUtil.isOfType(mor, ClusterComputeResource.class)) {
         relation = CLUSTER_DV_PORT_GROUP_RELATION;
      }

      return QueryUtil.createConstraintForRelationship(mor, relation,
            DistributedVirtualPortgroup.class.getSimpleName());
   }

   /**
    * Creates a query spec with an empty resource spec and no specified properties.
    *
    * @param constraint
    *           - the constraint for the query.
    *
    * @return - an instance of the query
    */
   public static QuerySpec createEmptyQuerySpecForConstraint(Constraint constraint) {
      QuerySpec query = new QuerySpec();
      // No property specs are added, so the query asks only for the matching objects.
      query.resourceSpec = QueryUtil.createEmptyResourceSpec();
      query.resourceSpec.constraint = constraint;
      return query;
   }

   /**
    * Creates a query with resource spec the given constraint and properties
    * {@value NetworkSelectorUtil#IS_UPLINK_PORT_GROUP_PROPERTY} and {@value NetworkSelectorUtil#PORT_GROUP_TYPE_PROPERTY}
    *
    * @param constraint
    *           - the constraint for the query
    *
    * @return - an instance of the query
    */
   public static QuerySpec createPortgroupTypeQuerySpec(Constraint constraint) {
      PropertySpec propertySpec = new PropertySpec();
      // The listed properties are requested for the DistributedVirtualPortgroup type.
      propertySpec.type = DistributedVirtualPortgroup.class.getSimpleName();
      propertySpec.propertyNames = new String[] { IS_UPLINK_PORT_GROUP_PROPERTY,
            PORT_GROUP_TYPE_PROPERTY };

      // Prepare the querySpec
      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = new ResourceSpec();
      querySpec.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
      querySpec.resourceSpec.constraint = constraint;

      return querySpec;
   }

   /**
    * Converts an <b>array</b> to a <b>string</b> using a member delimiter.
    *
    * @param arr
    *           - the array
    * @param delimiter
    *           - the desired delimiter
    *
    * @return - the string
    */
   public static String convertArrayToString(String[] arr, String delimiter) {
      // A null or empty array gives null, not an empty string.
      if (ArrayUtils.isEmpty(arr)) {
         return null;
      }

      // Merge the arr into a string
      StringBuilder sb = new StringBuilder();
      // The delimiter goes after every element but the last. For example, {"a","b","c"} with ","
      // gives "a,b,c", and a single element comes back alone. A null element is appended as
      // "null".
      for (int i = 0; i < arr.length - 1; i++) {
         sb.append(arr[i]);
         sb.append(delimiter);
      }
      sb.append(arr[arr.length - 1]);

      return sb.toString();
   }

   /**
    * Get all ManagedObjectReference's from the given array of objects of the
    * given type
    *
    * @param mors
    *           Array of objects
    * @param type
    *           Type of ManagedObjectReference
    * @return Array of ManagedObjectReference's, empty array when there is no
    *         match
    */
   public static ManagedObjectReference[] getMorsOfType(Object[] mors, String type) {
      // The result is never null: a null or empty input gives an empty array, and elements that
      // are not references are skipped.
      ArrayList<ManagedObjectReference> result = new ArrayList<>();

      if (!ArrayUtils.isEmpty(mors)) {
         for (Object obj : mors) {
            if (obj instanceof ManagedObjectReference) {
               ManagedObjectReference mor = (ManagedObjectReference) obj;
               if (ManagedObjectUtil.isOfType(mor, type)) {
                  result.add(mor);
               }
            }
         }
      }

      return result.toArray(new ManagedObjectReference[result.size()]);
   }

   /**
    * Get all ManagedObjectReference's from the given array of result items of the
    * given type
    *
    * @param collectorResultItem Array of ResultItem's
    * @param entityType Type of ManagedObjectReference
    * @return Array of ManagedObjectReference's, empty array when there is no
    *         match, {@code null} when the given array is {@code null}
    */
   public static ManagedObjectReference[] getEntitiesOfType(ResultItem[] collectorResultItem,
         String entityType) {
      // Null input gives null, unlike getMorsOfType, which returns an empty array.
      if(collectorResultItem == null) {
         return null;
      }

      ArrayList<ManagedObjectReference> entities = new ArrayList<>();
      for (ResultItem item : collectorResultItem) {
         // Null items and items whose resource object is not a reference are skipped.
         if (item != null && item.resourceObject instanceof ManagedObjectReference) {
            ManagedObjectReference entityMor = (ManagedObjectReference)item.resourceObject;
            // An exact string match on the type, unlike the isOfType check in getMorsOfType; a
            // null entityType matches nothing.
            if (entityMor.getType().equals(entityType)) {
               entities.add(entityMor);
            }
         }
      }

      return entities.toArray(new ManagedObjectReference[entities.size()]);
   }

   /**
    * Generate a unique key for each opaque network given type and id.
    *
    * @param opaqueNetworkId
    * @param opaqueNetworkType
    * @return an opaque network key
    */
   public static String getOpaqueNetworkKey(String opaqueNetworkId, String opaqueNetworkType) {
      // A null or empty id or type throws, so every key has both parts.
      if (StringUtils.isEmpty(opaqueNetworkId) || StringUtils.isEmpty(opaqueNetworkType)) {
         throw new IllegalArgumentException("Empty opaque network id/type detected.");
      }

      // The capacity is exact: type "typeA" and id "42" need 5 + 1 + 2 = 8 characters.
      return new StringBuilder(opaqueNetworkType.length() + opaqueNetworkId.length() + 1)
         .append(opaqueNetworkType)
         .append(OPAQUE_NETWORK_KEY_DELIMITER)
         .append(opaqueNetworkId).toString();
   }

   /**
    * Generate a unique key for each opaque network given opaque network backing info.
    *
    * @param backingInfo an instance of {@link  VirtualEthernetCard.OpaqueNetworkBackingInfo}
    * @return an opaque network key, see {@link #getOpaqueNetworkKey(String, String)}
    */
   public static String getOpaqueNetworkKey(VirtualEthernetCard.OpaqueNetworkBackingInfo backingInfo) {
      // The id and type are checked by the overload above, which throws IllegalArgumentException
      // if either is empty.
      return getOpaqueNetworkKey(backingInfo.opaqueNetworkId, backingInfo.opaqueNetworkType);
   }
}
