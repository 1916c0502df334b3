package com.vmware.vsphere.client.pbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

import java.util.ArrayList;

/**
 * 1. Attaches a compliance status object to a VirtualMachine object;
 * 2. Represents a row object, where ProfileVmDiskComplianceData is
 * the child object and VirtualMachine is the parent object
 */
@data
public class ProfileVmComplianceData extends DataObjectImpl
{
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Reference to virtual machine, which compliance status is retrieved
    */
   public ManagedObjectReference vm;

   /**
    * Name of the virtual machine for which compliance status is retrieved
    */
   public String vmName;

   /**
    * Compliance result for the virtual machine
    */
   @optional
   public ComplianceResult vmComplianceResult;
   
   /**
    * Marks that the compliance status of the VM home profile is unknown
    */
   public boolean isHomeProfileUnknownComplianceStatus = false;

   /**
    * Child compliance results of every VM disk
    */
   @optional
   public ArrayList<ProfileVmDiskComplianceData> diskComplianceResults;
}
