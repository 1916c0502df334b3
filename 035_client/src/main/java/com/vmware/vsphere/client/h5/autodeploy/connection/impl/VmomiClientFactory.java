/*
 * Builds a vmomi Client for one vCenter from three inputs: the endpoint from the EndpointLocator,
 * the HTTP settings from HttpClientConfigFactory, and a VMODL version class. The latest unstable
 * class is used when the use.unstable.vmodl property is true. Otherwise the server's VMODL version
 * is mapped through the version map. If that gives nothing, the default class is used for
 * 8.0-or-later servers and the older class for the rest. If creating the client throws, one retry
 * is made with the older class.
 */
package com.vmware.vsphere.client.h5.autodeploy.connection.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.VcServiceHelper;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.autodeploy.connection.EndpointLocator;
import com.vmware.vsphere.client.h5.autodeploy.connection.http.HttpClientConfigFactory;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Enables the creation of the vmomi client class used to communicate with the vcenter server.
 */
public class VmomiClientFactory {

   private static final Log _logger = LogFactory.getLog(VmomiClientFactory.class);

   private EndpointLocator _endpointLocator;
   /**
    * Maps the VMODL version class reported by the server to the class used to build the client.
    */
   private Map<Class<?>, Class<?>> _versionClassMap;
   private Class<?> _defaultVersionClass;
   private Class<?> _olderVcVersionClass;
   private Class<?> _latestUnstableVersionClass;
   private HttpClientConfigFactory _httpClientConfig;
   private final ConfigurationService _configurationService;

   /**
    * Initializes a new instance of the {@link VmomiClientFactory} class.
    */
   public VmomiClientFactory(
         EndpointLocator endpointLocator,
         Map<Class<?>, Class<?>> versionClass,
         Class<?> defaultVersionClass,
         Class<?> olderVcVersionClass,
         Class<?> latestUnstableVersionClass,
         HttpClientConfigFactory httpClientConfig,
         ConfigurationService configurationService){
      _endpointLocator = Preconditions.checkNotNull(endpointLocator);
      _versionClassMap = Preconditions.checkNotNull(versionClass);
      _defaultVersionClass = Preconditions.checkNotNull(defaultVersionClass);
      _olderVcVersionClass = Preconditions.checkNotNull(olderVcVersionClass);
      _latestUnstableVersionClass = Preconditions.checkNotNull(latestUnstableVersionClass);
      _httpClientConfig = Preconditions.checkNotNull(httpClientConfig);
      _configurationService = Preconditions.checkNotNull(configurationService);
   }

   /**
    * Creates a {@link Client} which will be used to communicate with the server.
    *
    * @return The created client.
    */
   public Client createClient(VcService vcService) {
      // Extracts the http endpoint.
      URI endpoint = _endpointLocator.getEndpoint(vcService);

      // Create the http client config.
      HttpClientConfiguration httpConfig = _httpClientConfig.getHttpClientConfig(vcService);

      String configuredUseUnstableVmodl = _configurationService.getProperty("use.unstable.vmodl");
      // toBooleanObject gives null for a missing or unrecognised value, e.g. an unset property or
      // "maybe", and TRUE for strings like "true", "yes" or "on".
      Boolean useUnstable = BooleanUtils.toBooleanObject(configuredUseUnstableVmodl);
      // Null is treated as false, so the unstable path needs an explicit true value.
      boolean useUnstableVersion = useUnstable != null ? useUnstable : false;

      // Determine vmodl version class
      Class<?> vmodlVersion;
      if (useUnstableVersion) {
         vmodlVersion = _latestUnstableVersionClass;

         // The version id is read from the versionId annotation only for logging; it stays UNKNOWN
         // when the annotation is absent.
         String vmodlVersionId = "UNKNOWN";
         versionId vId = vcService.getVmodlVersion().getAnnotation(versionId.class);
         vmodlVersionId = vId != null ? vId.value() : vmodlVersionId;

         _logger.info("Using unstable VMODL to connect to VC with VMODL id: " + vmodlVersionId);
      } else {
         // Null when the server's VMODL version class is not a key in the map, which leads to the
         // fallback below.
         vmodlVersion = _versionClassMap.get(vcService.getVmodlVersion());
      }

      if(vmodlVersion == null){
         VcServiceHelper vcServiceHelper = VcServiceHelper.getInstance();
         if (!vcServiceHelper.is80VcOrLaterByServerGuid(vcService.getServiceGuid(), true)) {
            vmodlVersion = _olderVcVersionClass;
         } else {
            vmodlVersion = _defaultVersionClass;
         }
         _logger.warn(String.format(
            "Could not determine VMODL so falling back to '%s'.", vmodlVersion));
      }

      try {
         _logger.info(String.format(
               "Attempting to use VMODL '%s' for talking to '%s'.",
               vmodlVersion.getName(),
               endpoint.toString()));

         return Client.Factory.createClient(endpoint, vmodlVersion, httpConfig);
      } catch (Exception e) {
         _logger.error(String.format("Falling back to VMODL '%s'.", vmodlVersion.getName()), e);
         // The retry uses the older class even if the first attempt already used it; an exception
         // here is not caught.
         return Client.Factory.createClient(endpoint, _olderVcVersionClass, httpConfig);
      }
   }
}
