/*
 * Answers data-model property queries on sso:DomainManager objects by delegating to two injected
 * services and turning their results into arrays. Certificate properties arrive from the
 * identity-source service as encoded strings. Each string is decoded and wrapped in an X509Spec,
 * in its original order. Identity sources and the Active Directory domain name are returned as
 * fetched. The provider keeps no state beyond the two final service references.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.fault.InvalidCredentials;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.security.certificates.X509Spec;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.SystemManagementService;
import com.vmware.vsphere.client.sso.admin.model.DomainSpec;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainManagerPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory
         .getLog(DomainManagerPropertyProvider.class);
   private final IdentitySourceDomainManagementService _domainManagementService;
   private final SystemManagementService _systemManagementService;

   /**
    * The constructor only stores both collaborators and logs instantiation at debug level.
    */
   public DomainManagerPropertyProvider(
         final IdentitySourceDomainManagementService domainManagementService,
         final SystemManagementService systemManagementService) {
      _logger.debug("instantiated");
      _domainManagementService = domainManagementService;
      _systemManagementService = systemManagementService;
   }

   @ModelMetadata(type = "sso:DomainManager", property = "idsCertificates")
   public X509Spec[] getIdsCertificates(final URI domainManager)
         throws InvalidCredentials, SsoServiceException,
         UnsupportedEncodingException {
      final String[] certificates = _domainManagementService
            .getExternalDomainsCertificates();
      final List<X509Spec> result = new ArrayList<X509Spec>();
      // A null array from the service is replaced by an empty one, so no certificates yields a
      // zero-length result rather than an exception.
      for (final String certificate : ArrayUtils.nullToEmpty(certificates, String[].class)) {
         final X509Certificate c = CertificateUtil
               .decodeCertificate(certificate);
         // Each decoded certificate becomes exactly one spec, so the output has as many entries as
         // the input and keeps its order.
         final X509Spec x509 = new X509Spec(c);
         result.add(x509);
      }
      // Sizing the target array exactly lets toArray fill and return that same array.
      return result.toArray(new X509Spec[result.size()]);
   }

   @ModelMetadata(type = "sso:DomainManager", property = "vsphere:identitySourceList")
   public DomainSpec[] getIdentitySources(
         final Object object,
         final boolean populateDefaultDomains)
         throws Exception {
      // The flag is passed straight to the service, which decides whether default domains are
      // included.
      final List<DomainSpec> domains = _domainManagementService
            .getIdentitySources(populateDefaultDomains);
      _logger.debug("Found " + domains.size() + " identity sources"); //$NON-NLS-1$ //$NON-NLS-2$
      return domains.toArray(new DomainSpec[domains.size()]);
   }

   @ModelMetadata(type = "sso:DomainManager", property = "vsphere:activeDirectoryDomainName")
   public String getActiveDirectoryDomainName(final URI domainManager)
         throws Exception {
      // The domain name comes from the system service, not the identity-source service used by the
      // other properties.
      final String name = _systemManagementService.getDomainName();
      return name;
   }

   /**
    * Returns a list of X509Spec-s representing the X509 certificate chain
    * served at the given URL.
    */
   @ModelMetadata(type = "sso:DomainManager", property = "vsphere:sslIdentity")
   public X509Spec[] getSslIdentity(final URI domainManager,
         final String rawUrl) throws Exception {
      final List<X509Spec> results = new ArrayList<X509Spec>();
      // Parsing happens before the service call, so a malformed string fails with
      // URISyntaxException without contacting any server.
      final java.net.URI uri = new java.net.URI(rawUrl);
      final ConfigurationManagementService.CertificateChain chain = _domainManagementService
            .getSslIdentity(uri);
      // Certificates are converted in the order the chain lists them, so the returned array keeps
      // the chain order.
      for (final String rawCertificate : chain.certificates) {
         final X509Certificate certificate = CertificateUtil
               .decodeCertificate(rawCertificate);
         final X509Spec resultSpec = new X509Spec(certificate);
         results.add(resultSpec);
      }
      return results.toArray(new X509Spec[results.size()]);
   }
}
