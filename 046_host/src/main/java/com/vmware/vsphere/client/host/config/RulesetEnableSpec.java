/*
 * Carries a ruleset key and a Boolean saying whether that ruleset should be enabled.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Ruleset enabled spec
 */
@data
public class RulesetEnableSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String rulesetKey;
   public Boolean enabled;
}
