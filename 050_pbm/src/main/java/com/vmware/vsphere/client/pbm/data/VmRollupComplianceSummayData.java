package com.vmware.vsphere.client.pbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

import java.util.Calendar;

/**
 * Rollup compliance status representation of a virtual machine
 */
@data
public class VmRollupComplianceSummayData extends DataObjectImpl
{
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Reference to the VM, which compliance status is reported
    */
   public ManagedObjectReference vm;

   /**
    * Rollup compliance status of the virtual machine as a single property
    */
   public String rollupComplianceStatus;

   /**
    * Marks a profile mismatch for entities related to this VM
    */
   public boolean profileMismatch;

   /**
    * The oldest check time of the all VM related entities
    */
   @optional
   public Calendar oldestCheckTime;

   /**
    * Compliance results of the all VM related entities
    */
   public ProfileComplianceResultData[] entityComplianceResults;
}
