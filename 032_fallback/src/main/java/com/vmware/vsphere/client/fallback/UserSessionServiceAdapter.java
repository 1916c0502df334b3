/*
 * Wraps another UserSessionServiceInternal and forwards every call to it unchanged, except
 * getUserSession. Until CmFilterVcSource.getVcs has run at least once, getUserSession reports no
 * session and removes the LOGGED_IN entry from the current HTTP session. After that it delegates
 * as well. The gate is a single static flag, not a per-user state, so one user's VC fetch opens it
 * for every session.
 */
package com.vmware.vsphere.client.fallback;

import com.vmware.vim.binding.vim.HostServiceTicket;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.usersession.CloneSessionInfo;
import com.vmware.vsphere.client.usersession.SessionStartResult;
import com.vmware.vsphere.client.usersession.UserSessionInfo;
import com.vmware.vsphere.client.usersession.UserSessionSSODomainInfo;
import com.vmware.vsphere.client.usersession.UserSessionServerInfo;
import com.vmware.vsphere.client.usersession.UserSessionServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;

/**
 * An adapter for UserSessionServiceInternal that delegates to another
 * instance of the service, except that no user session is returned until
 * the VCs have been fetched from CM.
 */
public class UserSessionServiceAdapter implements UserSessionServiceInternal {
   private static final Log _logger = LogFactory.getLog(UserSessionServiceAdapter.class);

   /**
    * Name of the attribute in the http session which indicates whether the
    * client is logged in.
    */
   private static final String ATTR_NAME_LOGGED_IN = "LOGGED_IN";

   private final UserSessionServiceInternal _delegatingService;

   /**
    * Only delegatingService is validated. A null delegate fails here instead of on the first
    * forwarded call.
    */
   public UserSessionServiceAdapter(BundleContext context, UserSessionServiceInternal delegatingService) {
      if(delegatingService == null) {
         throw new IllegalArgumentException("Invalid argument: Delegating service was null.");
      }

      _delegatingService = delegatingService;
   }

   @Override
   public UserSession getUserSession() {
      // Because the flag is static and never reset, the gate stays open once any login has
      // triggered getVcs.
      if (!CmFilterVcSource.isCmFilterVcSourceExecuted()) {
         // No user session unless the vc source was fetched from CM.
         SessionUtil.removeData(ATTR_NAME_LOGGED_IN, SessionUtil.getHttpSession());
         return null;
      }

      return _delegatingService.getUserSession();
   }

   @Override
   public SessionStartResult initSession() {
      // Not gated, so a session can be initialised before the VCs have been fetched from CM.
      return _delegatingService.initSession();
   }

   @Override
   public CloneSessionInfo acquireCloneTicket(String serviceUrl) throws Exception {
      return _delegatingService.acquireCloneTicket(serviceUrl);
   }

   @Override
   public HostServiceTicket acquireNfcSessionTicket(ManagedObjectReference reference) throws Exception {
      return _delegatingService.acquireNfcSessionTicket(reference);
   }

   @Override
   public void ping() {
      _delegatingService.ping();
   }

   @Override
   public void sessionPing() {
      _delegatingService.sessionPing();
   }

   @Override
   public UserSessionInfo getUserSessionInfo() {
      return _delegatingService.getUserSessionInfo();
   }

   @Override
   public UserSessionServerInfo getUserSessionServerInfo() {
      return _delegatingService.getUserSessionServerInfo();
   }

   @Override
   public UserSessionSSODomainInfo getUserSessionSSODomainInfo() {
      return _delegatingService.getUserSessionSSODomainInfo();
   }
}
