/*
 * Carries memory utilization figures for a resource pool, read from the property paths in the
 * field annotations, and hands them to MemoryBaseUtilizationData through the overridden protected
 * accessors. Two relationship hops add data from related objects. The DRS flag comes from the
 * pool's cluster, and the owner key and total memory come from the pool's owning compute resource.
 * Two public getters turn the owner data into a formatted capacity string and a flag for whether
 * the owner is a cluster.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.clusterui.util.Util;

/**
 * This class holds utilization data for a Resource Pool.
 *
 */
@QueryBinding("AnyResourcePool")
public class ResourcePoolMemoryUtilizationData extends MemoryBaseUtilizationData {

   @Property("AnyResourcePool/summary/quickStats/hostMemoryUsage")
   protected Long consummation;

   @Property("AnyResourcePool/summary/quickStats/consumedOverheadMemory")
   protected Long overheadMemory;

   @Property("AnyResourcePool/config/memoryAllocation/reservation")
   protected Long reservation;

   @Property("AnyResourcePool/config/memoryAllocation/limit")
   protected Long limit;

   @Property("AnyResourcePool/summary/configuredMemoryMB")
   protected Integer resourceSize;

   @Property("AnyResourcePool/config/memoryAllocation/shares")
   protected SharesInfo sharesInfo;

   @Property("AnyResourcePool/summary/quickStats/staticMemoryEntitlement")
   protected Integer staticEntitlement;

   /**
    * Read across the pool's cluster relationship, so the value comes from the cluster object
    * rather than from the pool.
    */
   @Relationship("AnyResourcePool/cluster")
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean clusterDrsEnabled;

   @Relationship("AnyResourcePool/owner")
   @Property("AnyComputeResource/@modelKey")
   protected ManagedObjectReference owner;

   @Relationship("AnyResourcePool/owner")
   @Property("AnyComputeResource/summary/totalMemory")
   protected Long ownerCapacity;

   public String getOwnerCapacity() {
      return Util.getBytesMemoryFormatted(ownerCapacity);
   }

   /**
    * Compares the owner reference's type with the simple class name, so the result is true only
    * for a ClusterComputeResource owner. The owner must be set, since a null reference throws
    * here.
    */
   public boolean getParentCluster() {
      return owner.getType().equals(ClusterComputeResource.class.getSimpleName());
   }

   @Override
   protected Long getLimitValue() {
      return limit;
   }

   @Override
   protected Long getReservationValue() {
      return reservation;
   }

   @Override
   protected Integer getStaticEntitlementValue() {
      return staticEntitlement;
   }

   @Override
   protected Long getResourceSizeValue() {
      return Util.getLongValue(resourceSize);
   }

   @Override
   protected Long getConsummationValue() {
      return consummation;
   }

   @Override
   protected Long getOverallDemand() {
      return overheadMemory;
   }

   @Override
   protected SharesInfo getSharesInfoValue() {
      return sharesInfo;
   }

   /**
    * Returns the fixed 16 * 1024 = 16384 rather than any queried value.
    */
   @Override
   protected Integer getNumMemoryValue() {
      return 16 * 1024;
   }

}
