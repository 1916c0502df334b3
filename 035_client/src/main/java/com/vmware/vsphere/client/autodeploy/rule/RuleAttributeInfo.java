package com.vmware.vsphere.client.autodeploy.rule;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Data object for attribute information about host that can be used in a rule.
 *
 */
@data
public class RuleAttributeInfo extends DataObjectImpl {

   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 1L;

   /*
    * Gets or sets the user-friendly name for this attribute.
    */
   public String label;

   /*
    * Gets or sets the name of this attribute.
    */
   public String name;

   /*
    * Gets the type of this attribute as a String.
    */
   public String type;
}
