/*
 * Keeps one cached API GW session for a service principal, shared by all callers and guarded by a
 * read-write lock. getOrCreateSession returns the cached session while a server ping confirms it.
 * Otherwise it logs in again under the write lock with the principal's SAML token for the local
 * domain. destroySession logs out and clears the cache. loginAndLogout checks that login works by
 * using a throwaway session that never touches the cache.
 */
package com.vmware.vsphere.client.security.vapi.impl;

import com.vmware.vcenter.apigw.api.ApiGatewaySession;
import com.vmware.vcenter.apigw.api.ApiGatewaySessionManager;
import com.vmware.vcenter.apigw.api.sso.ServicePrincipal;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.client.security.vapi.DestroyableApiGwSessionProvider;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServicePrincipalApiGwSessionProvider implements
      DestroyableApiGwSessionProvider {
   private static final Log _logger = LogFactory
         .getLog(ServicePrincipalApiGwSessionProvider.class);

   private final ServicePrincipal _servicePrincipal;
   private final String _servicePrincipalClassName;
   private final ApiGatewaySessionManager _sessionManager;
   /**
    * Null before the first login and after destroySession; it is only assigned while the write
    * lock is held.
    */
   private ApiGatewaySession _session;
   private final ReadWriteLock _lock;

   public ServicePrincipalApiGwSessionProvider(
      final ServicePrincipal servicePrincipal,
      final ApiGatewaySessionManager sessionManager) {
      Validate.notNull(servicePrincipal, "SolutionUser is NULL.");
      Validate.notNull(sessionManager, "SessionManager user is NULL.");
      _servicePrincipal = servicePrincipal;
      // Used only to name the principal in log messages.
      _servicePrincipalClassName = _servicePrincipal.getClass().getSimpleName();
      _sessionManager = sessionManager;
      _lock = new ReentrantReadWriteLock();

   }

   @Override
   @Nonnull
   public ApiGatewaySession getOrCreateSession() {
      _logger.debug("Getting session for solution user.");

      // The read lock lets concurrent callers reuse a live session, but each check still costs one
      // ping to the server.
      _lock.readLock().lock();
      try {
         if (isSessionActive()) {
            _logger
                  .debug("Session for solution user found, returning from cache.");
            return _session;
         }
      } finally {
         _lock.readLock().unlock();
      }
      // A read lock cannot be upgraded, so it is released before the write lock is taken. Another
      // thread may log in during that gap, which is why the session is checked again.
      _lock.writeLock().lock();

      try {
         // We need to check again because the _session can be already initialised
         if (!isSessionActive()) {
            // The null and expired cases differ only in what is logged; both end in a new login.
            if (_session == null) {
               _logger.info(String.format("No session for solution user: '%s'.",
                     _servicePrincipalClassName));
            } else {
               _logger.info(String.format("Session '%s' for solution user: '%s' "
                     + "is expired, will create new one.", _session.getName(),
                     _servicePrincipalClassName));
            }

            final SamlToken token = _servicePrincipal.getTokenForLocalDomain()
                  .getToken();

            // If getting the token or logging in throws, the old value of _session is kept. The
            // exception propagates after the write lock is released.
            _session = _sessionManager.login(token);
            _logger.info(String.format("Successfully created session '%s' for "
                  + "solution user: '%s'", _session.getName(),
                  _servicePrincipalClassName));
         }

         return _session;

      } finally {
         _lock.writeLock().unlock();
      }
   }

   public boolean loginAndLogout() {
      _logger.debug(String.format("Login and logout for solution user '%s' requested.", _servicePrincipalClassName));

      // The token is fetched outside the try, so a failure here propagates instead of returning
      // false.
      final SamlToken token = _servicePrincipal.getTokenForLocalDomain().getToken();
      ApiGatewaySession session = null;
      try {
         session = _sessionManager.login(token);
         _logger.debug("Logged in solution user.");
         _sessionManager.logout(session.getId());
         _logger.debug("Logged out solution user.");
         return true;
      } catch (Exception ex) {
         _logger.error("Error during login for solution user: ", ex);
         return false;
      }
   }

   @Override
   public void destroySession() {
      _logger.info(String.format("Destroying session for solution user: '%s'",
            _servicePrincipalClassName));

      _lock.writeLock().lock();

      try {
         // A session that has already expired on the server is not logged out and stays cached;
         // the next getOrCreateSession replaces it.
         if (isSessionActive()) {
            _sessionManager.logout(_session.getId());
            _logger.debug(String.format(
                  "Session '%s' for solution user destroyed.", _session.getName()));

            _session = null;
         }
      } finally {
         _lock.writeLock().unlock();
      }
   }

   @Override
   public boolean isSessionActive() {
      // The null check short-circuits, so no ping is sent before the first login or after
      // destroySession.
      return _session != null && _sessionManager.ping(_session.getId());
   }
}
