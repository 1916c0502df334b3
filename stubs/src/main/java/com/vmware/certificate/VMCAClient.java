// Stands in for the maker's library: only what this project calls.
package com.vmware.certificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.vmware.vim.sso.client.StandInSts;

/**
 * A client of the certificate authority of a node. The stand-in authority lives in this process,
 * one per node: it makes its own root on first use (or uses a root added to it), signs the
 * certificates asked for with that root, and keeps them with their state (ACTIVE, REVOKED; EXPIRED by
 * date). A client made with credentials checks them with the sign-in stand-in.
 */
public class VMCAClient {
   private static final String ACTIVE = "ACTIVE";
   private static final String REVOKED = "REVOKED";
   private static final String EXPIRED = "EXPIRED";
   private static final Map<String, Authority> AUTHORITIES = new ConcurrentHashMap<>();

   private final Authority authority;

   public VMCAClient(String server) {
      this.authority = AUTHORITIES.computeIfAbsent(server, Authority::new);
   }

   /** @throws com.vmware.vim.sso.client.exception.TokenRequestRejectedException for wrong credentials */
   public VMCAClient(String server, String userName, String domain, String password) {
      this(server);
      StandInSts.authenticate(domain == null ? userName : userName + "@" + domain, password, 60, false, false);
   }

   public X509Certificate[] getRootCertificates() {
      synchronized (authority) {
         return authority.roots.keySet().toArray(new X509Certificate[0]);
      }
   }

   /** The certificates the authority issued that are in that state. */
   public X509Certificate[] getCertificates(String state) {
      List<X509Certificate> result = new ArrayList<>();
      Date now = new Date();
      synchronized (authority) {
         authority.issued.forEach((cert, revoked) -> {
            boolean expired = cert.getNotAfter().before(now);
            String certState = revoked ? REVOKED : expired ? EXPIRED : ACTIVE;
            if (certState.equals(state)) {
               result.add(cert);
            }
         });
      }
      return result.toArray(new X509Certificate[0]);
   }

   /** @param pem the certificate, PEM */
   public void revokeCertificate(String pem) {
      X509Certificate cert = certificate(pem);
      synchronized (authority) {
         if (authority.issued.containsKey(cert)) {
            authority.issued.put(cert, Boolean.TRUE);
         }
      }
   }

   /** Makes a certificate and its PKCS#8 private key (both PEM) the authority's signing root. */
   public void addRootCertificate(String certificatePem, String privateKeyPem) {
      X509Certificate cert = certificate(certificatePem);
      PrivateKey key;
      try {
         key = KeyFactory.getInstance(cert.getPublicKey().getAlgorithm())
               .generatePrivate(new PKCS8EncodedKeySpec(der(privateKeyPem)));
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("Not a private key", e);
      }
      synchronized (authority) {
         authority.roots.put(cert, key);
         authority.signer = cert;
      }
   }

   /** A certificate of the request's subject for the key pair, valid between the dates, signed by the root. */
   public X509Certificate getCertificate(Request request, KeyPair keyPair, Date notBefore, Date notAfter) {
      X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
      subject.addRDN(BCStyle.CN, request.getName());
      if (request.getCountry() != null) {
         subject.addRDN(BCStyle.C, request.getCountry());
      }
      if (request.getOrgunit() != null) {
         subject.addRDN(BCStyle.OU, request.getOrgunit());
      }
      synchronized (authority) {
         X509Certificate root = authority.signer();
         X509Certificate cert = sign(new X500Name(root.getSubjectX500Principal().getName()), subject.build(),
               keyPair, authority.roots.get(root), notBefore, notAfter, authority.serial.incrementAndGet());
         authority.issued.put(cert, Boolean.FALSE);
         return cert;
      }
   }

   private static X509Certificate sign(X500Name issuer, X500Name subject, KeyPair subjectKeys, PrivateKey issuerKey,
         Date notBefore, Date notAfter, long serial) {
      try {
         return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer,
               BigInteger.valueOf(serial), notBefore, notAfter, subject, subjectKeys.getPublic())
                     .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
      } catch (Exception e) {
         throw new IllegalStateException("Cannot sign a certificate", e);
      }
   }

   private static X509Certificate certificate(String pem) {
      try {
         return (X509Certificate) CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(der(pem)));
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("Not a certificate", e);
      }
   }

   private static byte[] der(String pem) {
      return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
   }

   /** The state of the authority of a node. */
   private static final class Authority {
      final String server;
      final Map<X509Certificate, PrivateKey> roots = new LinkedHashMap<>();
      final Map<X509Certificate, Boolean> issued = new LinkedHashMap<>();
      final AtomicLong serial = new AtomicLong(1);
      X509Certificate signer;

      Authority(String server) {
         this.server = server;
      }

      /** The root that signs; a new self-signed root (ten years) on first use. */
      X509Certificate signer() {
         if (signer == null) {
            try {
               KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
               g.initialize(2048);
               KeyPair keys = g.generateKeyPair();
               X500Name name = new X500Name("CN=CA, DC=" + server);
               Date now = new Date();
               signer = sign(name, name, keys, keys.getPrivate(), now,
                     new Date(now.getTime() + 3650L * 24 * 60 * 60 * 1000), serial.incrementAndGet());
               roots.put(signer, keys.getPrivate());
            } catch (GeneralSecurityException e) {
               throw new IllegalStateException("Cannot make a root certificate", e);
            }
         }
         return signer;
      }
   }
}
