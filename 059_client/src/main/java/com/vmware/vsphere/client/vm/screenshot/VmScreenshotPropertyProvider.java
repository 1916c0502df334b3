/*
 * Fetches a screen image of a virtual machine or snapshot over HTTPS from the server that owns it.
 * getVmScreenshot builds an SSL HTTP client from the keystore and SSL configuration. It then finds
 * the session service by the object's server GUID, builds a /screen URL routed through the sidecar
 * URL service, and sends the session cookie as a header. A missing client or session yields null
 * rather than an exception. The two package-visible factory methods can be overridden in tests.
 */
package com.vmware.vsphere.client.vm.screenshot;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.annotations.VisibleForTesting;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the screenshot of the property.
 * Works only for VirtualMachine and VirtualMachineSnapshot.
 */
public class VmScreenshotPropertyProvider
      implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(VmScreenshotPropertyProvider.class);

   private final KeystoreService _keystoreService;
   private final SSLConfigurationProvider _sslConfigurationProvider;
   private final SidecarUrlService _sidecarUrlService;
   /**
    * Used for both the connect and the read timeout of every client that getHttpClient builds.
    */
   private final int                              socketTimeoutMillis;

   public VmScreenshotPropertyProvider(
           KeystoreService keystoreService,
           SSLConfigurationProvider sslConfigurationProvider,
           SidecarUrlService sidecarUrlService,
           long dataRetrievalTimeoutInMillis) {
      _keystoreService = keystoreService;
      _sslConfigurationProvider = sslConfigurationProvider;
      _sidecarUrlService = sidecarUrlService;
      // The single retrieval timeout is stored once and reused for both socket timeouts.
      this.socketTimeoutMillis = (int) dataRetrievalTimeoutInMillis;
   }

   /**
    * Returns an image of the current screen of the virtual machine
    * @param moRef Virtual machine to query
    * @param size Desired size of the image
    * @return byte array containing the image
    */
   @type("VirtualMachine,VirtualMachineSnapshot")
   public byte[] getVmScreenshot(ManagedObjectReference moRef, VmScreenshotSize size) {
      // A new client is built on each call. Null here means SSL setup failed, which getHttpClient
      // has already logged at debug level, so the caller gets null.
      HttpClient httpClient = getHttpClient();
      if (httpClient == null) {
         return null;
      }

      // The session is looked up by the server GUID carried in the reference, so the request goes
      // to the server that owns the object.
      VcService vcService = getVcService(moRef.getServerGuid());
      if (vcService == null) {
         _logger.error("Cannot get VM screenshot, no session for server " + moRef.getServerGuid());
         return null;
      }
      String requestUrl = getRequestUrl(vcService, moRef, size);
      Map<String, String> requestHeaders = getRequestHeaders(vcService);

      // No request body is passed (null); authentication comes only from the cookie header.
      final byte[] result = httpClient.executeMethodResponseAsBytes(requestUrl, null, requestHeaders);
      // An empty or null response is only logged and is still returned as is, so callers see
      // either null or a zero-length array.
      if (result == null || result.length == 0) {
         _logger.error("Cannot get VM screenshot, result is empty");
      }

      return result;
   }

   @VisibleForTesting
   VcService getVcService(String serverGuid) {
      return VimSessionUtil.getService(serverGuid);
   }

   @VisibleForTesting
   HttpClient getHttpClient() {
      // Stays null when the builder throws SSLException, the only exception caught here.
      HttpClient httpClient = null;
      try {
         httpClient = new SSLBuilder()
                 .sslConfigurationProvider(_sslConfigurationProvider)
                 .addTrustStore(_keystoreService.getKeyStore())
                 .socketConnectionTimeout(socketTimeoutMillis)
                 .socketReadTimeout(socketTimeoutMillis)
                 .buildHttpClient();
      } catch (SSLException e) {
         _logger.debug("Failed to create HTTP client.", e);
      }
      return httpClient;
   }

   /**
    * For example, with value vm-42 and a 300x200 size, the path becomes <service
    * url>/screen?id=vm-42&h=200&w=300. That URI is then turned into a sidecar URL with VECS as the
    * certificate authority.
    */
   private String getRequestUrl(VcService vcService, ManagedObjectReference moRef, VmScreenshotSize size) {
      String vcServiceUrl = VcServiceUtil.getServiceUrl(vcService);

      StringBuilder urlBuilder = new StringBuilder(vcServiceUrl);
      urlBuilder.append("/screen?id=" + moRef.getValue());
      // Both dimensions must be positive. A null size, or a zero or negative height or width, adds
      // no h/w parameters at all.
      if (size != null && size.height > 0 && size.width > 0) {
         urlBuilder.append("&h=" + size.height + "&w=" + size.width);
      }

      String urlString = urlBuilder.toString();
      return _sidecarUrlService
              .createSidecarUrl(URI.create(urlString), SidecarUrlService.CertificateAuthority.VECS)
              .toString();
   }

   /**
    * Reuses the existing server session by sending its cookie, so no separate login is made for
    * the screenshot request.
    */
   private Map<String, String> getRequestHeaders(VcService vcService) {
      Map<String, String> headers = new HashMap<>();
      String sessionCookie = vcService.getConnectionInfo().getSessionCookie();
      String header = "vmware_soap_session=" + sessionCookie;
      headers.put("Cookie", header);

      return headers;
   }
}
