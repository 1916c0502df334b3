package com.vmware.vsphere.client.sso.admin;

import com.vmware.vise.core.model.service;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

@service
public interface SystemManagementService {
   /**
    * Lookup failures are reported as SsoServiceException.
    */
   public String getDomainName() throws SsoServiceException;
}
