/*
 * Builds the single-query QuerySpecs that NavigatorServiceImpl sends to find an object's parent in
 * an inventory tree, using QuerySpecBuilder and ConstraintFactory. Each query selects one
 * property, or @modelKey, of the objects matched by an id, property or inverse-relation
 * constraint. vmParentQuery, rpParentQuery and dvpgParent map a tree view id and a retry counter
 * to the next query to try. They return null when the sequence runs out, which is what ends the
 * caller's loop. All methods are static and keep no state.
 */
package com.vmware.vsphere.client.navigator.impl;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vsphere.client.navigator.util.ConstraintFactory;
import com.vmware.vsphere.client.navigator.util.QuerySpecBuilder;

public class ParentInTreeQueryCreator {

   /**
    * In the physical tree, counters 0 to 2 give the owning pool or vApp, then the cluster, then
    * the host. In the virtual tree, counters 0 and 1 give the datacenter, then the VM's own
    * parent. Any other tree id, or a counter past the end, returns null.
    */
   public static QuerySpec vmParentQuery(Object object, String treeViewId, int counter) {
      if ("vsphere.core.physicalInventorySpec".equals(treeViewId)) {
         if (counter == 0) {
            return vmPhysParentFirstQuery(object);
         } else if (counter == 1) {
            return vmPhysParentSecondQuery(object);
         } else if (counter == 2) {
            return vmPhysParentThirdQuery(object);
         }
      } else if ("vsphere.core.virtualInventorySpec".equals(treeViewId)) {
         if (counter == 0) {
            return vmVirtParentFirstQuery(object);
         } else if (counter == 1) {
            return vmVirtParentSecondQuery(object);
         }
      }
      return null;
   }

   /**
    * Matches a pool whose parentType is ResourcePool or VirtualApp and that is linked to the
    * object by the resourcePool relation, and returns that pool's own key.
    */
   public static QuerySpec vmPhysParentFirstQuery(Object object) {
      return QuerySpecBuilder
         .select("@modelKey")
         .where(ConstraintFactory.and(
               ConstraintFactory.or(ConstraintFactory.property("ResourcePool", "parentType", "ResourcePool"),
                     ConstraintFactory.property("ResourcePool","parentType", "VirtualApp")),
                     ConstraintFactory.inverseRelation("ResourcePool", "resourcePool", ConstraintFactory.id(object))))
         .build();
   }

   /**
    * Same resourcePool link, but only for a pool directly under a cluster; it selects the pool's
    * cluster.
    */
   public static QuerySpec vmPhysParentSecondQuery(Object object) {
      return QuerySpecBuilder
         .select("cluster")
         .where(ConstraintFactory.and(
               ConstraintFactory.property("ResourcePool", "parentType", "ClusterComputeResource"),
                  ConstraintFactory.inverseRelation("ResourcePool", "resourcePool", ConstraintFactory.id(object))))
         .build();
   }

   /**
    * Covers a pool whose parentType is ComputeResource and selects its host.
    */
   public static QuerySpec vmPhysParentThirdQuery(Object object) {
      return QuerySpecBuilder
         .select("host")
         .where(ConstraintFactory.and(
               ConstraintFactory.property("ResourcePool", "parentType", "ComputeResource"),
                  ConstraintFactory.inverseRelation("ResourcePool", "resourcePool", ConstraintFactory.id(object))))
         .build();
   }

   /**
    * A folder whose parentType is Datacenter and that is linked by parentFolder yields that
    * datacenter, so objects in a datacenter's top folder skip the folder.
    */
   public static QuerySpec vmVirtParentFirstQuery(Object object) {
      return QuerySpecBuilder
         .select("dc")
         .where(ConstraintFactory.and(
               ConstraintFactory.property("Folder", "parentType", "Datacenter"),
                  ConstraintFactory.inverseRelation("Folder", "parentFolder", ConstraintFactory.id(object))))
         .build();
   }

   /**
    * Falls back to the object's own parent property.
    */
   public static QuerySpec vmVirtParentSecondQuery(Object object) {
      return QuerySpecBuilder
         .select("parent")
         .where(ConstraintFactory.id(object))
         .build();
   }

   /**
    * The isStandalone false constraint makes standalone hosts match nothing, so getHostParent
    * moves on to the next query.
    */
   public static QuerySpec hostParentFirstQuery(Object object) {
      return QuerySpecBuilder
         .select("cluster")
         .where(ConstraintFactory.and(
               ConstraintFactory.id(object),
               ConstraintFactory.property("HostSystem", "isStandalone", false)))
         .build();
   }

   /**
    * Follows two parent links, from the host to its ComputeResource and then to a Folder. It
    * selects dc only when that folder's parentType is Datacenter.
    */
   public static QuerySpec hostParentSecondQuery(Object object) {
      return QuerySpecBuilder
         .select("dc")
         .where(ConstraintFactory.and(
               ConstraintFactory.property("Folder", "parentType", "Datacenter"),
                  ConstraintFactory.inverseRelation("Folder", "parent",
                     ConstraintFactory.inverseRelation("ComputeResource", "parent", ConstraintFactory.id(object)))))
         .build();
   }

   /**
    * The same two-link chain without the parentType check, returning the folder itself.
    */
   public static QuerySpec hostParentThirdQuery(Object object) {
      return QuerySpecBuilder
         .select("@modelKey")
         .where(ConstraintFactory.inverseRelation("Folder", "parent",
                  ConstraintFactory.inverseRelation("ComputeResource", "parent",
                        ConstraintFactory.id(object))))
         .build();
   }

   /**
    * The order differs from the VM sequence. In the physical tree, counters 0 to 2 give the
    * cluster, then the parent pool or vApp, then the host. In the virtual tree, counters 0 and 1
    * give the datacenter, then parentFolder.
    */
   public static QuerySpec rpParentQuery(Object object, String treeViewId, int counter) {
      if ("vsphere.core.physicalInventorySpec".equals(treeViewId)) {
         if (counter == 0) {
            return rpPhysParentFirstQuery(object);
         } else if (counter == 1) {
            return rpPhysParentSecondQuery(object);
         } else if (counter == 2) {
            return rpPhysParentThirdQuery(object);
         }
      } else if ("vsphere.core.virtualInventorySpec".equals(treeViewId)) {
         if (counter == 0) {
            return rpVirtParentFirstQuery(object);
         } else if (counter == 1) {
            return rpVirtParentSecondQuery(object);
         }
      }
      return null;
   }

   /**
    * Counter 0 selects the portgroup's dvs. Counters 1 and 2 reuse the two folder queries, and any
    * higher counter returns null.
    */
   public static QuerySpec dvpgParent(Object object, int counter) {
      if (counter == 0) {
         return dvpgFirstQuery(object);
      } else if (counter == 1) {
         return folderParentFirstQuery(object);
      } else if (counter == 2) {
         return folderParentSecondQuery(object);
      }
      return null;
   }

   private static QuerySpec dvpgFirstQuery(Object object) {
      return QuerySpecBuilder
         .select("dvs")
         .where(ConstraintFactory.id(object))
         .build();
   }

   /**
    * Selects the cluster of a pool that sits directly under a cluster and is linked to the object
    * by parent.
    */
   public static QuerySpec rpPhysParentFirstQuery(Object object) {
      return QuerySpecBuilder
         .select("cluster")
         .where(ConstraintFactory.and(
               ConstraintFactory.property("ResourcePool","parentType", "ClusterComputeResource"),
                  ConstraintFactory.inverseRelation(
                     "ResourcePool", "parent", ConstraintFactory.id(object))))
         .build();
   }

   /**
    * Returns the key of a pool or vApp linked by parent, covering nested resource pools.
    */
   public static QuerySpec rpPhysParentSecondQuery(Object object) {
      return QuerySpecBuilder
         .select("@modelKey")
         .where(ConstraintFactory.and(
               ConstraintFactory.or(
                     ConstraintFactory.property("ResourcePool","parentType", "ResourcePool"),
                     ConstraintFactory.property("ResourcePool","parentType", "VirtualApp")),
                     ConstraintFactory.inverseRelation(
                        "ResourcePool", "parent", ConstraintFactory.id(object))))
         .build();
   }

   /**
    * Covers a pool whose parentType is ComputeResource and selects its host.
    */
   public static QuerySpec rpPhysParentThirdQuery(Object object) {
      return QuerySpecBuilder
         .select("host")
         .where(ConstraintFactory.and(
               ConstraintFactory.property("ResourcePool","parentType", "ComputeResource"),
               ConstraintFactory.inverseRelation("ResourcePool", "parent", ConstraintFactory.id(object))))
         .build();
   }

   /**
    * A folder under a datacenter linked by parentFolder yields the datacenter.
    */
   public static QuerySpec rpVirtParentFirstQuery(Object object) {
      return QuerySpecBuilder
         .select("dc")
         .where(ConstraintFactory.and(
               ConstraintFactory.property("Folder","parentType", "Datacenter"),
               ConstraintFactory.inverseRelation("Folder", "parentFolder", ConstraintFactory.id(object))))
         .build();
   }

   /**
    * Falls back to the object's own parentFolder.
    */
   public static QuerySpec rpVirtParentSecondQuery(Object object) {
      return QuerySpecBuilder
         .select("parentFolder")
         .where(ConstraintFactory.id(object))
         .build();
   }

   /**
    * Returns a Folder linked by parent whose own parentType is Folder, so a cluster whose folder
    * sits under another folder resolves to that folder.
    */
   public static QuerySpec clusterParentFirstQuery(Object object) {
      return QuerySpecBuilder
         .select("@modelKey")
         .where(ConstraintFactory.and(
               ConstraintFactory.property("Folder","parentType", "Folder"),
               ConstraintFactory.inverseRelation("Folder", "parent", ConstraintFactory.id(object))))
         .build();
   }

   /**
    * Otherwise selects the cluster's datacenter directly.
    */
   public static QuerySpec clusterParentSecondQuery(Object object) {
      return QuerySpecBuilder
         .select("dc")
         .where(ConstraintFactory.id(object))
         .build();
   }

   /**
    * Selects the parent of a folder whose parentType is Datacenter, that is the datacenter itself,
    * so a datacenter's top folder is skipped.
    */
   public static QuerySpec folderParentFirstQuery(Object object) {
      return QuerySpecBuilder
         .select("parent")
         .where(ConstraintFactory.and(
               ConstraintFactory.property("Folder","parentType", "Datacenter"),
               ConstraintFactory.inverseRelation("Folder", "parent", ConstraintFactory.id(object))))
         .build();
   }

   /**
    * Selects the object's own parent property.
    */
   public static QuerySpec folderParentSecondQuery(Object object) {
      return QuerySpecBuilder
         .select("parent")
         .where(ConstraintFactory.id(object))
         .build();
   }

   /**
    * Selects the datacenter's parent property.
    */
   public static QuerySpec datacenterParentQuery(Object object) {
      return QuerySpecBuilder
         .select("parent")
         .where(ConstraintFactory.id(object))
         .build();
   }
}
