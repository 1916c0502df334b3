package com.vmware.vsphere.client.logbundle;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vsphere.client.logbundle.exception.ReadIOException;
import com.vmware.vsphere.client.logbundle.exception.WriteIOException;
import com.vmware.vsphere.client.logbundle.helper.DownloadingLogsTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The content of one entry of the log ZIP file: the log bundle read from its URL over HTTPS,
 * through the sidecar when outbound calls go through it. The server's certificate is checked by
 * the thumbprint of the spec when it names one, else against the trust store (the JVM's trusted
 * certificates when there is none). The request carries a ticket for the URL from the server the
 * spec names (in the current user's session), and the password that encrypts the bundle when one
 * was given.
 */
public class UrlZipEntry {

   /** The request header that carries the password which encrypts the bundle. */
   public static final String ENCRYPT_PASSWORD_HEADER = "X-Encrypt-Password";
   private static final String TICKET_COOKIE = "vmware_cgi_ticket=";
   private static final int BUFFER_SIZE = 64 * 1024;

   private final LogBundleDownloadSpec _spec;
   private final KeyStore _trustStore;
   private final SSLConfigurationProvider _sslConfigurationProvider;
   private final SidecarUrlService _sidecarUrlService;

   private UrlZipEntry(LogBundleDownloadSpec spec, KeyStore trustStore,
         SSLConfigurationProvider sslConfigurationProvider, SidecarUrlService sidecarUrlService) {
      _spec = spec;
      _trustStore = trustStore;
      _sslConfigurationProvider = sslConfigurationProvider;
      _sidecarUrlService = sidecarUrlService;
   }

   /**
    * @param trustStore the certificates to trust; null for the JVM's trusted certificates
    */
   public static UrlZipEntry getInstance(LogBundleDownloadSpec spec, KeyStore trustStore,
         SSLConfigurationProvider sslConfigurationProvider, SidecarUrlService sidecarUrlService) {
      return new UrlZipEntry(spec, trustStore, sslConfigurationProvider, sidecarUrlService);
   }

   /**
    * Copies the bundle to the stream and adds its share of the download to the task's progress
    * as the bytes arrive (all of it at the end when the size is unknown).
    *
    * @param clientId the client whose download it is (the ticket comes from the current session)
    * @param percentOfTotalTask the share of this bundle in the whole download, in percent
    * @throws ReadIOException when the bundle cannot be read
    * @throws WriteIOException when the stream cannot be written
    */
   public void write(OutputStream out, String clientId, DownloadingLogsTask task,
         int percentOfTotalTask) throws IOException {
      HttpClient httpClient;
      InputStream in;
      try {
         httpClient = newHttpClient();
         in = httpClient.executeMethodResponseAsStream(getUrl(), null, getHeaders());
      } catch (IOException e) {
         throw new ReadIOException("Cannot read " + _spec.bundleUrl, e);
      } catch (UncheckedIOException e) {
         throw new ReadIOException("Cannot read " + _spec.bundleUrl, e.getCause());
      } catch (RuntimeException e) {
         // no ticket for the URL: the server is not in the session, or refused it
         throw new ReadIOException("Cannot read " + _spec.bundleUrl, e);
      }
      long length = httpClient.getContentLength();
      long total = 0;
      int reported = 0;
      byte[] buffer = new byte[BUFFER_SIZE];
      try {
         while (true) {
            int n;
            try {
               n = in.read(buffer);
            } catch (IOException e) {
               throw new ReadIOException("Cannot read " + _spec.bundleUrl, e);
            }
            if (n < 0) {
               break;
            }
            try {
               out.write(buffer, 0, n);
            } catch (IOException e) {
               throw new WriteIOException("Cannot write " + _spec.bundleUrl, e);
            }
            total += n;
            if (task != null && length > 0) {
               int done = (int) (percentOfTotalTask * Math.min(total, length) / length);
               if (done > reported) {
                  task.updateProgress(done - reported);
                  reported = done;
               }
            }
         }
      } finally {
         in.close();
      }
      if (task != null && percentOfTotalTask > reported) {
         task.updateProgress(percentOfTotalTask - reported);
      }
   }

   private HttpClient newHttpClient() throws IOException {
      SSLBuilder builder = new SSLBuilder().sslConfigurationProvider(_sslConfigurationProvider);
      if (StringUtils.isNotEmpty(_spec.thumbprint)) {
         builder.thumbprint(_spec.thumbprint);
         if (_spec instanceof ScaPublishedLogBundleDownloadSpec && StringUtils.isNotEmpty(
               ((ScaPublishedLogBundleDownloadSpec) _spec).thumbprintDigestAlgorithm)) {
            builder.thumbprintAlgorithm(
                  ((ScaPublishedLogBundleDownloadSpec) _spec).thumbprintDigestAlgorithm);
         }
      } else {
         builder.addTrustStore(_trustStore);
      }
      return builder.buildHttpClient();
   }

   private String getUrl() {
      URI url = URI.create(_spec.bundleUrl);
      return (StringUtils.isNotEmpty(_spec.thumbprint)
            ? _sidecarUrlService.createSidecarUrlValidatedByThumbprint(url, _spec.thumbprint)
            : _sidecarUrlService.createSidecarUrl(url, SidecarUrlService.CertificateAuthority.VECS))
            .toString();
   }

   /**
    * The ticket of the server for the bundle's URL (as the CGI pages of the servers take it), and
    * the password that encrypts the bundle.
    */
   private Map<String, String> getHeaders() {
      Map<String, String> headers = new HashMap<String, String>();
      if (_spec.serviceUuid != null) {
         SessionManager.GenericServiceTicket ticket = VcServiceUtil.acquireGenericServiceTicket(
               null, _spec.bundleUrl, _spec.serviceUuid);
         if (ticket != null) {
            headers.put("Cookie", TICKET_COOKIE + ticket.getId());
         }
      }
      if (StringUtils.isNotEmpty(_spec.encryptPassword)) {
         headers.put(ENCRYPT_PASSWORD_HEADER, _spec.encryptPassword);
      }
      return headers;
   }
}
