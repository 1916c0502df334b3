/*
 * Declares the service contract for the SSO server's domain name and Active Directory membership:
 * reading the join state, and joining or leaving a domain using account credentials.
 */
package com.vmware.vsphere.client.sso.admin;

import com.vmware.vim.binding.sso.admin.ActiveDirectoryJoinInfo;
import com.vmware.vise.core.model.service;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

@service
public interface SystemManagementService {
   public String getDomainName() throws SsoServiceException;

   /**
    * @return the state of the SSO server's join to an Active Directory domain
    */
   public ActiveDirectoryJoinInfo getActiveDirectoryInfo() throws Exception;

   public void joinActiveDirectory(String domain, String organizationalUnit, String userName,
         String password) throws Exception;

   public void leaveActiveDirectory(String userName, String password) throws Exception;
}
