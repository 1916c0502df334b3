package com.vmware.vsphere.client.autodeploy.rule;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Data structure for rule pattern matching information.
 *
 * This is used in AutoDeploy rules for UI to display information for attributes of a host
 * that AutoDeploy would use to match host to a rule.
 */
@data
public class RulePatternInfo extends DataObjectImpl {

   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 1L;

   /*
    * a user-friendly name for the attribute property
    */
   public String label;

   /*
    * An attribute property of the host for matching
    */
   public String attribute;

   /*
    * The type of the attribute
    */
   public String type;

   /*
    * An ExactPattern or RegexPattern comprised of String literals, or null
    * indicating that the property must not be set
    */
   public String pattern;
}
