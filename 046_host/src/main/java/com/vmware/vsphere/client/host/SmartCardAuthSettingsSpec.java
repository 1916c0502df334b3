/*
 * Request data object for smart card authentication settings: a nullable enable flag, certificates
 * to add as strings, and certificates to remove as X509Spec objects.
 */
package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vise.vim.security.certificates.X509Spec;

@data
public class SmartCardAuthSettingsSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public Boolean enable;

   public String[] addCertificates;

   public X509Spec[] removeCertificates;
}
