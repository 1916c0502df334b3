/*
 * Internal session service contract that adds session start, clone and NFC ticket acquisition,
 * health pings and narrower session views to UserSessionService.
 */
package com.vmware.vsphere.client.usersession;

import com.vmware.vim.binding.vim.HostServiceTicket;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.usersession.UserSessionService;

public interface UserSessionServiceInternal extends UserSessionService {

   SessionStartResult initSession();

   /**
    * Both ticket methods declare Exception, so callers must handle any failure raised by the
    * target server.
    */
   CloneSessionInfo acquireCloneTicket(String serverGuid) throws Exception;

   HostServiceTicket acquireNfcSessionTicket(ManagedObjectReference datastoreRef) throws Exception;

   /**
    * Perform basic health check of the backend server and all registered ping services
    */
   void ping();

   void sessionPing();

   UserSessionInfo getUserSessionInfo();

   UserSessionServerInfo getUserSessionServerInfo();

   UserSessionSSODomainInfo getUserSessionSSODomainInfo();
}
