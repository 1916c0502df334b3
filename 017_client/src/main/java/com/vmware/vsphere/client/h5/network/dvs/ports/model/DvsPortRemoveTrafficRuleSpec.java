package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Used when removing a traffic rule from a dvPort.
 * Contains the key of the dvPort the rule belongs to and the
 * key of the rule which is about to be removed.
 */
@Dto
public class DvsPortRemoveTrafficRuleSpec {
   public String portKey;

   /**
    * Key of the rule to remove from the port's rule set.
    */
   public String ruleKey;
}
