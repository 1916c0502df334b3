/*
 * Builds data-service query constraints that select the standard networks, opaque networks,
 * distributed port groups or all networks related to a given managed object, plus a few array and
 * key helpers. Each relation method picks a relation name from the type of the reference and
 * passes it, with a target type, to QueryUtil. The public wrappers then AND that result with a
 * type constraint or an uplink-flag property constraint. The query-spec helpers turn a finished
 * constraint into a QuerySpec. The class has no state beyond a static logger, so the methods can
 * be called in any order.
 */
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
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util methods for creating Constraints, etc.
 */
public final class NetworkSelectorUtil {

   /**
    * Property names used both for filtering port groups on the uplink flag and for requesting that
    * flag and the port-group type in a query spec.
    */
   public static final String IS_UPLINK_PORT_GROUP_PROPERTY = "isUplinkPortgroup";
   public static final String PORT_GROUP_TYPE_PROPERTY = "config.type";

   /**
    * Relation names per source object type. Host, VM, datacenter and cluster share the standard
    * and opaque names, while folders use an "all" prefixed relation and the port-group name
    * differs for each type, so each lookup must use the constant for its own type.
    */
   private static final String HOST_NETWORK_RELATION = "standardnetwork";
   private static final String HOST_OPAQUE_NETWORK_RELATION = "opaquenetwork";
   private static final String HOST_DV_PORT_GROUP_RELATION = "dvpg";
   /**
    * Shared by the all-networks and port-group builders, so a switch target always reaches its
    * port groups through this relation.
    */
   private static final String DVS_DV_PORT_GROUP_RELATION = "portgroup";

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
    * Separates type from id in the opaque network key, giving Type/Id.
    */
   private static final char OPAQUE_NETWORK_KEY_DELIMITER = '/';

   /*
    * Name of the relation to all networks
    */
   private static final String ALL_NETWORKS_RELATION = "allNetwork";

   /**
    * Used only to report targets that are not managed object references; those methods then return
    * null.
    */
   private static Log _logger = LogFactory.getLog(NetworkSelectorUtil.class);

   /**
    * A null target fails Validate with IllegalArgumentException.
    */
   public static Constraint createConstraintForAllNetworks (Object target) {
      Validate.notNull(target);

      // Any target defaults to the all-networks relation; only a distributed switch reference
      // swaps it for the switch-to-port-group relation, because its networks are its port groups.
      String relation = ALL_NETWORKS_RELATION;
      if (target instanceof ManagedObjectReference) {
         ManagedObjectReference moRef = (ManagedObjectReference) target;
         if (ManagedObjectUtil.isOfType(moRef, DistributedVirtualSwitch.class) ||
               ManagedObjectUtil.isOfType(moRef, VmwareDistributedVirtualSwitch.class)) {

            relation = DVS_DV_PORT_GROUP_RELATION;
         }
      }

      // The requested target type stays Network even for switch targets, so port groups are
      // matched as networks.
      return QueryUtil.createConstraintForRelationship(target, relation,
            Network.class.getSimpleName());
   }

   /**
    * Matches any one of the given objects by identity. For two network references the result is an
    * OR composite of two identity constraints, so an item matching either is returned; a null or
    * empty array yields null rather than an empty composite.
    */
   public static Constraint createConstraintForNetworks(Object[] networks) {
      CompositeConstraint resultConstraint = null;

      if (!ArrayUtil.isNullOrEmpty(networks)) {
         ArrayList<Constraint> nestedConstraints = new ArrayList<Constraint>();
         
         for (Object mor : networks) {
            ObjectIdentityConstraint oic = QueryUtil.createObjectIdentityConstraint(mor);
            nestedConstraints.add(oic);
         }

         resultConstraint = new CompositeConstraint();
         // The list is copied into a sized array because the composite stores a plain Constraint
         // array.
         resultConstraint.nestedConstraints = nestedConstraints.toArray(new Constraint[nestedConstraints.size()]);
         resultConstraint.conjoiner = Conjoiner.OR;
      }
      
      return resultConstraint;
   }

   /**
    * Returns null, after logging an error, when the target is not a managed object reference;
    * otherwise the relational constraint is ANDed with a Network type constraint.
    */
   public static Constraint createConstraintForStandardNetworks(Object target) {
      Constraint relationalConstraint = null;

      if (target instanceof ManagedObjectReference) {
         relationalConstraint = createConstraintForStandardNetworksByMor((ManagedObjectReference) target);

         return wrapWithTypeConstraint(relationalConstraint, Network.class.getSimpleName());
      } else {
         _logger.error("target type is not supported!");
         return null;
      }
   }

   /**
    * The second constraint carries only a target type, so ANDing it with the given constraint
    * keeps just the related items of that type.
    */
   public static Constraint wrapWithTypeConstraint(Constraint constraint, String type) {
      Constraint typeConstraint = new Constraint();
      typeConstraint.targetType = type;
      return QueryUtil.createCompositeConstraint(new Constraint[] {constraint, typeConstraint}, Conjoiner.AND);
   }

   /**
    * Same shape as the standard-network builder, but with the opaque relations and an
    * OpaqueNetwork type constraint.
    */
   public static Constraint createConstraintForOpaqueNetworks(Object target) {
      Constraint relationalConstraint = null;

      if (target instanceof ManagedObjectReference) {
         relationalConstraint = createConstraintForOpaqueNetworksByMor((ManagedObjectReference) target);

         return wrapWithTypeConstraint(relationalConstraint, OpaqueNetwork.class.getSimpleName());
      } else {
         _logger.error("target type is not supported!");
         return null;
      }
   }

   /**
    * Type checks run in order and the first match decides the relation; folders use the "all"
    * relation so that networks in nested folders are reached too.
    */
   private static Constraint createConstraintForStandardNetworksByMor(ManagedObjectReference mor) {
      if (mor == null) {
         return null;
      }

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

      return QueryUtil.createConstraintForRelationship(mor, relation,
            Network.class.getSimpleName());
   }

   /**
    * Opaque relation names are the same string for every supported type, but each branch still
    * uses its own constant so that they can change independently.
    */
   private static Constraint createConstraintForOpaqueNetworksByMor(ManagedObjectReference target) {
      if (target == null) {
         return null;
      }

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

      return QueryUtil.createConstraintForRelationship(target, relation, OpaqueNetwork.class.getSimpleName());
   }

   /**
    * Returns the relational constraint without any type wrapper, unlike the standard and opaque
    * builders; non-reference targets log an error and return null.
    */
   public static Constraint createConstraintForDistributedPortGroups(Object target) {
      Constraint relationalConstraint = null;

      if (target instanceof ManagedObjectReference) {
         relationalConstraint = createConstraintForDistributedPortGroupsByMor((ManagedObjectReference) target);

      } else {
         _logger.error("target type is not supported!");
         return null;
      }

      return relationalConstraint;
   }

   /**
    * ANDs the port-group relation with an equality test on the uplink flag, so passing false keeps
    * only non-uplink port groups.
    */
   public static Constraint createConstraintForDistributedPortGroups(
         Object target, boolean isUplink) {

      Constraint distributedPortGroupsConstraint = createConstraintForDistributedPortGroups(target);

      Constraint isUplinkConstraint = QueryUtil.createPropertyConstraint(
            DistributedVirtualPortgroup.class.getSimpleName(),
            IS_UPLINK_PORT_GROUP_PROPERTY,
            Comparator.EQUALS, isUplink);

      CompositeConstraint resultConstraint = new CompositeConstraint();
      resultConstraint.conjoiner = Conjoiner.AND;
      resultConstraint.nestedConstraints = new Constraint[] {
            distributedPortGroupsConstraint, isUplinkConstraint };
      // The composite itself is given the port-group target type, instead of being wrapped in a
      // separate type constraint.
      resultConstraint.targetType = DistributedVirtualPortgroup.class.getSimpleName();

      return resultConstraint;
   }

   /**
    * Both switch classes map to the same relation; the checks run in order, so the first matching
    * type wins.
    */
   private static Constraint createConstraintForDistributedPortGroupsByMor(ManagedObjectReference mor) {
      if (mor == null) {
         return null;
      }

      String relation = null;
      if (ManagedObjectUtil.isOfType(mor, HostSystem.class)) {
         relation = HOST_DV_PORT_GROUP_RELATION;

      } else if (ManagedObjectUtil.isOfType(mor, DistributedVirtualSwitch.class)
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
    * Creates a query spec with an empty resource spec for the given constraint,
    * requesting no properties.
    */
   public static QuerySpec createEmptyQuerySpecForConstraint(
         Constraint constraint) {
      // The resource spec must exist before its constraint field can be set, which is why it is
      // created first.
      QuerySpec query = new QuerySpec();
      query.resourceSpec = QueryUtil.createEmptyResourceSpec();
      query.resourceSpec.constraint = constraint;

      return query;
   }

   /**
    * Creates a query spec for the given constraint that requests the uplink flag
    * and the portgroup type of each result.
    */
   public static QuerySpec createPortgroupTypeQuerySpec(Constraint constraint) {
      return QueryUtil.buildQuerySpec(
            constraint, new String[] {
                  IS_UPLINK_PORT_GROUP_PROPERTY,
                  PORT_GROUP_TYPE_PROPERTY });
   }
   
   /**
    * Joins with the delimiter between elements only, so {"a","b","c"} with "," gives "a,b,c" and a
    * single element comes back unchanged. A null or empty array returns null, and null elements
    * are appended by StringBuilder as the text "null".
    */
   public static String convertArrayToString(String[] arr, String delimiter) {
      if (ArrayUtil.isNullOrEmpty(arr)) {
         return null;
      }
      
      StringBuilder sb = new StringBuilder();
      // The loop stops one short so that the last element can be appended without a trailing
      // delimiter.
      for (int i = 0; i < arr.length - 1; i++) {
         sb.append(arr[i]);
         sb.append(delimiter);
      }
      sb.append(arr[arr.length - 1]);
      
      return sb.toString();
   }
   
   /**
    * Skips entries that are not managed object references and keeps those that ManagedObjectUtil
    * reports as the given type. A null or empty input gives an empty array, never null.
    */
   public static ManagedObjectReference[] getMorsOfType(Object[] mors, String type) {
      ArrayList<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      
      if (!ArrayUtil.isNullOrEmpty(mors)) {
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
    * Unlike getMorsOfType, a null input returns null, while an empty input gives an empty array.
    * Matching compares getType() to the given string exactly, and null items or items whose
    * resource object is not a reference are skipped.
    */
   public static ManagedObjectReference[] getEntitiesOfType(ResultItem[] networks, String type) {
      if (networks == null) {
         return null;
      }

      ArrayList<ManagedObjectReference> entities = new ArrayList<ManagedObjectReference>();
      for (ResultItem item : networks) {
         if (item != null && item.resourceObject instanceof ManagedObjectReference) {
            ManagedObjectReference entityMor = (ManagedObjectReference) item.resourceObject;

            if (entityMor.getType().equals(type)) {
               entities.add(entityMor);
            }
         }
      }

      return entities.toArray(new ManagedObjectReference[entities.size()]);
   }
   
   /**
    * Create a key for the opaque network in the following form Type/Id. For example:
    * nsx.LogicalSwitch/virtualwire-25
    *   
    * @param opaqueNetworkId The id of the opaque network.
    * @param opaqueNetworkType The type of the opaque network.
    * @return key for the opaque network.
    */
   public static String getOpaqueNetworkKey(String opaqueNetworkId, String opaqueNetworkType) {
      // A null or empty id or type throws IllegalArgumentException before any key is built.
      if (StringUtil.isNullOrEmpty(opaqueNetworkId) || StringUtil.isNullOrEmpty(opaqueNetworkType)) {
         throw new IllegalArgumentException("Empty opaque network id/type detected.");
      }
      
      // Capacity is the exact key length: type "typeA" and id "net-7" give 5 + 5 + 1 = 11
      // characters, "typeA/net-7".
      return new StringBuilder(opaqueNetworkType.length() + opaqueNetworkId.length() + 1)
            .append(opaqueNetworkType)
            .append(OPAQUE_NETWORK_KEY_DELIMITER)
            .append(opaqueNetworkId)
            .toString();
   }
   
   /**
    * Create a key for the opaque network in the following form Type/Id. For example:
    * nsx.LogicalSwitch/virtualwire-25 
    * 
    * @param info The opaque network backing info.
    * @return key for the opaque network.
    */
   public static String getOpaqueNetworkKey(VirtualEthernetCard.OpaqueNetworkBackingInfo info) {
      // A null info object fails with NullPointerException on field access; its empty id or type
      // fails in the overload it delegates to.
      return getOpaqueNetworkKey(info.opaqueNetworkId, info.opaqueNetworkType);
   }
}
