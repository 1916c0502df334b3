package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

import java.util.Calendar;

/**
 * Holds the rollup compliance status for a vm, the oldest compliance check time 
 * if such is available, and the compliance details of its direct and indirect
 * creation entities.
 *
 */
@Dto
@data
public class VmRollupComplianceSummayData extends DataObjectImpl {

   /**
    * Fixed version so serialized instances stay compatible while the field set is unchanged.
    */
   private static final long serialVersionUID = 1L;
   
   public ManagedObjectReference vm;
   
   public String rollupComplianceStatus;
   
   public boolean profileMismatch;
   
   /**
    * Optional: left null when no compliance check time is available for the VM.
    */
   @optional
   public Calendar oldestCheckTime;
   
   public ProfileComplianceResultData[] entityComplianceResults;
}
