/*
 * Selects the certificate operation that HostCertificateOpManager runs. If certOpType is left
 * null, no operation matches and the result there is null.
 */
package com.vmware.vsphere.client.host.certificates;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class HostCertificateOpSpec extends DataObjectImpl{
   private static final long serialVersionUID = 1L;

   public CertificateOpType certOpType;

   public enum CertificateOpType {
      refresh,
      refreshCACertificates,
      revoke
   }
}
