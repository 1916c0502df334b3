/*
 * Carries CPU utilization figures for one virtual machine, read from the property paths in the
 * field annotations, and supplies them to CpuBaseUtilizationData through the overridden protected
 * accessors. Integer-typed quick stats are widened to Long on the way out, and the DRS flag is
 * read from the VM's cluster across a relationship.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.SharesInfo;

/**
 * This class holds utilization data for a Virtual Machine.
 *
 */
@QueryBinding("VirtualMachine")
public class VmCpuUtilizationData extends CpuBaseUtilizationData {

   @Property("VirtualMachine/config/hardware/numCPU")
   protected Integer numCPU;

   @Property("VirtualMachine/summary/quickStats/overallCpuUsage")
   protected Integer consummation;

   @Property("VirtualMachine/summary/quickStats/overallCpuDemand")
   protected Integer overallCpuDemand;

   @Property("VirtualMachine/resourceConfig/cpuAllocation/reservation")
   protected Long reservation;

   @Property("VirtualMachine/resourceConfig/cpuAllocation/limit")
   protected Long limit;

   @Property("VirtualMachine/runtime/maxCpuUsage")
   protected Integer resourceSize;

   @Property("VirtualMachine/resourceConfig/cpuAllocation/shares")
   protected SharesInfo sharesInfo;

   @Property("VirtualMachine/summary/quickStats/staticCpuEntitlement")
   protected Integer staticEntitlement;

   /**
    * Taken from the cluster the VM belongs to, not from the VM itself.
    */
   @Relationship("VirtualMachine/cluster")
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean clusterDrsEnabled;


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

   /**
    * The Integer fields are widened by hand so that a missing value stays null instead of throwing
    * on auto-unboxing; for example 2400 becomes 2400L. The consumption and demand accessors below
    * use the same pattern.
    */
   @Override
   protected Long getResourceSizeValue() {
      return resourceSize == null ? null : resourceSize.longValue();
   }

   @Override
   protected Long getConsummationValue() {
      return consummation == null ? null : consummation.longValue();
   }

   @Override
   protected Long getOverallDemand() {
      return overallCpuDemand == null ? null : overallCpuDemand.longValue();
   }

   @Override
   protected SharesInfo getSharesInfoValue() {
      return sharesInfo;
   }

   @Override
   protected Integer getNumCPU() {
      return numCPU;
   }
}
