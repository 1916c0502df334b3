/*
 * Pairs a ruleset key with a Ruleset.RulesetSpec holding the settings for that ruleset.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.Ruleset;
import com.vmware.vise.core.model.data;

/**
 * Ruleset spec
 */
@data
public class RulesetSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String rulesetKey;
   public Ruleset.RulesetSpec rulesetSpec;
}
