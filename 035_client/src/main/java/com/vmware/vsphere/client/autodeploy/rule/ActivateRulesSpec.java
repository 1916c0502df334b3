package com.vmware.vsphere.client.autodeploy.rule;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * A data class that encapsulates input parameters for activating rules.
 */
@data
public class ActivateRulesSpec extends DataObjectImpl {

   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * References to the rules to activate; hosts to remediate travel in the same spec.
    */
   public ManagedObjectReference[] rulesToActivate;

   /**
    *  Host objects on which the rules should be remediated.
    */
   public ManagedObjectReference[] hostsToRemediate;



}
