package com.vmware.vsphere.vcde.scm;

import com.vmware.vcde.concurrent.impl.ExecutorFactory;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.ehcache.Cache;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Impl for {@ref ScmCacheManager}
 */
class ScmCacheManagerImpl implements ApplicationListener<ContextRefreshedEvent>,
               ApplicationEventPublisherAware, ScmCacheManager {

   /**
    * Logger
    */
   private final Logger logger = LoggerHelper.getLogger(ScmCacheManagerImpl.class.getName());

   /**
    * Configuration cache (the store of our memory).
    */
   private Cache<Object, Object> cache;

   /**
    * Configuration store interface to invoke remote calls
    */
   private ConfigurationStore configurationStore;

   // Operation fields
   /**
    * Sync thread used to populate the cache.
    */
   private ExecutorService executorService;

   /**
    * The original delay before the initial sync.
    */
   private long initialSyncDelayMsecs = 10000; // 10 seconds

   /**
    * The sync delay used after the first sync, before the next sync.
    */
   private long periodicSyncDelayMsecs = 120000; // 120 seconds

   /**
    * The maximum time to wait for the executor to shutdown.
    */
   private final long SHUTDOWN_TIMEOUT_MSECS = 2000;

   /**
    * Set to true to ask the sync thread to exit.
    */
   private volatile boolean shutdownNow = false;

   /**
    * Used to publish the even when SCM values are available.
    */
   private ApplicationEventPublisher publisher;

   // ===== Spring/Java Bean methods =====//

   // Spring setter injected fields
   /**
    * Sets required cache implementation, injected by DI.
    *
    * @param cache Non-null cache implementation. This is injected into the spring
    *           application context using XML.
    */
   @Required
   public void setCache(Cache<Object, Object> cache) {
      this.cache = cache;
   }

   /**
    * Sets the required implementation of the configuration store.
    * 
    * @param configurationStore Non-null configuration store implementation. This is injected into
    *           the spring application context using XML.
    */
   @Required
   public void setConfigurationStore(ConfigurationStore configurationStore) {
      this.configurationStore = configurationStore;
   }
   
   /**
    * Optional param.
    * 
    * @param delayMsecs Delay in msecs (ms) of the initial sync.
    */
   public void setInitialSyncDelayMsecs(long delayMsecs) {
      initialSyncDelayMsecs = delayMsecs;
   }

   /**
    * Optional param.
    * 
    * @param delayMsecs Delay in msecs (ms) of the subsequent syncs.
    */
   public void setPeridocSyncDelayMsecs(long delayMsecs) {
      periodicSyncDelayMsecs = delayMsecs;
   }

   /*
    * (non-Javadoc) Implementation of the method in the {@ref ApplicationEventPublisherAware}
    */
   @Override
   public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
      this.publisher = publisher;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void clearCache() {
      this.cache.clear();
   }

   /*
    * (non-Javadoc) Implementation of method in the {@ref ApplicationListener}
    */
   @Override
   public void onApplicationEvent(ContextRefreshedEvent event) {
      logger.debug("{0} started", this);
      // Each call to start() creates a new single-thread executor and a new sync loop, so only
      // the first ContextRefreshedEvent received starts the loop.
      if (executorService == null) {
         start();
      }
   }

   /**
    * Starts the sync thread.
    */
   public void start() {
      String threadNamePrefix = this.getClass().getSimpleName();
      // One thread, which runs doSyncLoop until destroy() sets shutdownNow or the thread is
      // interrupted.
      executorService = ExecutorFactory.createExecutor(threadNamePrefix, 1);
      executorService.execute(new Runnable() {
         @Override
         public void run() {
            // Inside the anonymous Runnable, this is the Runnable rather than the manager, so the
            // log shows the Runnable's own toString().
            logger.debug("Initializing {0}", this);
            doSyncLoop();
         }
      });
   }

   /**
    * Invoked by the spring framework.
    */
   @PreDestroy
   public void destroy() {
      // The volatile flag is set before interrupting, so the loop still ends after its current
      // pass if the interrupt is swallowed during a remote call rather than during sleep.
      shutdownNow = true;
      if (executorService != null) {
         // Interrupts the sync thread, then waits at most 2000 ms. It returns after that even if a
         // remote call is still running.
         executorService.shutdownNow();
         try {
            executorService.awaitTermination(SHUTDOWN_TIMEOUT_MSECS, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      }
   }

   /*
    * (non-Javadoc) Sets the string representation of this class. Useful for logging.
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // This dereferences configurationStore, so it needs the injected store and is also used by
      // every log line in this class.
      return String.format("ScmCacheManagerImpl<%s>", configurationStore.toString());
   }


   // ===== Public methods to publish to users of cache =====//

   /*
    * (non-Javadoc)
    * 
    * @see ScmCacheManager#getObject(java.lang.String)
    */
   @Override
   public Object getObject(String key) {
      Object resultValue = cache.get(key);
      if (resultValue != null) {
         logger.trace("Cache hit for key {0}, value {1} on {2}", key, resultValue.toString(), this);
         return resultValue;
      }
      logger.trace("Key {0} does not exist in {1}: null returned", key, this);
      return null;

   }

   /*
    * (non-Javadoc)
    * 
    * @see ScmCacheManager#putObject(java.lang.String, java.lang.Object)
    */
   @Override
   public void putObject(String key, Object value) {
      // Null or empty keys and null values are rejected before anything is written.
      if (StringUtils.isEmpty(key)) {
         throw new IllegalArgumentException("key");
      }
      if (value == null) {
         throw new IllegalArgumentException("value");
      }

      logger.debug("Writing key {0} value {1} to configuration store {2} and cache", key,
                   value.toString(), this);
      // The store is written first. If that throws, the cache is left unchanged. The store
      // receives value.toString(), while the cache keeps the original object until a later sync
      // replaces it with the fetched String.
      configurationStore.setValue(key, value.toString());
      cache.put(key, value);

   }

   /**
    * The method that is invoked repeatedly for 2 purposes
    * <ol>
    * <li>On startup, to start the refresh cycle when
    * {@link ScmClient.initialize()} and {@link ScmClient.getValues()} does not throw an error on
    * first attempt.</li>
    * <li>Periodically to ensure cache freshness</li>
    * </ol>
    */
   private void doSyncLoop() {
      // The first sync runs immediately. initialSyncDelayMsecs is the retry interval until a sync
      // succeeds, and every later pass waits periodicSyncDelayMsecs. With the defaults, failures
      // retry every 10 s, then refreshes run every 120 s.
      long sleepTime = initialSyncDelayMsecs;
      boolean published = false;
      while (!shutdownNow) {
         if (performSync()) {
            // The ready event is published exactly once, after the first successful sync. Later
            // successes or failures never publish it again.
            if (!published) {
               // On the first sync, publish the event to indicate SCM is ready
               publisher.publishEvent(new RemoteConfigurationReadyEvent(this));
               published = true;
            }
            // Once a sync has succeeded, the periodic delay stays in use even if later syncs fail.
            sleepTime = periodicSyncDelayMsecs;
         }
         try {
            Thread.sleep(sleepTime);
         } catch (InterruptedException e) {
            // Restore the interrupt status and end the loop. An interrupt from destroy() normally
            // arrives here, during the sleep.
            Thread.currentThread().interrupt();
            shutdownNow = true;
         }
      }
   }

   /**
    * The method that does the actual SCM service sync.
    * <ol>
    * <li>Invoke the initialize on config store.</li>
    * <li>Invoke populateCache, which retrieves values from the config store.</li>
    * </ol>
    * 
    * @return true, iff the above 2 sync methods succeeds.
    */
   private boolean performSync() {
      try {
         // initialize() is called on every pass. For ScmClient it only registers until
         // registration succeeds, so a failed registration is retried on the next pass.
         configurationStore.initialize();
         populateCache();
         return true;
      } catch (Exception e) {
         logger.warn("{0} exception thrown. Not able to invoke populateCache for {1}: {2}.  Retrying after delay",
                     e.getClass().getSimpleName(), configurationStore.toString(), e.getMessage());
      }
      return false;
   }

   /**
    * Method that populates the local cache with values from the configuration store.
    */
   private void populateCache() {
      int count = 0;
      // Entries are only added or overwritten. Keys the store no longer returns stay in the cache
      // with their last value.
      Collection<Pair<String, String>> configurationValues = configurationStore.getValues();
      for (Pair<String, String> item : configurationValues) {
         if (logger.isDebugEnabled()) {
            // Check backend in case of changes in config and log
            Object oldValue = this.cache.get(item.getLeft());
            if (oldValue != null) {
               String newValue = item.getRight();
               // A value cached by putObject that is not a String never equals the fetched String,
               // so it is logged as changed.
               if (!newValue.equals(oldValue)) {
                  logger.debug("Configuration (name: {0}, value: {1}) has been set (was: {2})",
                               item.getLeft(), newValue, oldValue);
               }
            }
         }
         // Later pairs with the same name overwrite earlier ones within one sync.
         this.cache.put(item.getLeft(), item.getRight());
         count++;
      }
      if (logger.isTraceEnabled()) {
         logger.trace("Populate cache {0} completed: {1} value(s) retrieved", this, count);
      }
   }
}
