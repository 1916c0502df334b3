/*
 * Parses X.509 certificates and PKCS#10 certificate signing requests into info objects, wraps CSR
 * text in PEM request markers, and builds an in-memory key store that trusts one certificate. One
 * X.509 CertificateFactory is created when the class loads and is shared by every byte-array parse
 * through generateCertificate. String input is parsed through CertificateUtil instead.
 * Distinguished names are split into key/value maps by CreateMap.
 */
package com.vmware.vsphere.client.commonservice.util;

import com.vmware.vise.util.security.CertificateInfo;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vsphere.client.commonservice.util.model.CertificateExtendedInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CertificateExtendedUtil {

   private static CertificateFactory _certFactory;
   private static final String BEGIN_CSR_MARKER = "-----BEGIN CERTIFICATE REQUEST-----\n";
   private static final String END_CSR_MARKER = "\n-----END CERTIFICATE REQUEST-----\n";
   private static final Log _logger = LogFactory.getLog(CertificateExtendedUtil.class);
   
   static {
      try {
         _certFactory = CertificateFactory.getInstance("X.509");
      } catch (CertificateException e) {
         _logger.error("Error loading certificate factory", e);
      }
   }
   
   public static CertificateInfo getCertificateInfo(byte[] certData)
         throws UnsupportedEncodingException, CertificateException {
   
      // The bytes are parsed with the shared factory, and the cast holds because that factory was
      // created for the X.509 type.
      X509Certificate certificate = (X509Certificate) generateCertificate(certData);

      return CertificateUtil.generateCertificateInfo(certificate, certData);
   }

   public static CertificateSigningRequestInfo getCertificateSigningRequestInfo(byte[] certData) {
      PKCS10CertificationRequest csr = null;
      try {
         // The BouncyCastle constructor parses the DER-encoded request; any failure is logged and
         // turns into a null result, so callers must check for null rather than catch an
         // exception.
         csr = new PKCS10CertificationRequest(certData);
      } catch (Exception ex) {
         _logger.error("Exception in PKCS10CertificationRequest", ex);
         return null;
      }
      
      // The signature algorithm is kept as its dotted object identifier string, which
      // CertificateSigningRequestInfo maps to a readable name where it knows one.
      String algorithmObjectId = csr.getSignatureAlgorithm().getAlgorithm().getId();
      String subject = csr.getSubject().toString();
      CertificateSigningRequestInfo crsInfo = new CertificateSigningRequestInfo(subject, algorithmObjectId, certData);
      return crsInfo;
   }
   
   /**
    * Helper method for adding the BEGIN/END certificate request markers.
    */
   public static String appendCSRMarkers(String csr) {
      
      // Normalize the new line characters.
      csr = csr.replace("\r\n", "\n");

      // CRLF is normalized first so that the marker checks, which expect "\n", also match text
      // with Windows line endings; for example "MIIB..." becomes the begin marker, then "MIIB...",
      // then the end marker.
      StringBuffer newCsr = new StringBuffer();
      if (!csr.startsWith(BEGIN_CSR_MARKER)) {
         newCsr.append(BEGIN_CSR_MARKER);
      }
      newCsr.append(csr);
      if (!csr.endsWith(END_CSR_MARKER)) {
         newCsr.append(END_CSR_MARKER);
      }
      
      return newCsr.toString();
   }

   public static KeyStore getKeyStore(java.security.cert.Certificate cert)
         throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with a null stream initializes an empty store; setEntry throws KeyStoreException
      // on a store that was never loaded.
      trustStore.load(null, null);
      
      KeyStore.ProtectionParameter protParam = null;
      // Trusted certificate entries need no password, so the protection parameter is null; the
      // store holds only this entry, under the alias "SslTrustAnchor".
      trustStore.setEntry("SslTrustAnchor", 
            new KeyStore.TrustedCertificateEntry(cert), protParam);

      return trustStore;
   }

   public static CertificateExtendedInfo getCertificateExtendedInfo(String certString)
         throws UnsupportedEncodingException, CertificateException {

      CertificateExtendedInfo certificateExtendedInfo = new CertificateExtendedInfo();
      certificateExtendedInfo.certificateInfo = CertificateUtil.getCertificateInfo(certString);
      X509Certificate x509Cert = (X509Certificate) CertificateUtil.generateCertificate(certString);
      certificateExtendedInfo.serialNumber = x509Cert.getSerialNumber().toString();
      // Expired means the notAfter instant is strictly before now in milliseconds, so a
      // certificate whose notAfter equals the current time still counts as not expired.
      certificateExtendedInfo.isExpired = x509Cert.getNotAfter().getTime()
            < new Date().getTime();
      certificateExtendedInfo.issuerDnMap = CreateMap(x509Cert.getIssuerDN().toString());
      certificateExtendedInfo.subjectDnMap = CreateMap(x509Cert.getSubjectDN().toString());

      return certificateExtendedInfo;
   }

   private static java.security.cert.Certificate generateCertificate(byte[] certData)
         throws UnsupportedEncodingException, CertificateException {
      InputStream is = null;
      try {
         is = new ByteArrayInputStream(certData);
         java.security.cert.Certificate cert = (java.security.cert.Certificate) _certFactory
               .generateCertificate(is);
         return cert;
      } finally {
         IOUtils.closeQuietly(is);
      }
   }

   private static Map<String, String> CreateMap(String dnMapString) {
      Map<String, String > dnMap = new HashMap<String, String >();
      // The DN's string form is split on comma plus space, so "CN=host, O=Org" gives {CN=host,
      // O=Org}.
      String [] dnMapsStringList = dnMapString.split(", ");
      for (String s : dnMapsStringList){
         // Pieces with no "=", or with "=" as their first character, are skipped; the limit of 2
         // keeps any further "=" in the value, and a repeated key keeps its last value.
         if (s.indexOf("=") > 0){
            String [] dnPair = s.split("=", 2);
            dnMap.put(dnPair[0], dnPair[1]);
         }
      }
      return dnMap;
   }

}
