/*
 * Gives subclasses an SSO admin service for the current HTTP session and a way to map backend
 * exceptions through the injected transformer. Unless a preset service was supplied,
 * getAdminService builds the service once per session. It uses the SSO server info, fetched lazily
 * and cached on the instance, and a SAML token taken either from the logged-in solution user or
 * from the session. The service is then stored in session data under a key that depends on the
 * solution-user flag. releaseResources logs out and removes whatever is stored under both keys.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.exception.BackendExceptionTransformer;

import javax.servlet.http.HttpSession;

/**
 * Base class for SSO core admin APIs.
 */
public class AdminServiceBase {

   private static final String SSO_ADMIN_SERVICE_KEY = "ssoAdminService";
   private static final String SSO_SOLUTION_USER_ADMIN_SERVICE_KEY = "ssoSolutionUserAdminService";

   private SsoService _ssoService;
   private SsoServerInfo _ssoServerInfo;
   /**
    * Selects both the token source and the session key, so user and solution-user services are
    * kept apart within one session.
    */
   private Boolean _useSolutionUser = false;

   /**
    * Preset admin service, returned instead of a session-bound one
    */
   private SsoAdminService _presetAdminService = null;

   private BackendExceptionTransformer _exceptionTransformer;

   public AdminServiceBase(SsoService ssoService, BackendExceptionTransformer transformer) {
      if (ssoService == null || transformer == null) {
         throw new IllegalArgumentException(
               "Unable to initialize service, due to missing dependencies");
      }
      _ssoService = ssoService;
      _exceptionTransformer = transformer;
   }

   /**
    * Leaves the SSO service and transformer unset; getAdminService then returns this service for
    * any session, even a null one, without touching session data.
    */
   public AdminServiceBase(SsoAdminService adminService) {
      this._presetAdminService = adminService;
   }

   public AdminServiceBase(SsoService ssoService, Boolean useSolutionuser, BackendExceptionTransformer transformer) {
      this(ssoService, transformer);
      this._useSolutionUser = useSolutionuser;
   }

   /**
    * Tries to transform the supplied exception to well known exception type,
    * configured by the underlying implementation
    */
   protected Exception transformBackendException(Exception e) {
      return _exceptionTransformer.transformException(e);
   }

   protected SsoServerInfo getSsoServerInfo() throws SsoServiceException {
      // Fetched once per instance; a failure is wrapped in SsoServiceException and leaves the
      // field null, so the next call tries again.
      if (_ssoServerInfo == null) {
         try {
            this._ssoServerInfo = _ssoService.getServerInfo();
         } catch (Exception e) {
            throw new SsoServiceException(e);
         }
      }
      return this._ssoServerInfo;
   }

   protected SsoAdminService getAdminService(
         HttpSession session) throws SsoServiceException {

      // Preset service takes precedence
      if (_presetAdminService != null) {
         return _presetAdminService;
      }

      if (session == null) {
         throw new IllegalArgumentException("session");
      }

      // session can be used by multiple threads, accessing it directly
      synchronized (session) {
         String key = getSessionKey();

         SsoAdminService adminService = (SsoAdminService) SessionUtil
               .getData(key);

         // Only the first call in a session creates the service; later calls reuse the stored one
         // until releaseResources removes it.
         if (adminService == null) {
            SamlToken adminToken = null;

            if (_useSolutionUser) {
               adminToken = SsoUtil.getSolutionUser().getLoggedInToken();
            } else {
               adminToken = VimSessionUtil.getSsoToken(session);
            }

            // A missing token stops creation before any service is built or stored.
            if (adminToken == null) {
               throw new IllegalArgumentException("token");
            }

            adminService = SsoUtil.getAdminService(getSsoServerInfo(),
                  _ssoService, adminToken);

            SessionUtil.setData(key, adminService, session);
         }

         return adminService;
      }
   }

   protected String getSessionKey() {
      return _useSolutionUser ? SSO_SOLUTION_USER_ADMIN_SERVICE_KEY : SSO_ADMIN_SERVICE_KEY;
   }

   /**
    * Destroys the connections to SSO admin service
    */
   protected static void releaseResources(HttpSession session) throws SsoServiceException {
      if (session == null) {
         throw new IllegalArgumentException("session");
      }

      synchronized (session) {
         // Both keys are cleared whatever flag the caller used, because the method is static and
         // has no instance flag to consult.
         final String[] keys = new String[] { SSO_ADMIN_SERVICE_KEY, SSO_SOLUTION_USER_ADMIN_SERVICE_KEY };
         RuntimeException failure = null;

         for (String key : keys) {
            SsoAdminService adminService = (SsoAdminService) SessionUtil.getData(key);

            if (adminService != null) {
               // The session entry is removed even if logout throws, and any later key is still
               // processed. The first logout error is rethrown afterwards.
               try {
                  adminService.logout();
               } catch (RuntimeException e) {
                  if (failure == null) {
                     failure = e;
                  }
               } finally {
                  SessionUtil.removeData(key, session);
               }
            }
         }

         if (failure != null) {
            throw failure;
         }
      }
   }
}
