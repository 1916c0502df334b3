package com.vmware.vise.util.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * X.509 certificate helpers: parsing (PEM, base64 or DER), thumbprints and
 * checks.
 */
public final class CertificateUtil {
   private static final String DEFAULT_THUMBPRINT_ALGORITHM = "SHA-1";

   private CertificateUtil() {
   }

   /**
    * @return the certificate the PEM, base64 or DER data holds
    * @throws IllegalArgumentException when the data is not a certificate
    */
   public static X509Certificate decodeCertificate(byte[] data) {
      try {
         return parse(data);
      } catch (CertificateException e) {
         throw new IllegalArgumentException("Not a certificate: " + e.getMessage(), e);
      }
   }

   /**
    * @return the certificate the PEM or base64 text holds
    * @throws UnsupportedEncodingException when the text is not ASCII
    * @throws IllegalArgumentException when the text is not a certificate
    */
   public static X509Certificate decodeCertificate(String certificate)
         throws UnsupportedEncodingException {
      return decodeCertificate(ascii(certificate));
   }

   /**
    * As {@link #decodeCertificate(String)}, with parse errors as CertificateException.
    */
   public static X509Certificate generateCertificate(String certificate)
         throws UnsupportedEncodingException, CertificateException {
      return parse(ascii(certificate));
   }

   /**
    * @return the certificates of the PEM chain (or the one DER certificate)
    */
   public static X509Certificate[] getCertificateChain(byte[] data) throws CertificateException {
      String text = new String(data, StandardCharsets.US_ASCII);
      Collection<? extends Certificate> certificates = text.contains("-----BEGIN")
            ? factory().generateCertificates(new ByteArrayInputStream(data))
            : factory().generateCertificates(new ByteArrayInputStream(toDer(data)));
      return certificates.toArray(new X509Certificate[certificates.size()]);
   }

   /**
    * @return the private key of the PEM (PKCS#8) text, an RSA or EC key
    */
   public static PrivateKey getPrivateKey(String pem) throws NoSuchAlgorithmException,
         InvalidKeySpecException {
      byte[] der = Base64.getMimeDecoder().decode(trimMarkers(pem));
      PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
      try {
         return KeyFactory.getInstance("RSA").generatePrivate(spec);
      } catch (InvalidKeySpecException e) {
         return KeyFactory.getInstance("EC").generatePrivate(spec);
      }
   }

   /**
    * @return the SHA-1 thumbprint of the certificate, as colon-separated
    *       upper-case hex pairs
    */
   public static String getThumbprint(Certificate certificate)
         throws CertificateEncodingException, NoSuchAlgorithmException {
      return thumbprint(certificate.getEncoded(), DEFAULT_THUMBPRINT_ALGORITHM);
   }

   public static String getThumbprint(String certificate) throws CertificateException,
         NoSuchAlgorithmException, UnsupportedEncodingException {
      return getThumbprint(certificate, DEFAULT_THUMBPRINT_ALGORITHM);
   }

   /**
    * @return the thumbprint of the PEM or base64 certificate with the digest
    *       algorithm
    */
   public static String getThumbprint(String certificate, String digestAlgorithm)
         throws CertificateException, NoSuchAlgorithmException, UnsupportedEncodingException {
      return thumbprint(generateCertificate(certificate).getEncoded(), digestAlgorithm);
   }

   /**
    * @return the text without the BEGIN and END marker lines and without white
    *       space
    */
   public static String trimCertificateMarkers(String certificate) {
      return trimMarkers(certificate);
   }

   /**
    * @return the attributes of the distinguished name by type, e.g. CN -> name
    */
   public static Map<String, String> getDistinguishedNameValues(String dn) {
      Map<String, String> values = new LinkedHashMap<String, String>();
      if (dn == null) {
         return values;
      }
      try {
         for (Rdn rdn : new LdapName(dn).getRdns()) {
            values.put(rdn.getType(), String.valueOf(rdn.getValue()));
         }
      } catch (InvalidNameException e) {
         throw new IllegalArgumentException("Not a distinguished name: " + dn, e);
      }
      return values;
   }

   /**
    * @return the number as colon-separated upper-case hex pairs
    */
   public static String convertBigIntegerToHexString(BigInteger number) {
      String hex = number.toString(16).toUpperCase();
      if (hex.length() % 2 != 0) {
         hex = "0" + hex;
      }
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < hex.length(); i += 2) {
         if (i > 0) {
            sb.append(':');
         }
         sb.append(hex, i, i + 2);
      }
      return sb.toString();
   }

   /**
    * @return whether the certificate is issued by its own subject and verifies
    *       with its own key
    */
   public static boolean isSelfSigned(X509Certificate certificate) {
      if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
         return false;
      }
      try {
         certificate.verify(certificate.getPublicKey());
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * @return whether the certificate may sign other certificates
    */
   public static boolean isCA(X509Certificate certificate) {
      return certificate.getBasicConstraints() >= 0;
   }

   /**
    * @return whether the certificate is valid at the date
    */
   public static boolean isValid(X509Certificate certificate, Date date) {
      try {
         certificate.checkValidity(date);
         return true;
      } catch (CertificateException e) {
         return false;
      }
   }

   /**
    * @return the certificates the HTTPS server at the URL presents (not checked
    *       against any trust store)
    */
   public static Certificate[] fetchCertificatesOfRemoteServer(URL url) throws IOException,
         NoSuchAlgorithmException, KeyManagementException {
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      try {
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
               return new X509Certificate[0];
            }
         } }, null);
         connection.setSSLSocketFactory(context.getSocketFactory());
         connection.setHostnameVerifier((host, session) -> true);
         connection.setConnectTimeout(30000);
         connection.setReadTimeout(30000);
         connection.connect();
         return connection.getServerCertificates();
      } finally {
         connection.disconnect();
      }
   }

   /**
    * @return the details of the certificate; data is the form it came in
    */
   public static CertificateInfo generateCertificateInfo(X509Certificate certificate, byte[] data)
         throws CertificateException {
      CertificateInfo info = new CertificateInfo();
      info.subject = certificate.getSubjectX500Principal().getName();
      info.issuer = certificate.getIssuerX500Principal().getName();
      info.serialNumber = convertBigIntegerToHexString(certificate.getSerialNumber());
      info.validFrom = certificate.getNotBefore();
      info.validTo = certificate.getNotAfter();
      try {
         info.thumbprint = getThumbprint(certificate);
      } catch (NoSuchAlgorithmException e) {
         throw new CertificateException(e);
      }
      info.rawData = data;
      return info;
   }

   public static CertificateInfo getCertificateInfo(byte[] data) throws CertificateException {
      return generateCertificateInfo(parse(data), data);
   }

   public static CertificateInfo getCertificateInfo(String certificate)
         throws UnsupportedEncodingException, CertificateException {
      return getCertificateInfo(ascii(certificate));
   }

   /**
    * @return the details of the PKCS#10 request (DER)
    */
   public static CertificateSigningRequestInfo getCertificateSigningRequestInfo(byte[] data)
         throws IOException {
      PKCS10CertificationRequest csr = new PKCS10CertificationRequest(data);
      return new CertificateSigningRequestInfo(csr.getSubject().toString(),
            csr.getSignatureAlgorithm().getAlgorithm().getId(), data);
   }

   private static String thumbprint(byte[] der, String algorithm) throws NoSuchAlgorithmException {
      byte[] digest = MessageDigest.getInstance(algorithm).digest(der);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < digest.length; i++) {
         if (i > 0) {
            sb.append(':');
         }
         sb.append(String.format("%02X", digest[i]));
      }
      return sb.toString();
   }

   private static X509Certificate parse(byte[] data) throws CertificateException {
      try {
         return (X509Certificate) factory().generateCertificate(new ByteArrayInputStream(toDer(data)));
      } catch (IllegalArgumentException e) {
         throw new CertificateException("Not base64 data", e);
      }
   }

   private static byte[] ascii(String text) throws UnsupportedEncodingException {
      return text.getBytes("US-ASCII");
   }

   /** PEM or base64 text to DER; DER is returned as it is. */
   private static byte[] toDer(byte[] data) {
      String text = new String(data, StandardCharsets.US_ASCII).trim();
      if (text.startsWith("-----BEGIN") || text.matches("[A-Za-z0-9+/=\\s]+")) {
         return Base64.getMimeDecoder().decode(trimMarkers(text));
      }
      return data;
   }

   private static String trimMarkers(String text) {
      return text.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
   }

   private static CertificateFactory factory() throws CertificateException {
      return CertificateFactory.getInstance("X.509");
   }
}
