package com.vmware.vsphere.common.authz.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vsphere.common.authz.AuthorizationServiceUtil;
import com.vmware.vsphere.common.authz.CommonServicesManager;
import com.vmware.vsphere.common.authz.ConfigurationException;
import com.vmware.vsphere.common.authz.HealthStatus;
import com.vmware.vsphere.common.authz.MetadataConnectionManager;
import com.vmware.vsphere.common.authz.PermissionValidator;
import com.vmware.vsphere.common.authz.PrivilegeProvider;
import com.vmware.vsphere.common.authz.SolutionIdentity;
import com.vmware.vsphere.common.authz.SslTrustProvider;
import com.vmware.vsphere.common.cm.impl.LookupServiceUtil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonServicesManagerImpl implements CommonServicesManager {
   /**
    * This is the default value that will be used as the metadata poll period
    * when the necessary constructor is used
    */
   public static final long DEFAULT_METADATA_POLL_PERIOD = 90;

   private static final Logger logger = LoggerFactory.getLogger(CommonServicesManagerImpl.class);

   private PrivilegeProviderImpl privilegeProvider;
   private PermissionValidator permissionValidator;
   private LookupServiceUtil componentManagerUtil;
   private AuthorizationServiceUtil authzUtil;
   private MetadataConnectionManager connMgr;
   private ScheduledExecutorService ownExecutor;

   /**
    * Solution identity holding the credentials and certificate of this solution
    * registration
    */
   private final SolutionIdentity solutionIdentity;

   private ScheduledExecutorService executorForMetadataPoller;
   private final long metadataPollPeriod;
   private final Collection<String> products;

   /**
    * This flag holds the decision whether to use client-side caching of permission evaluations done
    * during filtering
    */
   private final boolean enableAuthzClientSideCaching;

   private SslTrustProvider sslTrustProvider;

   /**
    * Lock to be used for initialization
    */
   private final Object lock = new Object();

   /**
    * Flag to hold if the instance is initialized or not
    */
   private final AtomicBoolean isInitialized = new AtomicBoolean(false);

   /**
    * This constructor creates a solution identity instance
    * based on the supplied key alias, keystore path and password.
    *
    * @param alias Alias of the key to be retrieved from the keystore
    * @param keystorePath Path to the keystore
    * @param keystorePassword Password to the keystore
    * @param keyPassword Password to the key, retrieved by the specified alias
    */
   public CommonServicesManagerImpl(String alias, String keystorePath, String keystorePassword,
         String keyPassword) {
      this(alias, keystorePath, keystorePassword, keyPassword, "JKS");
   }

   /**
    * This constructor creates a solution identity instance
    * based on the supplied key alias, keystore path, password and type.
    *
    * @param solutionUserPrivateKeyAlias Alias of the key to be retrieved from the keystore
    * @param keystorePath Path to the keystore
    * @param keystorePassword Password to the keystore
    * @param keyPassword Password to the key, retrieved by the specified alias
    * @param keystoreType The keystore type {JKS}
    */
   public CommonServicesManagerImpl(String solutionUserPrivateKeyAlias,
         String keystorePath, String keystorePassword, String keyPassword, String keystoreType) {
      this(new SolutionIdentityImpl(keystorePath, keystorePassword,
            keystoreType, solutionUserPrivateKeyAlias, keyPassword), null,
            DEFAULT_METADATA_POLL_PERIOD, null, false, null);
   }

   public CommonServicesManagerImpl(X509Certificate solutionUserCertificate,
         PrivateKey solutionUserPrivateKey) {
      this(solutionUserCertificate, solutionUserPrivateKey, null, DEFAULT_METADATA_POLL_PERIOD,
            null);
   }

   /**
    * This constructor is uses the solution user certificate and key, which were constructed
    * from an <code>X509Certificate</code> and <code>PrivateKey</code> instances.
    * This is useful when the credentials are retrieved not from a key store, but from some fixed
    * location - e.g. after solution registration, from a specific directory,
    * where they are persisted.
    *
    * @param solutionUserCertificate The solution user certificate
    * @param solutionUserPrivateKey The solution user private key
    * @param executorForMetadataPoller Executor service to be used for metadata polling
    * @param metadataPollPeriod Metadata poll period in seconds
    * @param products List of products to limit the metadata to
    */
   public CommonServicesManagerImpl(X509Certificate solutionUserCertificate,
         PrivateKey solutionUserPrivateKey, ScheduledExecutorService executorForMetadataPoller,
         long metadataPollPeriod, java.util.Collection<String> products) {
      this(solutionUserCertificate, solutionUserPrivateKey,
            executorForMetadataPoller, metadataPollPeriod, products, false);
   }

   /**
    * This constructor is uses the solution user certificate and key, which were constructed
    * from an <code>X509Certificate</code> and <code>PrivateKey</code> instances.
    * This is useful when the credentials are retrieved not from a key store, but from some fixed
    * location - e.g. after solution registration, from a specific directory,
    * where they are persisted.
    *
    * @param solutionUserCertificate The solution user certificate
    * @param solutionUserPrivateKey The solution user private key
    * @param executorForMetadataPoller Executor service to be used for metadata polling
    * @param metadataPollPeriod Metadata poll period in seconds
    * @param products List of products to limit the metadata to
    * @param enableAuthzClientSideCaching true if client side caching for authorization is enabled,
    * false otherwise
    */
   public CommonServicesManagerImpl(X509Certificate solutionUserCertificate,
         PrivateKey solutionUserPrivateKey, ScheduledExecutorService executorForMetadataPoller,
         long metadataPollPeriod, java.util.Collection<String> products,
         boolean enableAuthzClientSideCaching) {
      this(solutionUserCertificate, solutionUserPrivateKey, executorForMetadataPoller,
            metadataPollPeriod, products, enableAuthzClientSideCaching, null);
   }

   /**
    * This constructor is uses the solution user certificate and key, which were constructed
    * from an <code>X509Certificate</code> and <code>PrivateKey</code> instances.
    * This is useful when the credentials are retrieved not from a key store, but from some fixed
    * location - e.g. after solution registration, from a specific directory,
    * where they are persisted.
    *
    * @param solutionUserCertificate The solution user certificate
    * @param solutionUserPrivateKey The solution user private key
    * @param executorForMetadataPoller Executor service to be used for metadata polling
    * @param metadataPollPeriod Metadata poll period in seconds
    * @param products List of products to limit the metadata to
    * @param enableAuthzClientSideCaching true if client side caching for authorization is enabled,
    * false otherwise
    * @param metadataConnMgr the metadata connection manager to be used
    */
   public CommonServicesManagerImpl(X509Certificate solutionUserCertificate,
         PrivateKey solutionUserPrivateKey, ScheduledExecutorService executorForMetadataPoller,
         long metadataPollPeriod, java.util.Collection<String> products,
         boolean enableAuthzClientSideCaching, MetadataConnectionManager metadataConnMgr) {
      this(new SolutionIdentityImpl(solutionUserCertificate, solutionUserPrivateKey), executorForMetadataPoller,
         metadataPollPeriod, products, enableAuthzClientSideCaching, metadataConnMgr);
   }

   /**
    * This constructor is uses a solution identity instance containing
    * the a priv key to the solution user certificate and the solution user certificate.
    * This is useful when the configuration is retrieved not from a key store, but from some fixed
    * location - e.g. after solution registration, from a specific directory,
    * where it is persisted.
    *
    * @param solutionIdentity Solution identity instance
    * @param executorForMetadataPoller Executor service to be used for metadata polling
    * @param metadataPollPeriod Metadata poll period in seconds
    * @param products List of products to limit the metadata to
    * @param enableAuthzClientSideCaching true if client side caching for authorization is enabled,
    * false otherwise
    * @param metadataConnMgr the metadata connection manager to be used
    */
   public CommonServicesManagerImpl(
         SolutionIdentity solutionIdentity,
         ScheduledExecutorService executorForMetadataPoller, long metadataPollPeriod,
         java.util.Collection<String> products, boolean enableAuthzClientSideCaching,
         MetadataConnectionManager metadataConnMgr) {
      this(solutionIdentity, executorForMetadataPoller, metadataPollPeriod, products,
            enableAuthzClientSideCaching, metadataConnMgr, null);
   }

   /**
    * This constructor is uses a solution identity instance containing
    * the a priv key to the solution user certificate and the solution user certificate.
    * This is useful when the configuration is retrieved not from a key store, but from some fixed
    * location - e.g. after solution registration, from a specific directory,
    * where it is persisted.
    *
    * @param solutionIdentity Solution identity instance
    * @param executorForMetadataPoller Executor service to be used for metadata polling
    * @param metadataPollPeriod Metadata poll period in seconds
    * @param products List of products to limit the metadata to
    * @param enableAuthzClientSideCaching true if client side caching for authorization is enabled,
    * false otherwise
    * @param metadataConnMgr the metadata connection manager to be used
    * @param sslTrustProvider used by ssl certificate validator
    */
   public CommonServicesManagerImpl(SolutionIdentity solutionIdentity,
      ScheduledExecutorService executorForMetadataPoller, long metadataPollPeriod,
      java.util.Collection<String> products, boolean enableAuthzClientSideCaching,
      MetadataConnectionManager metadataConnMgr, SslTrustProvider sslTrustProvider) {

      Validate.notNull(solutionIdentity);
      Validate.isTrue(metadataPollPeriod >= 0);

      if (products != null) {
         Validate.noNullElements(products);
      }

      this.solutionIdentity = solutionIdentity;
      this.executorForMetadataPoller = executorForMetadataPoller;
      this.metadataPollPeriod = metadataPollPeriod;
      this.products = products;
      this.enableAuthzClientSideCaching = enableAuthzClientSideCaching;
      this.connMgr = metadataConnMgr;
      this.sslTrustProvider = sslTrustProvider;
   }

   /**
    * This constructor is uses a solution identity instance containing
    * the a priv key to the solution user certificate and the solution user certificate.
    * This is useful when the configuration is retrieved not from a key store, but from some fixed
    * location - e.g. after solution registration, from a specific directory,
    * where it is persisted.
    *
    * @param solutionIdentity Solution identity instance
    * @param executorForMetadataPoller Executor service to be used for metadata polling
    * @param metadataPollPeriod Metadata poll period in seconds
    * @param products List of products to limit the metadata to
    * @param metadataConnMgr the metadata connection manager to be used
    * @param permissionValidator the permission validator to be used
    * @param sslTrustProvider used by ssl certificate validator
    */
   public CommonServicesManagerImpl(SolutionIdentity solutionIdentity,
      ScheduledExecutorService executorForMetadataPoller, long metadataPollPeriod,
      java.util.Collection<String> products, MetadataConnectionManager metadataConnMgr,
      PermissionValidator permissionValidator, SslTrustProvider sslTrustProvider) {

      Validate.notNull(solutionIdentity);
      Validate.isTrue(metadataPollPeriod >= 0);

      if (products != null) {
         Validate.noNullElements(products);
      }

      Validate.notNull(permissionValidator);

      this.solutionIdentity = solutionIdentity;
      this.executorForMetadataPoller = executorForMetadataPoller;
      this.metadataPollPeriod = metadataPollPeriod;
      this.products = products;
      this.connMgr = metadataConnMgr;
      this.permissionValidator = permissionValidator;
      this.sslTrustProvider = sslTrustProvider;
      /*
       * By default there is no Client-side caching for services authz
       */
      this.enableAuthzClientSideCaching = false;
   }

   @Override
   public PrivilegeProvider getPrivilegeProvider() {
      init();

      return privilegeProvider;
   }

   @Override
   public PermissionValidator getPermissionValidator() {
      init();

      return permissionValidator;
   }

   public void close() throws InterruptedException, ExecutionException {
      if (!isInitialized.get()) {
         return;
      }

      if (authzUtil != null) {
         try {
            authzUtil.close();
         } catch (Exception e) {
            logger.debug("", e);
         }
         authzUtil = null;
      }

      componentManagerUtil.close();

      connMgr.close();

      if (ownExecutor != null) {
         ownExecutor.shutdown();
      }
   }

   @Override
   public HealthStatus getHealthStatus() {
      try {
         init();
      } catch (ConfigurationException e) {
         logger.debug("Authorization filter is not ready to process requests", e);
      }

      if (isInitialized.get() && privilegeProvider.isInitialized()) {
         return new HealthStatus(
               HealthStatus.StatusCode.GREEN,
               AuthzMessages.msgFactory.buildMessage(
                     "com.vmware.vdcs.vsphere-auth-lib.health.green"));
      }
      return new HealthStatus(HealthStatus.StatusCode.RED,
            AuthzMessages.msgFactory.buildMessage("com.vmware.vdcs.vsphere-auth-lib.health.red"));
   }

   private void init() {
      if (isInitialized.get()) {
         return;
      }

      synchronized (lock) {
         try {
            if (isInitialized.get()) {
               return;
            }

            componentManagerUtil = new LookupServiceUtil(solutionIdentity.getCertificate(),
                  solutionIdentity.getPrivateKey(), sslTrustProvider);

            // null permissionValidator means that no PermissionValidator is injected,
            // only initialized if AuthorizationServiceUtil should be
            if (permissionValidator == null) {
               authzUtil = new AuthorizationServiceUtil(componentManagerUtil,
                     solutionIdentity.getPrivateKey(), enableAuthzClientSideCaching);

               AuthorizationServiceClient authzClient = authzUtil.getAuthzClient();
               permissionValidator = new PermissionValidatorImpl(authzClient);
            }

            if (connMgr == null) {
               connMgr = new MetadataConnectionManagerImpl(componentManagerUtil.getMetadataService());
            }

            if (executorForMetadataPoller == null && metadataPollPeriod > 0) {
               ownExecutor = Executors.newSingleThreadScheduledExecutor();
               executorForMetadataPoller = ownExecutor;
            } else {
               ownExecutor = null;
            }

            privilegeProvider = new PrivilegeProviderImpl(connMgr.getMetadataProvider(),
                  executorForMetadataPoller, metadataPollPeriod, products);

         } catch (Exception e) {
            // Clean up if exception occurs
            if (componentManagerUtil != null) {
               try {
                  componentManagerUtil.close();
               } catch (Exception e2) {
                  logger.debug("", e2);
               }
               componentManagerUtil = null;
            }
            if (authzUtil != null) {
               try {
                  authzUtil.close();
               } catch (Exception e2) {
                  logger.debug("", e2);
               }
               authzUtil = null;
               permissionValidator = null;
            }
            if (connMgr != null) {
               try {
                  connMgr.close();
               } catch (Exception e2) {
                  logger.debug("", e2);
               }
               connMgr = null;
            }
            if (ownExecutor != null) {
               try {
                  ownExecutor.shutdown();
               } catch (Exception e2) {
                  logger.debug("", e2);
               }
               ownExecutor = null;
               executorForMetadataPoller = null;
            }
            throw new ConfigurationException(
                  "Cannot initialize the CommonServicesManager", e);
         }
         isInitialized.set(true);
      }
   }
}
