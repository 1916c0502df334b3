package com.vmware.vsphere.client.vecs.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Names a certificate store to create or delete.
 */
@data
public class CertificateStoreSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String name;
}
