package com.vmware.vsphere.client.autodeploy.rule;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Specification for helping diagnosing remediation issues with rules.
 */
@data
public class TestActiveRulesSpec extends DataObjectImpl {

   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * vCenter Server GUID
    */
   public String vcServerGuid;

   /**
    * Rules to test for matches
    */
   public ManagedObjectReference[] rulesToActivate;

   /**
    * Host to test remediation upon
    */
   public ManagedObjectReference testHost;

}
