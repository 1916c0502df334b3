/*
 * Data object wrapping a single certificate as a string in its content field.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class ExternalDomainCertificateSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String content;
}
