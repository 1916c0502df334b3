package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * A host to reconnect with the certificate thumbprint the user verified.
 */
@data
public class HostVerificationData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference host;

   public String sslThumbprint;
}
