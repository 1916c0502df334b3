/*
 * Wraps the SSO system management service for Active Directory tasks: reading the join status and
 * domain name, and joining or leaving a domain. Each call fetches the admin service for the HTTP
 * session returned by SessionUtil through AdminServiceBase. Backend failures are logged and then
 * rethrown after transformBackendException. The one exception is getDomainName, which rethrows the
 * SsoServiceException unchanged.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.admin.ActiveDirectoryJoinInfo;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.SystemManagementService;
import com.vmware.vsphere.client.sso.admin.exception.BackendExceptionTransformer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemManagementServiceImpl extends AdminServiceBase implements
   SystemManagementService {

   private final static Log _logger = LogFactory.getLog(SystemManagementServiceImpl.class);

   public SystemManagementServiceImpl(SsoService ssoAdminService,
                                                 BackendExceptionTransformer transformer) {
      super(ssoAdminService, transformer);
   }

   @Override
   public String getDomainName() throws SsoServiceException {
      try {
         ActiveDirectoryJoinInfo joinInfo = getAdminService(SessionUtil.getHttpSession())
                  .getSystemManagementService().getActiveDirectoryJoinStatus();

         // Not joined to a domain, so there is no domain name.
         if (!joinInfo.getJoinStatus().equals(
                  ActiveDirectoryJoinInfo.JoinStatus.ACTIVE_DIRECTORY_JOIN_STATUS_DOMAIN
                           .toString())) {
            return "";
         }
         return joinInfo.getName();
      } catch (SsoServiceException e) {
         _logger.warn("Error while extracting domain name information : "
                  + e.getMessage(), e);
         throw e;
      }
   }

   @Override
   public ActiveDirectoryJoinInfo getActiveDirectoryInfo() throws Exception {
      try {
         return getAdminService(SessionUtil.getHttpSession())
                  .getSystemManagementService().getActiveDirectoryJoinStatus();
      } catch (Exception e) {
         _logger.error("Unable to get the Active Directory join status", e);
         throw transformBackendException(e);
      }
   }

   @Override
   public void joinActiveDirectory(String domain, String organizationalUnit, String userName,
         String password) throws Exception {
      try {
         // The backend takes the credentials first and the domain and organizational unit last,
         // the reverse of this method's parameter order.
         getAdminService(SessionUtil.getHttpSession()).getSystemManagementService()
                  .joinActiveDirectory(userName, password, domain, organizationalUnit);
      } catch (Exception e) {
         // The log message names the domain but never the user name or the password.
         _logger.error("Unable to join the Active Directory domain " + domain, e);
         throw transformBackendException(e);
      }
   }

   @Override
   public void leaveActiveDirectory(String userName, String password) throws Exception {
      try {
         getAdminService(SessionUtil.getHttpSession()).getSystemManagementService()
                  .leaveActiveDirectory(userName, password);
      } catch (Exception e) {
         _logger.error("Unable to leave the Active Directory domain", e);
         throw transformBackendException(e);
      }
   }
}
