/*
 * Service contract for moving identity provider configuration into and out of SSO. Import takes a
 * spec, and export takes a spec and returns one of the same type; both fail with
 * SsoServiceException.
 */
package com.vmware.vsphere.client.sso.admin;

import com.vmware.vise.core.model.service;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.model.ExportIdentityProviderSpec;
import com.vmware.vsphere.client.sso.admin.model.ImportIdentityProviderSpec;

@service
public interface IdentityProviderService {
	public void importIdentityProviderConfiguration(ImportIdentityProviderSpec specs) throws SsoServiceException;
	public ExportIdentityProviderSpec exportIdentityProviderConfiguration(ExportIdentityProviderSpec providerSpecs)
			throws SsoServiceException;

}
