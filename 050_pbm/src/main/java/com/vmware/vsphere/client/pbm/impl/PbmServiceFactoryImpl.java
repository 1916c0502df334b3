/*
 * Builds PbmService instances for a given VcService: it resolves the PBM endpoint URI through the
 * injected location lookup, creates a VMOMI client whose HTTPS connection checks the server
 * certificate against the VcService thumbprint, and wraps that client together with a request
 * context holding the VC session cookie. The three setters inject collaborators and must all be
 * called before getService, because createVlsiClient uses the lookup, the version class and the
 * executor directly. Each getService call creates a new client, which the returned PbmServiceImpl
 * shuts down on logout.
 */
package com.vmware.vsphere.client.pbm.impl;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.impl.SslThumbprintVerifier;
import com.vmware.vsphere.client.pbm.LocationLookupException;
import com.vmware.vsphere.client.pbm.PbmService;
import com.vmware.vsphere.client.pbm.PbmServiceFactory;
import com.vmware.vsphere.client.pbm.PbmServiceLocationLookup;

import java.net.URI;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Implementation for the @see {@link PbmServiceFactory}.
 */
public class PbmServiceFactoryImpl implements PbmServiceFactory {

   private Class<?> _versionClass;
   private PbmServiceLocationLookup _locationLookup;
   /**
    * Key under which the VC session cookie is stored in the request context that PbmServiceImpl
    * attaches to every stub it creates.
    */
   private static final String VC_SESSION_COOKIE = "vcSessionCookie";
   private ThreadPoolExecutor _threadPoolExecutor;

   public void setVersionClass(Class<?> versionClass) {
      _versionClass = versionClass;
   }

   public void setLocationLookup(PbmServiceLocationLookup locationLookup) {
      _locationLookup = locationLookup;
   }

   public void setThreadPoolExecutor(ThreadPoolExecutor threadPoolExecutor) {
      _threadPoolExecutor = threadPoolExecutor;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vsphere.client.pbm.PbmServiceFactory#getService(com.vmware
    * .vise.vim.commons.vcservice.VcService)
    */
   @Override
   public PbmService getService(VcService vcService)
         throws LocationLookupException {
      Client vmomiClient = createVlsiClient(vcService);
      RequestContext sessionRequestContext = new RequestContextImpl();
      // The cookie string is read once here, so the returned service keeps this value even if the
      // VcService session changes later.
      sessionRequestContext.put(VC_SESSION_COOKIE, vcService.getConnectionInfo().getSessionCookie());
      PbmService pbmService = new PbmServiceImpl(vmomiClient, sessionRequestContext);
      return pbmService;
   }

   private Client createVlsiClient(VcService vcService)
         throws LocationLookupException {
      // Define the Pbm service endpoint
      URI serviceUri = _locationLookup.getPbmServiceLocation(vcService);

      // Setup the HTTP configuration with thumbprint verification
      HttpConfiguration httpConfiguration = new HttpConfigurationImpl();
      SslThumbprintVerifier thumbprintVerifier = new SslThumbprintVerifier();
      // The verifier is given the VcService thumbprint, and the PBM endpoint's server certificate
      // is checked against it during the HTTPS handshake.
      thumbprintVerifier.setThumbprint(vcService.getThumbprint());

      // Customize the thumbprint verifier
      httpConfiguration.setThumbprintVerifier(thumbprintVerifier);

      // creates and Http configuration
      HttpClientConfiguration httpClientConfiguration = HttpClientConfiguration.Factory.newInstance();
      // All clients created by this factory share the one injected executor for their HTTP work.
      httpClientConfiguration.setExecutor(_threadPoolExecutor);
      httpClientConfiguration.setHttpConfiguration(httpConfiguration);

      // Create the VMOMI client
      com.vmware.vim.vmomi.client.Client vmomiClient = com.vmware.vim.vmomi.client.Client.Factory
            .createClient(serviceUri, _versionClass, httpClientConfiguration);
      return vmomiClient;
   }
}
