/*
 * Supplies SSO admin service clients per server and caches them in the HTTP session under one key,
 * mapped by the server id taken from the reference. getAdminService first tries an unlocked cache
 * lookup. On a miss, getAdminServiceSynchronized repeats the lookup under the instance lock and
 * creates the session map if absent. It then finds the server's identity-admin registration in the
 * lookup service, matches that endpoint's host against the SSO configuration, and builds a service
 * with the current user's SSO token. When the session ends, the map is taken out of the session
 * and each cached service is logged out; a failed logout is logged and the remaining services are
 * still processed.
 */
package com.vmware.vsphere.client.cm.impl;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.SsoServiceEndpoint;
import com.vmware.vcenter.apigw.api.sso.SsoServiceEndpointType;
import com.vmware.vcenter.apigw.api.sso.SsoServiceLocator;
import com.vmware.vcenter.apigw.api.sso.SsoServicesFederation;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.data.query.type;
import com.vmware.vise.security.session.UserSessionListener;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.lookup.UserSpecificLsFactory;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServiceProvider;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vsphere.client.cm.util.CmReferenceUtil;
import com.vmware.vsphere.client.cm.util.CmUtil;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Provides SSO admin services per server, cached in the user session.
public class CmSsoServiceProviderImpl implements SsoServiceProvider, UserSessionListener {

   private static final Log _logger = LogFactory.getLog(CmSsoServiceProviderImpl.class);

   /**
    * Session attribute key shared by lookup, creation and removal of the per-session map.
    */
   private static final String LS_SSO_SERVICE_CACHE_KEY = "lsSsoServiceCache";

   private final UserSpecificLsFactory _lsFactory;
   private final SsoServiceLocator _ssoServiceLocator;

   public CmSsoServiceProviderImpl(
         UserSpecificLsFactory lsFactory,
         SsoServiceLocator ssoServiceLocator) {
      _lsFactory = Validate.notNull(lsFactory);
      _ssoServiceLocator = Validate.notNull(ssoServiceLocator);
   }

   /**
    * Nothing is prepared at session start; the map is created lazily on the first miss.
    */
   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception {
   }

   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {

      // The map is taken out of the session before logout.
      Map<String /* hostname */, SsoAdminService> cache =
            (Map<String, SsoAdminService>) SessionUtil.removeData(
                     LS_SSO_SERVICE_CACHE_KEY, event.getSession());
      if (cache == null || cache.isEmpty()) {
         return;
      }
      // Uses the same lock as getAdminServiceSynchronized, so logging out does not interleave with
      // creating a service through this instance.
      synchronized (this) {
         for (Map.Entry<String, SsoAdminService> entry : cache.entrySet()) {
            SsoAdminService service = entry.getValue();
            try {
               service.logout();
            } catch (Exception e) {
               _logger.error("Failed to log out of service " + service, e);
            }
         }
      }

      cache.clear();
   }

   @Override
   public @type("cm:Server") SsoAdminService getAdminService(
         URI serverReference,
         SsoDomain ssoDomain)
         throws Exception {
      // A null id skips the cache. The synchronized path then finds no registration for a null
      // hostname and throws the not-found fault.
      String id = CmReferenceUtil.getServerId(serverReference);
      Map<String /* hostname */, SsoAdminService> cache =
            (Map<String, SsoAdminService>) SessionUtil.getData(LS_SSO_SERVICE_CACHE_KEY);
      if (cache != null && id != null) {
         SsoAdminService svc = cache.get(id);
         if (svc != null) {
            return svc;
         }
      }

      return getAdminServiceSynchronized(serverReference);
   }

   /**
    * The cache check is repeated under the lock, so two requests that missed concurrently do not
    * both build a service for the same id.
    */
   private synchronized SsoAdminService getAdminServiceSynchronized(
         URI serverReference)
         throws Exception {
      String id = CmReferenceUtil.getServerId(serverReference);
      Map<String /* hostname */, SsoAdminService> cache =
            (Map<String, SsoAdminService>) SessionUtil.getData(LS_SSO_SERVICE_CACHE_KEY);
      if (cache != null && id != null) {
         SsoAdminService svc = cache.get(id);
         if (svc != null) {
            return svc;
         }
      }

      // If another request stored a map first, that map is used so its entries are not lost. A
      // concurrent map is used because getAdminService reads it without the lock.
      if (cache == null) {
         cache = new ConcurrentHashMap<>();
         Map<String, SsoAdminService> existingCache =
               (Map<String, SsoAdminService>) SessionUtil.setDataIfAbsent(LS_SSO_SERVICE_CACHE_KEY, cache);
         if (existingCache != null) {
            cache = existingCache;
         }
      }

      ServiceRegistration.Info ssoServiceInfo = findSsoServiceInfo(serverReference);
      if (ssoServiceInfo == null) {
         // Raised when no local-domain registration has a hostname equal, ignoring case, to the
         // server id.
         throw CmUtil.getFault("error.ssoServiceInfoNotFound", serverReference.toString());
      }
      SsoServiceEndpoint ssoAdminSvcEndpoint = findSsoServiceEndpoint(ssoServiceInfo);
      SsoAdminService ssoAdminService = SsoUtil.getAdminService(ssoAdminSvcEndpoint,
            AuthSessionUtil.getSsoTokenEx(ssoAdminSvcEndpoint.getSsoDomain()),
            SsoUtil.getLegacyHttpConfigPool(),
            false);

      // Only reached when every step above succeeded, so a failed lookup or login never leaves an
      // entry.
      cache.put(id, ssoAdminService);

      return ssoAdminService;
   }

   private ServiceRegistration.Info findSsoServiceInfo(
         URI serverReference) {
      ServiceRegistration.Filter filterCriteria = new ServiceRegistration.Filter();

      ServiceRegistration.EndpointType endpointType = new ServiceRegistration.EndpointType();
      endpointType.setType("com.vmware.cis.cs.identity.admin"); //$NON-NLS-1$
      filterCriteria.setEndpointType(endpointType);
      // Only services registered in the local SSO domain are searched.
      filterCriteria.setSearchAllSsoDomains(false); // Return services only from local domain

      ServiceRegistration.Info[] allSsoServices =
            _lsFactory.getLookupService().getServiceRegistrationInfos(filterCriteria);

      String hostname = CmReferenceUtil.getServerId(serverReference);
      if (hostname == null) {
         return null;
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Searching for hostname '" +
               hostname + "' among " + Arrays.toString(allSsoServices));
      }
      // A null array from the lookup service simply yields no match.
      for (ServiceRegistration.Info si : ArrayUtils.nullToEmpty(allSsoServices,
            ServiceRegistration.Info[].class)) {
         String tempHostname = CmUtil.getServerHostname(si);

         if (hostname.equalsIgnoreCase(tempHostname)) {
            return si;
         }
      }

      return null;
   }

   private SsoServiceEndpoint findSsoServiceEndpoint(ServiceRegistration.Info serviceInfo) throws Exception {
      // Find the admin endpoint and the SSO configuration endpoint whose original hostname matches it
      ServiceRegistration.Endpoint[] endpoints = serviceInfo.getServiceEndpoints();
      // The first identity-admin endpoint decides the outcome. If its host matches no federation,
      // the exception is thrown without trying later endpoints. The federations of all SSO domains
      // are searched, and the first match wins.
      for (ServiceRegistration.Endpoint ep : endpoints) {
         if (ep.getEndpointType().getType().equals("com.vmware.cis.cs.identity.admin")) {
            String adminSvcHostName = ep.getUrl().getHost();
            for (Map.Entry<SsoDomain, ? extends SsoServicesFederation> mapEntry :
               _ssoServiceLocator.getSsoConfiguration().entrySet()) {
               SsoServicesFederation ssoFed = mapEntry.getValue();
               Optional<? extends SsoServiceEndpoint> foundEndpoint =
                     ssoFed.findEndpointByTypeAndOriginalHostName(
                           SsoServiceEndpointType.ADMIN_SVC, adminSvcHostName);
               if (foundEndpoint.isPresent()) {
                  return foundEndpoint.get();
               }
            }
            throw new Exception(String.format(
                  "SsoAdminService endpoint '%s' does not match any of the servers in the " +
                        "SSO configuration",
                  ep.getUrl()));
         }
      }
      // Reached when no endpoint has the identity-admin type, including when the endpoint array is
      // empty.
      throw new Exception(String.format("Service '%s' is missing any endpoints",
            serviceInfo.serviceNameDefault));

   }

}
