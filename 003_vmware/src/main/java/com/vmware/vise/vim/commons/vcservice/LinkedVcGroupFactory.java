package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.vim.commons.interceptors.VimAggregationInterceptorProvider;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Connects to the linked group of a login's start-up server.
 */
public class LinkedVcGroupFactory {
   /**
    * @param configService the client's settings
    * @param sslConfigurationProvider gives the thumbprint digest when the spec
    *       names none
    * @param interceptorProvider gives the interceptor of the servers' clients
    * @param executor logs in to the peers in parallel; null to log in one after
    *       the other
    * @param endpointsToIgnore endpoints of servers to leave out; may be null
    * @throws CompatibilityException when the start-up server is not compatible
    * @throws RuntimeException when the start-up server cannot be reached
    */
   public LinkedVcGroup create(LoginSpec spec, VcServiceCompatibilityChecker checker,
         ConfigurationService configService, SSLConfigurationProvider sslConfigurationProvider,
         VimAggregationInterceptorProvider interceptorProvider, ExecutorService executor,
         List<ServiceEndpointEx> endpointsToIgnore) throws CompatibilityException {
      if (spec.thumbprint != null && spec.thumbprintDigestAlgorithm == null
            && sslConfigurationProvider != null) {
         spec.thumbprintDigestAlgorithm =
               sslConfigurationProvider.getCertificateThumbprintDigestAlgorithm();
      }
      return new LinkedVcGroupImpl(spec, checker,
            interceptorProvider != null ? interceptorProvider.getInvocationInterceptor() : null,
            executor, endpointsToIgnore);
   }
}
