/*
 * Service contract for SSO configuration: known certificate chains as nested X509Spec lists, the
 * SSO server host, and an authentication policy that can be read and replaced.
 */
package com.vmware.vsphere.client.sso.admin;

import com.vmware.vim.binding.sso.admin.AuthnPolicy;
import com.vmware.vise.core.model.service;
import com.vmware.vise.vim.security.certificates.X509Spec;

import java.util.List;

@service
public interface ConfigurationManagementService {
   List<List<X509Spec>> getKnownCertificateChains() throws Exception;
   String getSsoServerHost();
   AuthnPolicy getAuthnPolicy() throws Exception;
   public void setAuthnPolicy(AuthnPolicy policy) throws Exception;
}
