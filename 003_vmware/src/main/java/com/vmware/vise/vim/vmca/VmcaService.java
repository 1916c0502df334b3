package com.vmware.vise.vim.vmca;

import com.vmware.certificate.Request;
import com.vmware.certificate.VMCAClient;
import com.vmware.vise.vim.security.certificates.X509Spec;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The certificate authority of the nodes: its root certificates and the
 * certificates it issued, by state. A node is reached with the client made for
 * it ({@link #createVmcaClient}), else with the node's own credentials.
 */
public class VmcaService {
   private static final String KEY_ALGORITHM = "RSA";
   private static final int KEY_SIZE = 2048;
   private static final String ACTIVE = "ACTIVE";
   private static final String REVOKED = "REVOKED";
   private static final String EXPIRED = "EXPIRED";

   private final ConcurrentHashMap<String, VMCAClient> _clients =
         new ConcurrentHashMap<String, VMCAClient>();

   /**
    * Makes the client of the node, logged in with the credentials.
    */
   public void createVmcaClient(String server, String userName, String password, String domain) {
      _clients.put(server, new VMCAClient(server, userName, domain, password));
   }

   /**
    * @return the clients made, by node
    */
   public ConcurrentHashMap<String, VMCAClient> getVmcaClientMap() {
      return _clients;
   }

   public X509Spec[] getRootCertificates(String host) {
      return toSpecs(client(host).getRootCertificates());
   }

   /**
    * @return each root certificate as a chain of one
    */
   public X509Spec[][] getRootCertificate(String host) {
      X509Spec[] roots = getRootCertificates(host);
      X509Spec[][] chains = new X509Spec[roots.length][];
      for (int i = 0; i < roots.length; i++) {
         chains[i] = new X509Spec[] { roots[i] };
      }
      return chains;
   }

   public X509Spec[] getActiveCertificates(String host) {
      return toSpecs(client(host).getCertificates(ACTIVE));
   }

   public X509Spec[] getRevokedCertificates(String host) {
      return toSpecs(client(host).getCertificates(REVOKED));
   }

   public X509Spec[] getExpiredCertificates(String host) {
      return toSpecs(client(host).getCertificates(EXPIRED));
   }

   /**
    * @param certificate PEM
    */
   public void revokeCertificate(String host, String certificate) {
      client(host).revokeCertificate(certificate);
   }

   /**
    * @param certificate PEM
    * @param privateKey PEM
    */
   public void addRootCertificate(String host, String certificate, String privateKey) {
      client(host).addRootCertificate(certificate, privateKey);
   }

   /**
    * Has the authority of the node issue a certificate for a new key pair.
    *
    * @param durationDays how long the certificate is valid, when no end is given
    * @return the new private key with the certificate and the authority's root
    */
   public KeyStore.PrivateKeyEntry generateCertificate(String host, Request request, int durationDays,
         Date startDate, Date endDate) {
      KeyPair keyPair;
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
         generator.initialize(KEY_SIZE);
         keyPair = generator.generateKeyPair();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
      Date start = startDate != null ? startDate : new Date();
      Date end = endDate != null ? endDate
            : new Date(start.getTime() + durationDays * 24L * 60 * 60 * 1000);
      VMCAClient client = client(host);
      X509Certificate certificate = client.getCertificate(request, keyPair, start, end);
      X509Certificate[] roots = client.getRootCertificates();
      Certificate[] chain = new Certificate[1 + (roots != null && roots.length > 0 ? 1 : 0)];
      chain[0] = certificate;
      if (chain.length > 1) {
         chain[1] = roots[0];
      }
      return new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), chain);
   }

   private VMCAClient client(String host) {
      VMCAClient client = _clients.get(host);
      return client != null ? client : new VMCAClient(host);
   }

   private static X509Spec[] toSpecs(X509Certificate[] certificates) {
      if (certificates == null) {
         return new X509Spec[0];
      }
      X509Spec[] specs = new X509Spec[certificates.length];
      for (int i = 0; i < certificates.length; i++) {
         specs[i] = new X509Spec(certificates[i]);
      }
      return specs;
   }
}
