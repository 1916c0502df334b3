package com.vmware.vise.vim.security.certificates;

import java.security.cert.X509Certificate;

/**
 * The flattened view of a certificate, under the platform's name: the
 * administration's {@link com.vmware.vsphere.client.sso.admin.model.X509Spec}.
 */
public class X509Spec extends com.vmware.vsphere.client.sso.admin.model.X509Spec {
   public X509Spec() {
   }

   public X509Spec(X509Certificate certificate) {
      super(certificate);
   }
}
