/*
 * Converts client certificate policy settings between the admin binding type ClientCertPolicy and
 * the UI model ClientCertPolicySpec, and works on the trusted CA list held as raw certificate
 * strings. Raw strings are parsed into X509Spec wrappers, and one CA can be dropped from the raw
 * list by comparing its text. All methods are static and hold no state beyond the logger.
 */
package com.vmware.vsphere.client.h5.pscui.converter;

import com.vmware.vim.binding.sso.admin.ClientCertPolicy;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.security.certificates.X509Spec;
import com.vmware.vsphere.client.h5.pscui.model.ClientCertPolicySpec;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CacMapper {

   private static final Log _logger = LogFactory.getLog(CacMapper.class);


   public static X509Spec[] getTrustedCasInCertificateFormat(String[] trustedCas)
         throws Exception {
      // Parses each raw string with CertificateUtil.generateCertificate, casts it to
      // X509Certificate and wraps it, keeping input order. A null or empty input gives an empty
      // array, never null. An UnsupportedEncodingException is logged and rethrown, which stops the
      // whole conversion, and a string that yields a non-X.509 certificate fails the cast.
      List<X509Spec> trustedCaCertificates = new ArrayList<>();
      if (trustedCas == null || trustedCas.length == 0) {
         if (_logger.isDebugEnabled()) {
            _logger.info("No trusted CAs exist.");
         }
         return trustedCaCertificates.toArray(
                 new X509Spec[trustedCaCertificates.size()]);
      }
      for (String rawCertificate : trustedCas) {
         try {
            X509Certificate certificate = (X509Certificate) CertificateUtil
                  .generateCertificate(rawCertificate);
            X509Spec spec = new X509Spec(certificate);
            trustedCaCertificates.add(spec);
         } catch (UnsupportedEncodingException ex) {
            _logger.error("Unable to encode certificates");
            throw ex;
         }
      }
      return trustedCaCertificates.toArray(
              new X509Spec[trustedCaCertificates.size()]);
   }

   public static String[] removeCertificate(String[] trustedCas,String trustedCa)
            throws Exception {
      // Returns a new array without the first stored entry whose text equals trustedCa after both
      // are trimmed and have line breaks removed: "\r\n" from stored entries, and "\n" from the
      // argument after trimCertificateMarkers is applied. If nothing matches, remove(null) finds
      // no element and the result holds the same entries. trustedCas must not be null, and a null
      // entry reached during the scan throws.
      List<String> trustedCaList = new ArrayList<>(Arrays.asList(trustedCas));
      String certificateToBeRemoved = null;
      trustedCa = CertificateUtil.trimCertificateMarkers(trustedCa);
      for (String existingTrustedCa : trustedCaList) {
         if (existingTrustedCa.trim().replace("\r\n", "")
               .equals(trustedCa.trim().replace("\n", ""))) {
            certificateToBeRemoved = existingTrustedCa;
            break;
         }
      }
      trustedCaList.remove(certificateToBeRemoved);
      trustedCas = trustedCaList.toArray(new String[trustedCaList.size()]);
      return trustedCas;
   }

   /*
    *  Mapper to map ClientCertPolicy to ClientCertPolicySpec
    */
   public static ClientCertPolicySpec map(ClientCertPolicy clientCertPolicy)
         throws Exception {
      // Copies the six CRL and OCSP settings into a fresh spec.
      ClientCertPolicySpec clientCertPolicySpec = new ClientCertPolicySpec();
      clientCertPolicySpec.setEnabled(clientCertPolicy.isEnabled());
      clientCertPolicySpec.setUseInCertCRL(clientCertPolicy.isUseInCertCRL());
      clientCertPolicySpec.setCrlUrl(clientCertPolicy.getCrlUrl());
      clientCertPolicySpec.setOcspEnabled(clientCertPolicy.isOcspEnabled());
      clientCertPolicySpec
            .setUseCRLAsFailOver(clientCertPolicy.isUseCRLAsFailOver());
      clientCertPolicySpec.setOcspUrl(clientCertPolicy.getOcspUrl());

      return clientCertPolicySpec;
   }

    /*
    * Mapper to map ClientCertPolicySpec to ClientCertPolicy
    */
   public static void map(ClientCertPolicySpec clientCertPolicySpec,
         ClientCertPolicy clientCertPolicy) throws Exception {
      // Writes onto the caller's policy in place, so the caller passes the object to update, and
      // all six settings are overwritten from the spec.
      clientCertPolicy.setEnabled(clientCertPolicySpec.getEnabled());
      clientCertPolicy.setUseInCertCRL(clientCertPolicySpec.getUseInCertCRL());
      clientCertPolicy.setCrlUrl(clientCertPolicySpec.getCrlUrl());
      clientCertPolicy.setOcspEnabled(clientCertPolicySpec.getOcspEnabled());
      clientCertPolicy
            .setUseCRLAsFailOver(clientCertPolicySpec.getUseCRLAsFailOver());
      clientCertPolicy.setOcspUrl(clientCertPolicySpec.getOcspUrl());
   }
}
