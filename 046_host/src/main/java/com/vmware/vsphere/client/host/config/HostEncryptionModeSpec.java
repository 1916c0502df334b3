/*
 * Data object carrying the encryption mode to set on a host, held as a plain string.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Encryption mode spec
 */
@data
public class HostEncryptionModeSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String encryptionMode;
}
