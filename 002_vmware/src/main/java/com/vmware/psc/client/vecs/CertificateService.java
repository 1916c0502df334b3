/*
 * Manages certificates in endpoint certificate stores (VECS) on the local node or on a remote
 * server. It lists stores and entries, reads certificates and keys, and adds or deletes entries.
 * On top of those it offers backup, restore, renew, replace and trusted-root publishing. Each
 * store operation gets a factory, opens the named store, does one action and closes the store in a
 * finally block. Renew and replace first back up the entry into BACKUP_STORE, then delete the
 * original and add the new one. They then either repoint lookup-service trust anchors (machine SSL
 * store) or push the certificate to the owning service, restoring from the backup when a later
 * step fails.
 */
package com.vmware.psc.client.vecs;

import com.vmware.certificate.Request;
import com.vmware.identity.vecs.VMwareEndpointCertificateStore;
import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryEnumeration;
import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.identity.vecs.VecsStoreFactory;
import com.vmware.psc.client.cm.impl.ComponentManagerServiceImpl;
import com.vmware.psc.client.vmca.VmcaManager;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.lookup.impl.LookupServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.util.InetAddressUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Spring-managed bean whose collaborators are injected through the constructor. The null-server
 * convention of getVecsStoreFactory runs through every public method: a null server means the
 * local node over IPC.
 */
@Controller
public class CertificateService {

   /**
    * Built once in the constructor and shared by every call whose server argument is null; remote
    * servers get a fresh factory per call instead.
    */
   private final VecsStoreFactory _localVecsStoreFactory;
   private static final Log _logger = LogFactory.getLog(CertificateService.class);
   public static final String VMWARE_TMP_DIR = "VMWARE_TMP_DIR";
   public static final String MACHINE_CERT_STORE = "MACHINE_SSL_CERT";
   public static final String MACHINE_CERT = "__MACHINE_CERT";
   /**
    * A backup of alias "x" lives in this store under the alias "bkpx", formed with BACKUP_PREFIX.
    * backup, restore, renew and replace all rely on that naming.
    */
   private static final String BACKUP_STORE = "BACKUP_STORE";
   private static final String BACKUP_PREFIX = "bkp";
   /**
    * Passed to the VMCA manager when generating certificates, so a renewal is always requested
    * from the local VMCA whatever the target server is.
    */
   private static final String LOCALHOST = "localhost";
   /**
    * Appended to an alias to name the temporary file that carries a certificate to the owning
    * service, e.g. alias "abc" becomes "abc.crt".
    */
   private static String CERT_EXTENSTION = ".crt";
   private final VmcaManager vmcaManager;
   private final ComponentManagerServiceImpl componentManagerServiceImpl;
   private final LookupServiceImpl lookupServiceImpl;

   @Autowired
   public CertificateService(final VmcaManager vmcaManager,
                             final ComponentManagerServiceImpl componentManagerServiceImpl,
                             final LookupServiceImpl lookupServiceImpl) {
      // The IPC factory is obtained eagerly here, so constructing the bean requires the local IPC
      // channel to work.
      _localVecsStoreFactory = VecsStoreFactory.getVecsStoreFactoryViaIPC();
      this.vmcaManager = vmcaManager;
      this.componentManagerServiceImpl = componentManagerServiceImpl;
      this.lookupServiceImpl = lookupServiceImpl;
   }

   /**
    * Credentials pass only if two checks both succeed: enumerating stores through the factory, and
    * a dir-cli service listing that returns at least one entry. The dir-cli check uses only
    * username and password, not the server.
    */
   public boolean isValidCredentials(String server, String username, String password) {
      try {
         VecsStoreFactory factory = null;
         factory = getVecsStoreFactory(server, username, password);
         List<String> stores = factory.enumCertStores();
         _logger.info("Certificate stores in server: " + stores);

         //test dir-cli to make sure user has permissions
         ArrayList services = VecsUtil.getServicesList(username, password);
         // An empty service list is turned into an exception so it lands in the catch block and
         // yields false, the same as any connection or authentication failure.
         if (services.size() == 0) {
            throw new RuntimeException("No services returned. User might not have proper permissions.");
         }
      } catch (Exception e) {
         _logger.error("Error validating user. " + e);
         e.printStackTrace();
         return false;
      }

      _logger.info("User successfully validated.");
      return true;
   }

   /**
    * Failures are logged and turned into a null return rather than an exception, so callers such
    * as backupCertificate must check for null.
    */
   public List<String> getStoreList(String server, String username, String password) {
      _logger.info("Getting list of stores in: " + server);
      try {
         VecsStoreFactory factory = getVecsStoreFactory(server, username, password);
         List<String> stores = factory.enumCertStores();
         for (String store : stores) {
            _logger.info("Certificate stores in server: " + store);
         }
         return stores;
      } catch (Exception e) {
         _logger.error("Error creating VecsStoreFactory " + e);
         e.printStackTrace();
         return null;
      }
   }

   /**
    * A store counts as a solution-user store when any service name from dir-cli contains the store
    * name as a substring. For example, store "abc" is kept if a service "abc-123" exists. The
    * break adds each store at most once even when several services match.
    */
   public ArrayList<String> getSolutionUserStores(String server, String username, String password) {
      _logger.info("Getting all solution user stores on " + server);
      ArrayList<String> solutionUsersStores = new ArrayList<String>();
      try {
         _logger.info("Get list of services from dir-cli");

         ArrayList<String> services = VecsUtil.getServicesList(username, password);
         // If getStoreList returned null, this copy throws, and the catch below turns it into a
         // null result.
         ArrayList<String> stores = new ArrayList<>(getStoreList(server, username, password));

         _logger.info("Matching services to stores to get only solution users.");
         for (String store : stores) {
            for (String service : services) {
               if (service.contains(store)) {
                  solutionUsersStores.add(store);
                  break;
               }
            }
         }
         return solutionUsersStores;
      } catch (Exception e) {
         _logger.error("Error creating VecsStoreFactory " + e);
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Opens the store, reads one entry at the requested info level and closes the store. Every
    * failure is wrapped in a RuntimeException, so a missing alias surfaces as an exception, not as
    * null. backupCertificate relies on that by catching it as "no backup exists".
    */
   public VecsEntry getEntryByAlias(String storeName,
                                    String alias,
                                    VecsEntryInfoLevel vecsEntryInfoLevel,
                                    String server,
                                    String username,
                                    String password) {
      VMwareEndpointCertificateStore certStore = null;
      VecsEntry certEntry = null;
      try {
         certStore = getCertificateStore(storeName, server, username, password);
         _logger.info("Getting the cert requested: " + alias + " from " + storeName);
         certStore.openStore();
         certEntry = certStore.getEntryByAlias(alias, vecsEntryInfoLevel);
         // Dereferencing the entry here means a null result from the store raises an exception,
         // which the catch below wraps like any other failure.
         _logger.info("Got cert: " + certEntry.alias);
      } catch (Exception e) {
         _logger.error("Error getting entry with alias: " + alias + " for store " + storeName, e);
         throw new RuntimeException(String.format("vecs.getEntryByAliasError", alias, storeName), e);
      } finally {
         // certStore stays null when getCertificateStore itself failed; only an obtained store is
         // closed, and it is closed on both the success and the failure path.
         if (certStore != null) {
            // Close the certificate store
            certStore.closeStore();
            _logger.info("Closed store" + storeName);
         }
      }
      return certEntry;
   }

   /**
    * Reads the private key for an alias. The same password used to authenticate is also passed as
    * the key password, so a null password fails at toCharArray and is wrapped like other errors.
    */
   public PrivateKey getKeyByAlias(String storeName, String alias, String server, String username, String password) {
      VMwareEndpointCertificateStore certStore = null;
      PrivateKey key = null;
      try {
         certStore = getCertificateStore(storeName, server, username, password);
         _logger.info("Getting the key requested: " + alias + " from " + storeName);

         certStore.openStore();
         Key privateKey = certStore.getKeyByAlias(alias, password.toCharArray());
         // A key that is not a PrivateKey makes this cast throw, which is wrapped into the
         // RuntimeException below.
         key = (PrivateKey)privateKey;
         _logger.info("Got key requested.");
      } catch (Exception e) {
         _logger.error("Error getting key with alias: " + alias + " for store " + storeName, e);
         throw new RuntimeException(String.format("vecs.getKeyByAliasError", alias, storeName), e);
      } finally {
         if (certStore != null) {
            // Close the certificate store
            certStore.closeStore();
            _logger.info("Closed store" + storeName);
         }
      }
      return key;
   }

   /**
    * Returns every entry of the store at the given info level. The enumeration is drained into a
    * list while the store is still open, because the finally block closes the store before the
    * list is returned.
    */
   public List<VecsEntry> enumerateEntries(String storeName,
                                           VecsEntryInfoLevel vecsEntryInfoLevel,
                                           String server,
                                           String username,
                                           String password) {
      List<VecsEntry> entries = new ArrayList<>();
      VMwareEndpointCertificateStore certStore = null;
      try {
         certStore = getCertificateStore(storeName, server, username, password);
         _logger.info("opening store " + storeName);
         certStore.openStore();
         _logger.info("enumerating store " + storeName);
         VecsEntryEnumeration entities = certStore.enumerateEntries(vecsEntryInfoLevel);
         while (entities.hasMoreElements()) {
            entries.add(entities.nextElement());
         }
         _logger.info("closing store " + storeName);
      } catch (Exception e) {
         _logger.error("Error enumerating entries for store" + storeName, e);
         throw new RuntimeException(String.format("vecs.enumerateEntriesError", storeName), e);
      } finally {
         if (certStore != null) {
            // Close the certificate store
            certStore.closeStore();
            _logger.info("Closed store" + storeName);
         }
      }
      return entries;
   }

   /**
    * Unlike the read and add methods, failures are logged and reported as false instead of thrown.
    * restore, renew and replace stop when this returns false.
    */
   public boolean deleteEntryByAlias(String alias, String storeName, String server, String username, String password) {
      VMwareEndpointCertificateStore certStore = null;
      boolean result = false;
      try {
         certStore = getCertificateStore(storeName, server, username, password);
         certStore.openStore();
         certStore.deleteEntryByAlias(alias);
         result = true;
      } catch (Exception e) {
         _logger.error("Error deleting entry with alias : " + alias + " for store " + storeName, e);
      } finally {
         if (certStore != null) {
            // Close the certificate store
            certStore.closeStore();
            _logger.info("Closed store" + storeName);
         }
      }
      return result;
   }

   /**
    * Two passwords are involved: password protects the key entry inside the store, while
    * ssoPassword authenticates to the server. Every caller in this class passes a null entry
    * password and notExistingOnly false.
    */
   public void addPrivateKeyEntry(String storeName,
                                  String alias,
                                  X509Certificate[] chain,
                                  PrivateKey privateKey,
                                  char[] password,
                                  boolean notExistingOnly,
                                  String server,
                                  String username,
                                  String ssoPassword) {
      VMwareEndpointCertificateStore certStore = null;
      try {
         certStore = getCertificateStore(storeName, server, username, ssoPassword);
         certStore.openStore();
         certStore.addPrivateKeyEntry(alias, chain, privateKey, password, notExistingOnly);
      } catch (CertificateEncodingException e) {
         _logger.error("Error reading certificate:" + storeName, e);
         throw new RuntimeException(String.format("vecs.entryCertificateEncodingError", storeName), e);
      } catch (UnsupportedEncodingException e) {
         _logger.error("Unsupported encoding:" + storeName, e);
         throw new RuntimeException(String.format("vecs.unsupportedCertificateEncoding", storeName), e);
      } catch (Exception e) {
         _logger.error("Error adding a private key entry with alias: " + alias + " for store " + storeName, e);
         throw new RuntimeException(String.format("vecs.addPrivateKeyEntryError", alias, storeName), e);
      } finally {
         if (certStore != null) {
            // Close the certificate store
            certStore.closeStore();
            _logger.info("Closed store" + storeName);
         }
      }
   }

   /**
    * Adds a certificate without a private key under the alias, with the same open, act and close
    * pattern and the same exception wrapping as addPrivateKeyEntry.
    */
   public void addTrustedCertEntry(String storeName,
                                   String alias,
                                   X509Certificate cert,
                                   String server,
                                   String username,
                                   String password) {
      VMwareEndpointCertificateStore certStore = null;
      try {
         certStore = getCertificateStore(storeName, server, username, password);
         certStore.openStore();
         certStore.addTrustedCertEntry(alias, cert);
      } catch (CertificateEncodingException e) {
         _logger.error("Error reading certificate:" + storeName, e);
         throw new RuntimeException(String.format("vecs.entryCertificateEncodingError", storeName), e);
      } catch (Exception e) {
         _logger.error("Error adding a trusted certificate entry with alias: " + alias + " for store " + storeName, e);
         throw new RuntimeException(String.format("vecs.addTrustedCertEntryError", alias, storeName), e);
      } finally {
         if (certStore != null) {
            // Close the certificate store
            certStore.closeStore();
            _logger.info("Closed store" + storeName);
         }
      }
   }

   /**
    * Only a null server selects the shared IPC factory. Any non-null value, even "localhost",
    * creates a new domain-authenticated factory with the supplied credentials on every call.
    */
   private VecsStoreFactory getVecsStoreFactory(String server, String username, String password) {
      //Null server means localhost
      if (server == null) {
         return _localVecsStoreFactory;
      } else {
         return VecsStoreFactory.getVecsStoreFactoryViaDomainAuth(server, username, password);
      }
   }

   /**
    * The store handle returned by createCertStore is not used and is closed straight away in
    * finally. A failure is rethrown without the original exception attached.
    */
   public void createCertStore(String storeName, String server, String username, String ssoPassword) {
      _logger.info("Creating new store: " + storeName + "on " + server);
      VMwareEndpointCertificateStore certStore = null;
      try {
         VecsStoreFactory factory = getVecsStoreFactory(server, username, ssoPassword);
         certStore = factory.createCertStore(storeName);
      } catch (Exception e) {
         _logger.error("Error creating a certificate for store " + storeName, e);
         throw new RuntimeException(String.format("vecs.createCertStoreError", storeName));
      } finally {
         if (certStore != null) {
            // Close the certificate store
            certStore.closeStore();
            _logger.info("Closed store" + storeName);
         }
      }
   }

   /**
    * Returns the store unopened; every caller calls openStore before using it and closeStore in a
    * finally block.
    */
   private VMwareEndpointCertificateStore getCertificateStore(String storeName,
                                                              String server,
                                                              String username,
                                                              String password) {
      _logger.info("Getting store " + storeName);
      VecsStoreFactory factory = getVecsStoreFactory(server, username, password);
      return factory.getVecsStore(storeName);
   }

   /**
    * Copies the current certificate chain and private key of an alias into BACKUP_STORE as
    * "bkp"+alias, replacing any earlier backup. Renew and replace call this first, so a later
    * failure can be undone by restoreCertificate.
    */
   public boolean backupCertificate(String server, String store, String alias, String username, String ssoPassword) {
      _logger.info("Request to backup certificate. server: " + server + ", store: " + store + ", alias:" + alias);
      List<String> stores = getStoreList(server, username, ssoPassword);
      // A null list means listing stores failed, so no backup can be made.
      if (stores == null) {
         return false;
      }
      // The backup store is created on first use; a failure to create it aborts the backup.
      if (!stores.contains(BACKUP_STORE)) {
         try {
            createCertStore(BACKUP_STORE, server, username, ssoPassword);
         } catch (Exception e) {
            return false;
         }
      }

      _logger.info("Getting the certificate to back up.");
      // These reads are not caught here, so a missing original entry or key propagates as a
      // RuntimeException instead of a false result.
      VecsEntry certEntry = getEntryByAlias(store, alias, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2, server, username, ssoPassword);
      PrivateKey key = getKeyByAlias(store, alias, server, username, ssoPassword);

      _logger.info("Checking if a backup already exists.");
      VecsEntry cert = null;
      // An exception here is read as "no earlier backup", because getEntryByAlias throws instead
      // of returning null.
      try {
         cert = getEntryByAlias(BACKUP_STORE, BACKUP_PREFIX + alias, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2, server, username, ssoPassword);
      } catch (Exception e) {
         _logger.info("No backup exists already.");
      }

      // The old backup is removed before the new one is written; the result of the delete is not
      // checked.
      if (cert != null) {
         _logger.info("Backup exists. Delete backup.");
         deleteEntryByAlias(BACKUP_PREFIX + alias, BACKUP_STORE, server, username, ssoPassword);
      }

      try {
         _logger.info("Add new backup.");
         addPrivateKeyEntry(BACKUP_STORE, BACKUP_PREFIX + alias, certEntry.certificateChain, key, null, false, server, username, ssoPassword);
      } catch (Exception e) {
         _logger.error("Adding backup failed.", e);
         return false;
      }
      _logger.info("Certificate backup success.");
      return true;
   }

   /**
    * Puts the backup chain and key back under the original alias in the original store. The backup
    * entry itself stays in BACKUP_STORE afterwards.
    */
   public boolean restoreCertificate(String server, String store, String alias, String username, String ssoPassword) {
      _logger.info("Request to restore certificate. server: " + server + ", store: " + store + ", alias:" + alias);
      VecsEntry bkpCertEntry = null;
      PrivateKey bkpKey = null;
      try {
         _logger.info("Get the backup certificate to restore.");
         bkpCertEntry = getEntryByAlias(BACKUP_STORE, BACKUP_PREFIX + alias, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2, server, username, ssoPassword);
         bkpKey = getKeyByAlias(BACKUP_STORE, BACKUP_PREFIX + alias, server, username, ssoPassword);
      } catch (Exception e) {
         _logger.error("Backup for " + alias + " does not exist.", e);
         return false;
      }

      // Both parts must be present; the key can still be null when the store returns none for the
      // alias.
      if (bkpCertEntry != null && bkpKey != null) {
         try {
            _logger.info("Delete original certificate.");
            // The current entry is deleted before the backup is re-added. If the delete fails,
            // nothing is added and the store is left as it was.
            if (!deleteEntryByAlias(alias, store, server, username, ssoPassword)) {
               _logger.error("Error in deleting certificate.");
               return false;
            }

            _logger.info("Add backup certificate to original store.");
            addPrivateKeyEntry(store, alias, bkpCertEntry.certificateChain, bkpKey, null, false, server, username, ssoPassword);
         } catch (Exception e) {
            _logger.error("Error adding backup certificate back to original store: ", e);
            return false;
         }
         _logger.info("Added backup certificate to original store.");
         return true;
      } else {
         _logger.info("No backup exits.");
         return false;
      }
   }

   /**
    * Renewal order: resolve the host, back up, build a VMCA request, generate a new key pair and
    * certificate, then delete the old entry and add the new one. Last, it updates the
    * lookup-service trust anchor for the machine SSL store or pushes the certificate to the
    * service otherwise. Once the old entry is deleted, failures restore from the backup.
    */
   public boolean renewCertificate(String server, String store, String alias, String username, String ssoPassword) {
      _logger.info("Request to renew certificate. server: " + server + ", store: " + store + ", alias:" + alias);
      String fqdn = VecsUtil.getFqdn(server);
      String machineId = null;

      // Only non-machine certificates need the host id: it goes into the organizational unit of
      // the request and into the later service update.
      if (!store.equalsIgnoreCase(MACHINE_CERT_STORE)) {
         //Non-machine certs need to be published and needs the machineId of the solution/node that hosts the cert
         try {
            machineId = componentManagerServiceImpl.getHostId(fqdn);
         } catch (Exception e) {
            _logger.error("Cannot get GUID of target machine.", e);
            return false;
         }
      }

      //Backup Certificate
      _logger.info("Backing up original certificate.");
      // The backup must succeed before anything changes, because the restore paths below depend on
      // it.
      if (!backupCertificate(server, store, alias, username, ssoPassword)) {
         _logger.error("Failed to back up certificate. Failing to renew.");
         return false;
      }

      _logger.info("Building certificate information");
      //Generate new cert
      Request req = new Request();
      req.setCountry("US");
      // The host name for the new certificate comes from the same getFqdn call used above.
      String hostname = VecsUtil.getFqdn(server);

      if (StringUtil.isNullOrEmpty(hostname)) {
         _logger.error("Hostname is empty.");
         return false;
      } else {

         if (store.equalsIgnoreCase(MACHINE_CERT_STORE)) {
            _logger.info("Generate a new certificate with CN: " + hostname);
            req.setName(hostname);
            if (isIpAddress(hostname))
               req.setIpaddress(hostname);
            else
               req.setDnsname(hostname);
         } else {
            _logger.info("Generate a new certificate with CN: " + alias);
            req.setName(alias);
            req.setOrgunit("mID-" + machineId);
            if (isIpAddress(hostname))
               req.setIpaddress(hostname);
            else
               req.setDnsname(hostname);
         }
      }

      int keyLen = 2048;

      // The validity runs from now to the same instant two years later, using calendar-year
      // addition.
      Date validFrom = new Date();
      Calendar cal = Calendar.getInstance();
      cal.setTime(validFrom);
      cal.add(Calendar.YEAR, 2);
      Date validTo = cal.getTime();

      KeyStore.PrivateKeyEntry pkEntry = null;
      try {
         // A generation failure returns before anything has been deleted, so the original entry
         // and its backup both remain.
         pkEntry = vmcaManager.generateCertificate(LOCALHOST, req, keyLen, validFrom, validTo);
      } catch (Exception e) {
         _logger.error("Error in generating new certificate", e);
         return false;
      }

      // The old certificate's text is captured before deletion because, for the machine SSL store,
      // it is the filter that finds which lookup-service registrations to repoint.
      String oldCertText = "";
      VecsEntry oldCert = getEntryByAlias(store, alias, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2, server, username, ssoPassword);
      oldCertText = VecsUtil.getCertificateText(oldCert.certificateChain);

      //Delete Old Certificate
      _logger.info("Delete original certificate.");
      // If the delete fails, the method stops with the original still in place and the backup
      // already written.
      if (!deleteEntryByAlias(alias, store, server, username, ssoPassword)) {
         _logger.error("Error in deleting certificate.");
         return false;
      }

      try {
         //Replace with new Certificate
         _logger.info("Add new certificate.");
         // The generated chain is cast to X509Certificate[]; if its runtime array type differs,
         // the cast throws and the catch below restores from the backup.
         addPrivateKeyEntry(store, alias, (X509Certificate[])pkEntry.getCertificateChain(), pkEntry.getPrivateKey(),
                            null, false, server, username, ssoPassword);

         if (store.equalsIgnoreCase(MACHINE_CERT_STORE)) {
            String newCertText = VecsUtil.getCertificateText((X509Certificate[])pkEntry.getCertificateChain());

            ServiceRegistration.Filter lookupFilter = new ServiceRegistration.Filter();
            // Every registration whose endpoint trust anchor equals the old certificate text gets
            // the new certificate text as its trust anchor.
            lookupFilter.setEndpointTrustAnchor(oldCertText);
            lookupServiceImpl.setTrustAnchor(lookupFilter, new String[]{newCertText});
         } else {
            //Update Lotus with new Certificate
            _logger.info("Not a Machine cert. Adding to lotus.");
            // The new chain is written to alias+".crt" in the temp folder, and then handed to
            // updateService together with the host id found earlier.
            String filePath = getTempFolder();
            // Rejects aliases that would place the file outside the temp folder, e.g. "../x" or
            // "a/b". The resulting exception is caught below and triggers a restore.
            checkFileInFolder(filePath, alias + CERT_EXTENSTION);
            VecsUtil.writeCertificateToFile((X509Certificate[])pkEntry.getCertificateChain(), filePath, alias + CERT_EXTENSTION);
            // A failed service update restores the backup and reports failure even when the
            // restore also fails.
            if (!VecsUtil.updateService(machineId, server, store, alias, username, ssoPassword, filePath, alias + CERT_EXTENSTION)) {
               _logger.info("Updating lotus failed. Restoring certificate.");
               if (!restoreCertificate(server, store, alias, username, ssoPassword)) {
                  _logger.info("Restore certificate failed.");
               }
               return false;
            }
         }

      } catch (Exception e) {
         _logger.error("Error in adding certificate with private key.", e);

         //Revert Changes
         _logger.info("Restoring old certificate.");
         restoreCertificate(server, store, alias, username, ssoPassword);
         return false;
      }

      _logger.info("Renewed certificate.");
      return true;
   }

   /**
    * Captures the text after the first "CN=" up to the next comma, e.g. "CN=host.example.com,
    * OU=x" gives "host.example.com". Returns an empty string for a null or empty DN or when no
    * "CN=" appears.
    */
   private String getCommonName(String subjectDN) {
      String hint = "";
      if (StringUtil.isNullOrEmpty(subjectDN)) {
         return hint;
      }

      final Pattern pattern = Pattern.compile("CN=([^\\,]*)");
      Matcher matcher = pattern.matcher(subjectDN);
      if (matcher.find()) {
         hint = matcher.group(1);
      }

      return hint;
   }

   /**
    * Same backup, delete, add and propagate sequence as renewCertificate, but with a
    * caller-supplied certificate chain and private key. The chain is checked only after the old
    * entry has been deleted, so every validation failure goes through a restore from the backup.
    */
   public boolean replaceCertificate(String server,
                                     String store,
                                     String alias,
                                     String username,
                                     String ssoPassword,
                                     byte[] certificateBytes,
                                     byte[] keyBytes) {

      _logger.info("Backing up certificate - server: " + server + ", store: " + store + "," + "alias " + alias);
      //Backup Certificate
      if (!backupCertificate(server, store, alias, username, ssoPassword)) {
         _logger.error("Failed to back up certificate. Failing to replace.");
         return false;
      }

      String oldCertText = "";
      // As in renew, this read throws if the alias is missing, and the exception is not caught
      // here.
      VecsEntry oldCert = getEntryByAlias(store, alias, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2, server, username, ssoPassword);
      oldCertText = VecsUtil.getCertificateText(oldCert.certificateChain);

      //Delete Old Certificate
      _logger.info("Delete certificate - server: " + server + ", store: " + store + "," + "alias " + alias);
      if (!deleteEntryByAlias(alias, store, server, username, ssoPassword)) {
         _logger.error("Error in deleting certificate.");
         return false;
      }

      _logger.info("Deleted certificate - server: " + server + ", store: " + store + "," + "alias " + alias);
      // Holds the final result; every failure path inside the try sets it to false before the
      // method returns it.
      boolean bUpdateSuccess = true;
      try {
         X509Certificate[] certificateChain = CertificateUtil.getCertificateChain(certificateBytes);
         // The key bytes are turned into a String with the platform default charset before
         // parsing.
         PrivateKey PrivateKey = CertificateUtil.getPrivateKey(new String(keyBytes));

         //validate cert
         String subject = certificateChain[0].getSubjectDN().getName();
         String certCommonName = getCommonName(subject);

         //If the cert is Machine SSL,
         //either CommonName or one of the SANs of the certificate must match the machine's PNID
         if (store.equalsIgnoreCase(MACHINE_CERT_STORE)) {
            // The PNID is trimmed and lower-cased, while the CN is compared exactly. For a PNID
            // "host.example.com", a CN "HOST.example.com" does not match, and the check then
            // passes only if the SAN list holds the lower-case name.
            String pnid = VecsUtil.getFqdn(server).trim().toLowerCase();
            List<String> subjectAlternativeName = VecsUtil.getSubjectAlternativeNames(certificateChain[0]);
            if (!certCommonName.equals(pnid) && !subjectAlternativeName.contains(pnid)) {
               bUpdateSuccess = false;
               throw new RuntimeException("The certificate's common name or SAN is not same as its PNID.");
            }
         }

         // Every certificate in the chain, not just the leaf, must be valid right now. A notBefore
         // later than notAfter is rejected, and so is a window that does not contain the current
         // time, e.g. a certificate that becomes valid tomorrow.
         for (X509Certificate cert : certificateChain) {
            certCommonName = getCommonName(cert.getSubjectDN().getName());

            Date notBefore = cert.getNotBefore();
            Date notAfter = cert.getNotAfter();

            if (notBefore.after(notAfter)) {
               bUpdateSuccess = false;
               throw new RuntimeException("The certificate: " + certCommonName + " has been expired.");
            }

            if (notBefore.after(Calendar.getInstance().getTime()) || notAfter.before(Calendar.getInstance().getTime())) {
               bUpdateSuccess = false;
               throw new RuntimeException("The certificate: " + certCommonName + ": [validFrom, validTo] should contain the current date.");
            }
         }

         _logger.info("Adding " + alias + " cert to " + server + ", store: " + store);
         addPrivateKeyEntry(store, alias, certificateChain, PrivateKey, null, false, server, username, ssoPassword);

         // For non-machine stores the new chain is written to alias+".crt" and pushed through
         // updateService. Here the host id is looked up only after the new entry was added, so a
         // lookup failure goes to the catch and restores the backup.
         if (!store.equalsIgnoreCase(MACHINE_CERT_STORE)) {
            _logger.info("Not a Machine cert. Also, update lotus using dir-cli.");
            String filePath = getTempFolder();
            checkFileInFolder(filePath, alias + CERT_EXTENSTION);
            VecsUtil.writeCertificateToFile(certificateChain, filePath, alias + CERT_EXTENSTION);
            String pnid = VecsUtil.getFqdn(server);
            String machineId = componentManagerServiceImpl.getHostId(pnid);
            bUpdateSuccess = VecsUtil.updateService(machineId, server, store, alias, username, ssoPassword, filePath, alias + CERT_EXTENSTION);

            // A failed update restores the backup but does not return early; the false flag is
            // returned at the end.
            if (!bUpdateSuccess) {
               _logger.info("Updating lotus failed. Restoring certificate.");
               if (!restoreCertificate(server, store, alias, username, ssoPassword)) {
                  _logger.info("Restore certificate failed.");
               }
            }
         } else {
            // For the machine SSL store, lookup registrations anchored to the old certificate text
            // are repointed to the new text, as in renewCertificate.
            String newCertText = VecsUtil.getCertificateText(certificateChain);
            ServiceRegistration.Filter lookupFilter = new ServiceRegistration.Filter();
            lookupFilter.setEndpointTrustAnchor(oldCertText);
            lookupServiceImpl.setTrustAnchor(lookupFilter, new String[]{newCertText});
         }
      } catch (Exception e) {
         _logger.error("Error in adding certificate with private key.", e);
         _logger.info("Restoring old certificate.");
         restoreCertificate(server, store, alias, username, ssoPassword);
         bUpdateSuccess = false;
         _logger.info("Returning.");
      }
      return bUpdateSuccess;
   }

   /**
    * Uses the directory named by the VMWARE_TMP_DIR environment variable, falling back to "/tmp"
    * when the variable is unset or empty.
    */
   private String getTempFolder() {
      String path = System.getenv(VMWARE_TMP_DIR);
      if (!StringUtil.isNullOrEmpty(path)) {
         return path;
      } else {
         return "/tmp";
      }
   }

   /**
    * Both paths are made canonical, which resolves "..", "." and symbolic links. The target's
    * parent must then be the folder itself, so the file name must stay a single component inside
    * it; otherwise an IllegalArgumentException is thrown.
    */
   private static void checkFileInFolder(String folder, String fileName) throws IOException {
      File base = new File(folder).getCanonicalFile();
      File target = new File(base, fileName).getCanonicalFile();
      if (!base.equals(target.getParentFile())) {
         throw new IllegalArgumentException("Invalid certificate file name: " + fileName);
      }
   }

   /**
    * True for literal IPv4, IPv6 or IPv4-mapped IPv6 addresses as recognized by Apache
    * HttpClient's InetAddressUtils; host names return false.
    */
   private static boolean isIpAddress(String address) {
      boolean result = false;
      if (InetAddressUtils.isIPv4Address(address) || InetAddressUtils.isIPv6Address(address) ||
          InetAddressUtils.isIPv4MappedIPv64Address(address)) {
         result = true;

      }
      return result;
   }

   /**
    * A node is valid when its lower-cased FQDN appears in the component manager's node set. The
    * set lookup is case-sensitive, so node names held in other cases do not match. Any failure,
    * including lookup errors, yields false.
    */
   public boolean isValidNode(String server) {
      try {
         //validate node
         String fqdn = VecsUtil.getFqdn(server).toLowerCase();
         java.util.Set<String> nodes = componentManagerServiceImpl.getNodes();
         if (!nodes.contains(fqdn)) {
            throw new RuntimeException("Node not found.");
         }
      } catch (Exception e) {
         _logger.error("Error validating node. " + e);
         e.printStackTrace();
         return false;
      }

      _logger.info("Node successfully validated.");
      return true;
   }

   /**
    * Checks that every certificate in the chain is currently within its validity window. It then
    * writes the chain to "temp.crt" in the temp folder, publishes it to the directory and
    * refreshes the directory.
    */
   public boolean addTrustedRootCertificate(String server,
                                            String username,
                                            String ssoPassword,
                                            byte[] certificateBytes) {
      boolean result = false;
      _logger.info("Validating certificate.");
      try {
         X509Certificate[] certificateChain = CertificateUtil.getCertificateChain(certificateBytes);
         for (X509Certificate cert : certificateChain) {
            String certCommonName = getCommonName(cert.getSubjectDN().getName());

            Date notBefore = cert.getNotBefore();
            Date notAfter = cert.getNotAfter();

            if (notBefore.after(notAfter)) {
               result = false;
               throw new RuntimeException("The certificate: " + certCommonName + " has been expired.");
            }

            if (notBefore.after(Calendar.getInstance().getTime()) || notAfter.before(Calendar.getInstance().getTime())) {
               result = false;
               throw new RuntimeException("The certificate: " + certCommonName + ": [validFrom, validTo] should contain the current date.");
            }
         }

         //Update Lotus with new Certificate
         _logger.info("Writing certificate to file.");
         String filePath = getTempFolder();
         result = VecsUtil.writeCertificateToFile(certificateChain, filePath, "temp" + CERT_EXTENSTION);
         _logger.info("Publishing to vmDir");

         // The chain is published as a root chain only when it has more than one certificate; a
         // single certificate gives false.
         boolean publishRootCert = (certificateChain.length > 1);
         // The && short-circuits, so publishing is skipped once writing the file failed, and the
         // refresh is skipped once publishing failed.
         result = result && VecsUtil.publishTrustedRootCertificate(certificateBytes, filePath, "temp" + CERT_EXTENSTION, username, ssoPassword, publishRootCert);
         _logger.info("Refreshing VECS");
         result = result && VecsUtil.refreshVmDir();
      } catch (Exception e) {
         // Exceptions are logged and the method returns whatever result held at the moment of the
         // failure.
         _logger.error("Failed to add certificate to trusted roots.", e);
      }

      return result;
   }
}
