/*
 * Batches create-cost specs under one ignoreSatisfiability flag that covers the whole batch.
 */
package com.vmware.vsphere.client.vsancommon.spec;

public class VsanCalculateCreateCostBatchSpec {
   public VsanCalculateCreateCostSpec[] specs;
   public boolean ignoreSatisfiability;
}
