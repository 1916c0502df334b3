package com.vmware.vsphere.client.autodeploy.rule;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.rbd.Rule;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

import java.net.URI;

/**
 * Data object for creating a new rule.
 * Serves as an argument to backend services for creating rules.
 */
@data
public class CreateRuleSpec extends DataObjectImpl {

   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * GUID of the vCenter Server the rule is created on.
    */
   public String vcServerGuid;

   public String name;

   public ManagedObjectReference[] itemList;

   public URI imageProfile;

   /**
    * Boxed Boolean, so null stays distinct from an explicit false.
    */
   public Boolean skipImageProfileSignatureCheck;

   public Rule.Pattern[] patternList;

}
