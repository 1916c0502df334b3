package com.vmware.vsphere.client.autodeploy.rule;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.rbd.Rule;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

import java.net.URI;

/**
 * Data object to encapsulate rule contents.
 *
 * Used to pass rule contents as a parameter.
 */
@data
public class EditRuleContentsSpec extends DataObjectImpl {

   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 1L;

   public String name;

   /**
    * Rule patterns, kept in the binding's own Rule.Pattern form.
    */
   public Rule.Pattern[] patternList;

   public ManagedObjectReference[] itemList;

   public URI imageProfile;

   /**
    * Boxed Boolean, so leaving it unset (null) differs from false.
    */
   public Boolean skipImageProfileSignatureCheck;

}
