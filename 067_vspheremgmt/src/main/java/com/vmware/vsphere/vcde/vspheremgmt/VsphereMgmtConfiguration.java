package com.vmware.vsphere.vcde.vspheremgmt;

import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.HttpConfigurationUtil;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.concurrent.impl.ExecutorFactory;
import com.vmware.vcloud.vlsi.core.HttpConfigurationFactory;
import com.vmware.vcloud.vlsi.core.VlsiServiceBehaviorContext;
import com.vmware.vcloud.vlsi.core.VlsiServiceContainer;
import com.vmware.vcloud.vlsi.core.internal.ClientConfigurator;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcServiceLocatorFactory;

import java.security.KeyStore;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

/**
 * Configuration for the vsphere management module.
 * <p/>
 * Owns the threadpool used by the platform
 */
public class VsphereMgmtConfiguration {
   private final Logger logger = LoggerHelper.getLogger(VsphereMgmtConfiguration.class.getName());

   @Autowired
   private VcServiceLocatorFactory vcServiceLocatorFactory;

   @Autowired
   private SecurityTokenManager securityTokenManager;

   @Autowired
   private LookupManager lookupManager;

   @Autowired
   private VSphereKeyStore vsphereKeyStore;

   private int maxPoolSize;
   private int keepAliveTime;
   private int queueSize;

   private String threadPoolNamePrefix;
   private int corePoolSize;

   private ExecutorService executor;

   @Required
   public void setQueueSize(int queueSize) {
      this.queueSize = queueSize;
   }

   @Required
   public void setMaxPoolSize(int maxPoolSize) {
      this.maxPoolSize = maxPoolSize;
   }

   @Required
   public void setCorePoolSize(int corePoolSize) {
      this.corePoolSize = corePoolSize;
   }

   @Required
   public void setKeepAliveTime(int keepAliveTime) {
      this.keepAliveTime = keepAliveTime;
   }

   @Required
   public void setThreadPoolNamePrefix(String threadPoolNamePrefix) {
      this.threadPoolNamePrefix = threadPoolNamePrefix;
   }

   /**
    * Initializes vlsi threadpool and solution user.
    */
   public void init() {
      // Runs after all the @Required setters, which supply every pool parameter used here.
      executor = ExecutorFactory.createExecutor(threadPoolNamePrefix, corePoolSize, maxPoolSize, keepAliveTime, queueSize);

      // Installed through a static call, so this pool serves every VLSI service in the process,
      // not just this bean.
      VlsiServiceContainer.setThreadPool(executor);

      // Initialize the client factory with this configuration and the solution user's token manager
      VlsiClientFactory.init(this, securityTokenManager);
   }


   /**
    * Shuts down the threadpool, waiting briefly for termination.
    */
   @PreDestroy
   public void destroy() {
      if (executor != null) {
         // shutdownNow interrupts running tasks and drops queued ones. The wait below is capped at
         // two seconds, and shutdown returns even if tasks are still running.
         executor.shutdownNow();

         try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread shutting down the container still sees the
            // interruption.
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Get the service locator for vpxd server to be used for solution user.
    *
    * @return service locator for vpxd server
    */
   public ServiceLocator getVcServiceLocator() {
      // A null token selects the solution-user locator.
      return getVcServiceLocatorInternal(null);
   }

   /**
    * Get the service locator for vpxd server to be used for a given user
    * primarily by calls which act on behalf of a user
    *
    * @return service locator for vpxd server
    */
   public ServiceLocator getVcServiceLocator(SamlToken userToken) {
      // Rejects null so a missing user token can't fall through to the solution user's
      // credentials.
      Objects.requireNonNull(userToken);
      return getVcServiceLocatorInternal(userToken);
   }

   /**
    * Get the service locator for vpxd server.
    *
    * @param userToken token of the user, or null for the solution user
    * @return service locator for vpxd server
    */
   private ServiceLocator getVcServiceLocatorInternal(SamlToken userToken) {
      ServiceLocator vcServiceLocator = null;
      try {
         ServiceRegistration.Info vcServiceInfo = lookupManager.getLocalVpxdService(true);
         if (vcServiceInfo == null) {
            // A missing vpxd registration surfaces as an unchecked exception rather than a null
            // locator.
            throw new RuntimeException("Failed to getLocalVpxdService");
         } else {
            if (userToken == null) {
               vcServiceLocator = vcServiceLocatorFactory.createForSolutionUser(vcServiceInfo);
            } else {
               vcServiceLocator = vcServiceLocatorFactory.createForGivenUser(vcServiceInfo, userToken);
            }

            if (logger.isTraceEnabled()) {
               logger.trace("Done - retrieved VcServiceLocator, {0}", vcServiceInfo.getServiceId());
            }
         }
      } catch (RuntimeException e) {
         // Rethrow runtime exceptions unchanged
         throw e;
      } catch (Exception e) {
         // Checked exceptions from lookup are wrapped so callers need not declare them; unchecked
         // ones pass through unchanged.
         throw new RuntimeException(e);
      }

      return vcServiceLocator;
   }

   /**
    * Get the service locator for the SPBM service to be used for solution user.
    *
    * @return service locator for SPBM service
    */
   public ServiceLocator getSpbmServiceLocator() {
      try {
         ServiceRegistration.Info spbmServiceInfo = lookupManager.getSpbmServiceInfo(true);
         if (spbmServiceInfo == null) {
            // A missing SPBM registration surfaces as an unchecked exception rather than a null
            // locator.
            throw new RuntimeException("Failed to getSpbmServiceInfo");
         } else {
            ServiceLocator serviceLocator = vcServiceLocatorFactory.createSpbmServiceLocatorForSolutionUser(spbmServiceInfo);
            if (logger.isTraceEnabled()) {
               logger.trace("Done - retrieved SPBM serviceLocator, {0}", spbmServiceInfo.getServiceId());
            }
            return serviceLocator;
         }
      } catch (RuntimeException e) {
         // Rethrow runtime exceptions unchanged
         throw e;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Get the service locator for sca server which is same as vpxd service locator
    * but with the url changed to point to sca
    *
    * @return service locator for sca server
    */
   public ServiceLocator getScaServiceLocator() {
      ServiceLocator scaServiceLocator = this.getVcServiceLocator();
      // Overwrites only the URL on the locator just built, keeping the vpxd credential and
      // thumbprint.
      scaServiceLocator.setUrl(lookupManager.getScaUri().toString());
      return scaServiceLocator;
   }

   /**
    * Get the service locator for the VSM service to be used for solution user.
    *
    * @return service locator for VSM service
    */
   public ServiceLocator getVsmServiceLocator() {
      try {
         ServiceRegistration.Info vsmServiceInfo = lookupManager.getVsmServiceInfo(true);
         if (vsmServiceInfo == null) {
            // A missing VSM registration surfaces as an unchecked exception rather than a null
            // locator.
            throw new RuntimeException("Failed to getVsmServiceInfo");
         } else {
            ServiceLocator serviceLocator = vcServiceLocatorFactory.createVsmServiceLocatorForSolutionUser(vsmServiceInfo);
            if (logger.isTraceEnabled()) {
               logger.trace("Done - retrieved VSM serviceLocator, {0}", vsmServiceInfo.getServiceId());
            }
            return serviceLocator;
         }
      } catch (RuntimeException e) {
         // Rethrow runtime exceptions unchanged
         throw e;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   public HttpConfiguration getHttpConfiguration(ClientConfigurator clientConfigurator) {
      // The trust store must be loaded before any client is configured. Otherwise this fails fast.
      KeyStore keyStore = this.vsphereKeyStore.getTrustStore();
      if (keyStore == null) {
         throw new IllegalStateException("Keystore has not initialized yet");
      }
      HttpConfiguration httpCfgToApply =
         HttpConfigurationUtil.createHttpConfiguration(keyStore, this.vsphereKeyStore.getThumbprintVerifier());

      // A null configurator leaves the trust-store-based configuration unchanged.
      if (clientConfigurator != null) {
         clientConfigurator.customHttpConfig(httpCfgToApply);
      }
      HttpConfigurationFactory.getVerifyingHttpConfiguration(httpCfgToApply);

      return httpCfgToApply;
   }

   public VlsiServiceBehaviorContext getVlsiServiceBehaviorContext() {
      // Returns the process-wide context held by the static container, not one owned by this bean.
      return VlsiServiceContainer.getServiceBehaviorContext();
   }
}
