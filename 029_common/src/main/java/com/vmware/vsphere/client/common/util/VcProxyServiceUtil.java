package com.vmware.vsphere.client.common.util;

import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vim.ProxyService.AccessMode;
import com.vmware.vim.binding.vim.ProxyService.EndpointSpec;
import com.vmware.vim.binding.vim.ProxyService.RedirectSpec.RedirectType;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for client proxy registration and unregistration
 */
public class VcProxyServiceUtil {

   /**
    * Context path for the vSphere client.
    */
   private static final String VSPHERE_CLIENT_CONTEXT_PATH = "/vsphere-client";

   private static final Log _logger = LogFactory.getLog(VcProxyServiceUtil.class);

   /**
    * Takes a {@link LinkedVcGroup} and returns the proxy service based on the
    * start-up VC of the group
    *
    * @param group
    *           the {@link LinkedVcGroup}
    * @return the proxy service
    *
    * @throws Exception
    */
   public static ProxyService getProxyService(LinkedVcGroup group) throws Exception {
      // Only the group's start-up VC supplies the proxy service.
      ProxyService proxyService = (ProxyService) group.getManagedObject(group.getStartUpVcService()
            .getServiceInstance().retrieveInternalContent().proxyService);
      return proxyService;
   }

   /**
    * Registers the client proxy endpoint with the VC proxy service
    *
    * @param linkedGroup
    * @param vcGuid
    * @throws Exception
    */
   public static void registerClientProxy(LinkedVcGroup linkedGroup, String vcGuid) throws Exception {
      // Get a handle on the proxy service
      ProxyService proxyService = getProxyService(linkedGroup);

      // Register client proxy with the configured VC
      registerClientProxy(proxyService, vcGuid);
   }

   /**
    * Registers the client proxy endpoint with the given proxy service
    *
    * @param proxyService
    * @param vcGuid
    * @throws Exception
    */
   public static void registerClientProxy(ProxyService proxyService, String vcGuid) throws Exception {
      try {
         // vcGuid must parse as a URL; otherwise MalformedURLException is logged and rethrown
         // below.
         _logger.info("Registering client proxy for " + vcGuid);

         // Extract VC host name and port from the URL
         URL vcUrl = new URL(vcGuid);

         // Before registering the client proxy, unregister it first if it was
         // already registered
         if (isClientProxyRegistered(proxyService.getEndpointList())) {
            // Removing the existing entry first lets the new spec, with its host and port, replace
            // it rather than sit beside it.
            _logger.info("Client proxy already registered for " + vcGuid);
            // Unregister only the client proxy
            unregisterClientProxy(proxyService);
         }

         // init redirectSpec
         ProxyService.RedirectSpec redirectSpec = new ProxyService.RedirectSpec();
         redirectSpec.serverNamespace = VSPHERE_CLIENT_CONTEXT_PATH;
         redirectSpec.accessMode = AccessMode.httpsWithRedirect.toString();
         redirectSpec.hostName = vcUrl.getHost();
         redirectSpec.port = vcUrl.getPort();
         redirectSpec.redirectType = RedirectType.permanent.toString();
         // Register client proxy
         proxyService.addEndpoint(redirectSpec);
      } catch (Exception e) {
         _logger.error("Error when registering client proxy", e);
         throw e;
      }
   }

   /**
    * Unregisters client proxy endpoint
    *
    * @param linkedGroup
    * @throws Exception
    */
   public static void unregisterClientProxy(LinkedVcGroup linkedGroup) throws Exception {
      try {
         // Get a handle on the proxy service
         ProxyService proxyService = getProxyService(linkedGroup);
         // Unregister the proxy endpoint
         unregisterClientProxy(proxyService);
      } catch (Exception e) {
         _logger.warn("Error when un-registering client proxy - " + e.getMessage());
         // Rethrown so callers still see the failure after the warning.
         throw e;
      }
   }

   /**
    * Unregisters client proxy endpoint
    *
    * @param proxyService
    * @throws Exception
    */
   public static void unregisterClientProxy(ProxyService proxyService) throws Exception {
      EndpointSpec endpoint = new EndpointSpec();
      endpoint.serverNamespace = VSPHERE_CLIENT_CONTEXT_PATH;
      // Starts with the mode registration uses; the NotFound fallback covers entries made with
      // httpsOnly.
      endpoint.accessMode = AccessMode.httpsWithRedirect.toString();

      unregisterClientProxy(proxyService, endpoint);
   }

   /**
    * Returns true if client proxy endpoint has already been registered
    *
    * @param endpoints
    */
   private static boolean isClientProxyRegistered(EndpointSpec[] endpoints) {
      // Check if the client proxy service is registered
      for (EndpointSpec endpoint : endpoints) {
         // Matches on namespace alone, so an entry with any access mode counts as registered.
         if (endpoint.serverNamespace.equals(VSPHERE_CLIENT_CONTEXT_PATH)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Removes the client proxy endpoint
    *
    * @param proxyService
    */
   private static void unregisterClientProxy(ProxyService proxyService, EndpointSpec endpoint) throws Exception {
      try {
         _logger.info("unregistering client proxy with spec: " + endpoint.toString());
         // Attempt to remove the client proxy, using the current endpoint
         // parameters
         proxyService.removeEndpoint(endpoint);
      } catch (NotFound nfe) {
         // If it is thrown with httpsWithRedirect - try with httpsOnly
         if (endpoint.accessMode.equals(AccessMode.httpsWithRedirect.toString())) {
            // A NotFound for httpsWithRedirect is retried once with httpsOnly. The retry spec is
            // no longer httpsWithRedirect, so recursion stops after at most two removeEndpoint
            // calls. The caller's spec is changed in place.
            endpoint.accessMode = AccessMode.httpsOnly.toString();
            unregisterClientProxy(proxyService, endpoint);
            return;
         }
         // Reached when neither access mode matched; NotFound is swallowed here, while any other
         // exception goes to the caller.
         _logger.info("Client proxy not found - " + nfe.getMessage());
      }
      _logger.info("Client proxy was unregistered");
   }

}
