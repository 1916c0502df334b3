/*
 * Carries an array of PCI passthrough config entries, so several devices can be updated in one
 * request.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.PciPassthruConfig;
import com.vmware.vise.core.model.data;

/**
 * PCI passthru spec
 */
@data
public class PciPassthruUpdateSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public PciPassthruConfig[] configs;
}
