/*
 * Carries the host advanced settings to change as one changeset array of OptionValue entries.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vise.core.model.data;

/**
 * Advanced settings spec
 */
@data
public class HostAdvancedSettingsSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public OptionValue[] hostSettingsChangeset;
}
