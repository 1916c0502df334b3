/*
 * Supplies a configuration definition and approves or rejects values per key.
 */
package com.vmware.vsphere.vcde.scm;

import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;

public interface ScmConfigDefinition {

   ConfigurationDefinition getDefintion();

   public boolean validate(String key, Object value);
}
