package com.vmware.vsphere.vcde.scm;

import com.vmware.vim.binding.sca.configuration.Configuration;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.sca.configuration.ConfigurationUpdate;
import com.vmware.vim.binding.sca.configuration.Parameter;
import com.vmware.vim.binding.sca.configuration.ServiceConfigurationManager;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.response.ResponseError;
import com.vmware.vim.binding.sca.configuration.response.UpdateResponse;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A class that uses SCM vmodl APIs to set/get config values. This is implemented by invoking vmodl
 * methods on the {@link com.vmware.vim.binding.sca.configuration.ServiceConfigurationManager} set
 * retrieved from the scm endpoint.
 * 
 */
public class ScmClient implements ConfigurationStore {

   // Constants
   /**
    * Logger
    */
   private static final Logger logger = LoggerHelper.getLogger(ScmClient.class.getName());

   /**
    * The service name (SCM) used for the create service config service resource call.
    */
   private static final String SERVICE_NAME = "content-library";

   /**
    * The productID of the service to register
    */
   private static final String PRODUCT_ID = "com.vmware.cis";

   /**
    * The typeID of the service to register
    */
   private static final String TYPE_ID = "cis.cls";

   /**
    * Timeout in seconds for scm config calls.
    */
   private static final int SCM_METHOD_TIMEOUT_SECS = 30;

   /**
    * Factory used to borrow a scm handle. This handle can be used to get service configuration
    * manager.
    */
   @Autowired
   protected ScmHandleFactory scmHandleFactory;

   /**
    * Flag used to decide if the service is registered or not. Invoking set/get calls requires a
    * registration first.
    */
   private volatile boolean isRegistered = false;

   /**
    * The mapped configuration keys to their configuration driver resource key. Each configuration
    * driver may manage many configurations, indicated by it's resourceKey. Mapped key is the name
    * of configuration 'key' and raw value is the 'resourceKey' string.
    */
   private HashMap<String, String> configToResourceKeyMap = new HashMap<String, String>(32);

   /**
    * List of configuration definitions supported by this service. This is injected using spring
    */
   private ConfigurationDefinition[] configDefinitions = null;

   // ===== Spring/Java Bean methods =====//

   /**
    * Returns the array of ConfigurationDefinition objects that are registered to SCM service using
    * this client {@see
    * com.vmware.vim.binding.sca.configuration.ServiceConfigurationManager#setDefinitions}
    * @return the configDefinitions
    */
   public ConfigurationDefinition[] getConfigDefinitions() {
      return configDefinitions;
   }

   /**
    * Set the configuration definitions, normally by DI using spring.
    * 
    * @param svcConfigDefinitions This is a list of unique configuration definitions to be
    *           registered with SCM service.
    */
   @Autowired
   public void setConfigDefinitions(List<ScmConfigDefinition> svcConfigDefinitions) {

      // A null list leaves configDefinitions null and the key map empty, so register() sends null
      // definitions and every setValues call fails with key not found.
      if (svcConfigDefinitions != null) {
         // Array order follows the list order. The key-to-resource map is built afterwards from
         // this array.
         configDefinitions = new ConfigurationDefinition[svcConfigDefinitions.size()];
         int i = 0;
         for (ScmConfigDefinition def : svcConfigDefinitions) {
            configDefinitions[i++] = def.getDefintion();
         }

         // Populate config key to resource key mapping
         initializeConfigToResourceKeyMap();

      } else {
         logger.warn("No configuration definitions found! This will fail scm property updates.");
      }
   }

   /*
    * (non-Javadoc) Sets the string representation of this class. Useful for logging.
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Uses only constants, so it can be called in any state, including inside exception
      // messages.
      return String.format("%s<%s,%s>", getClass().getSimpleName(), PRODUCT_ID, TYPE_ID);
   }

   /**
    * Implement the callable target interface using SCM FutureExecutions.
    */
   private abstract static class FutureExecutor<T> {
      protected final Future<T> future;

      @SuppressWarnings({ "unchecked", "rawtypes" })
      FutureExecutor() {
         // Each instance owns a fresh future, so each remote call needs its own FutureExecutor.
         this.future = (Future) new BlockingFuture();
      }

      public abstract void doWork();

      public T run(int timeoutSecs) throws InterruptedException, ExecutionException,
                   TimeoutException {
         // doWork() must pass future to the asynchronous call. run() then blocks up to the
         // timeout, throwing TimeoutException on expiry or ExecutionException when the call fails.
         doWork();
         return future.get(timeoutSecs, TimeUnit.SECONDS);
      }

      public T run() throws InterruptedException, ExecutionException, TimeoutException {
         // Default timeout is 30 seconds per remote call.
         return run(SCM_METHOD_TIMEOUT_SECS);
      }
   }


   // ===== Public methods to publish to users of SCM =====//

   /*
    * (non-Javadoc) Implements
    * {@link com.vmware.vsphere.vcde.scm.ConfigurationStore#initialize()}
    */
   @Override
   public void initialize() {
      // After the first successful registration this is a no-op, so calling it on every sync pass
      // costs nothing.
      if (!isRegistered) {
         register();
      }
   }

   /**
    * A simple guard if get/set calls can be performed using in the registration state.
    * 
    * @param isGet true if get, false is set
    */
   private void checkIsRegistered(boolean isGet) {
      if (!isRegistered) {
         // Reads are allowed before registration and only log a warning. Writes throw
         // IllegalStateException, so putObject fails until the first successful sync has
         // registered the service.
         if (isGet) {
            // Let Gets go through, but log a warning.
            logger.warn("SCM service is not initialized, using default values for the getValue() calls.");
         } else {
            throw new IllegalStateException(String.format("Service %s not ready: setValues called before initialize()",
                                                          this.toString()));
         }
      }
   }

   /**
    * Returns the service name to be registered with service configuration manager.
    * 
    * @return an instance of the service name registered with SCM.
    */
   private String getServiceName() {
      return SERVICE_NAME;
   }

   /**
    * The service is registered to be one called "content-library". After the successful
    * registration calls may be performed to setValues and getValues.
    */
   @SuppressWarnings("unused")
   private void register() {
      if (isRegistered) {
         return;
      }

      // The handle is borrowed for this one call and closed by try-with-resources, including when
      // the call fails.
      try (ScmHandle scmHandle = scmHandleFactory.borrow()) {

         final ServiceConfigurationManager scm = scmHandle.getServiceConfigurationManager();
         final String serviceId = getServiceName();

         new FutureExecutor<Void>() {
            @Override
            public void doWork() {
               // All definitions are sent in one call under the service name "content-library".
               scm.setDefinitions(serviceId, configDefinitions, future);
            }

         }.run();
         logger.info("{0} registered", this.toString());
         // Set only after setDefinitions completed without error, so a failed or timed-out attempt
         // leaves the flag false and is retried.
         isRegistered = true;

      } catch (InterruptedException e) {
         // Restore the interrupt status before wrapping, so callers further up still see the
         // interrupt.
         Thread.currentThread().interrupt();
         throw new ConfigurationException(String.format("%s: InterruptedException while registering configuration resource",
                                                        this), e);
      } catch (Exception e) {
         // Catches TimeoutException, ExecutionException
         throw new ConfigurationException(String.format("%s: failed to register configuration resource",
                                                        this), e);
      }

   }

   /*
    * (non-Javadoc) Implements
    * {@link com.vmware.vsphere.vcde.scm.ConfigurationStore#setValue(java.lang.String, java.lang.String)}
    */
   @Override
   public void setValue(String fieldName, String fieldValue) {
      // A single-entry list; validation and the remote call happen in setValues.
      List<Pair<String, String>> configs = Arrays.asList(Pair.<String, String> of(fieldName,
                                                                                  fieldValue));
      setValues(configs);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.vsphere.vcde.scm.ConfigurationStore#setValues(java.util.Collection)
    */
   @Override
   public void setValues(Collection<Pair<String, String>> configList) {

      // Fails before validation or any remote call when the service is not yet registered.
      checkIsRegistered(false);
      ArrayList<Parameter> paramList = new ArrayList<Parameter>();
      // The first key's resource key is used for the whole update. Every other key must map to the
      // same one, or the update is rejected before any remote call.
      String resourceKey = "";
      for (Pair<String, String> config : configList) {

         if (config.getLeft() != null) {

            // Configuration managed by SCM service is linked to some resource,
            // we need the resource keys of all configurations.
            if (StringUtils.isEmpty(resourceKey)) {
               // An unknown key throws ConfigurationException here, before any remote call.
               resourceKey = getConfigurationDriverResourceKey(config.getLeft());
               logger.debug("Configuration driver resource key set to {0} for config {1}",
                            resourceKey, config.getLeft());
            } else {
               // All configurations defined belong to same config driver.
               if (!resourceKey.equals(getConfigurationDriverResourceKey(config.getLeft()))) {
                  throw new ConfigurationException(String.format("%s: all configs in a single scm update should have the same resource key, key %s differs.",
                                                                 this, config.getLeft()));
               }
            }
         } else {
            // Validation throws on the first bad pair, so nothing is sent for a list that is only
            // partly valid.
            throw new IllegalArgumentException(String.format("%s: null key not allowed", this));
         }
         if (config.getRight() != null) {
            Parameter newParam = new Parameter();
            newParam.setName(config.getLeft());
            newParam.setValue(config.getRight());
            paramList.add(newParam);
         } else {
            throw new IllegalArgumentException(String.format("%s: null value not allowed for key %s",
                                                             this, config.getLeft()));
         }
      }
      // An empty configList passes validation and sends an update with an empty resource key and
      // no parameters.
      ConfigurationUpdate configUpdate = new ConfigurationUpdate();
      UpdateResponse updateResponse;

      try (ScmHandle scmHandle = scmHandleFactory.borrow()) {
         final ServiceConfigurationManager scm = scmHandle.getServiceConfigurationManager();
         final String serviceId = getServiceName();

         configUpdate.setResourceKey(resourceKey);
         // Every pair goes in as an addition within one update call.
         configUpdate.setAdd(paramList.toArray(new Parameter[] {}));

         updateResponse = new FutureExecutor<UpdateResponse>() {
            @Override
            public void doWork() {
               scm.update(serviceId, configUpdate, future);
            }
         }.run();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new ConfigurationException(String.format("%s: InterruptedException while setting values",
                                                        this), e);
      } catch (Exception e) {
         // Catches TimeoutException, ExecutionException
         throw new ConfigurationException(String.format("Failed to set config values for %s", this),
                                          e);

      }

      // A null response is treated as a failure rather than as success.
      if (updateResponse == null) {
         throw new IllegalStateException(String.format("Received null updateResponse for setValues for %s",
                                                       this.toString()));
      }

      if (updateResponse.isSuccess()) {
         logger.trace(String.format("%d config values set successful for %s", paramList.size(),
                                    this));
      } else {
         // All error messages are joined, one per line, into a single ConfigurationException.
         // Because this throws, putObject skips its cache write.
         assert (updateResponse.getErrors() != null);

         StringBuilder sb = new StringBuilder();
         for (ResponseError error : updateResponse.getErrors()) {
            sb.append(error.getError().getMessage() + "\n");
         }

         throw new ConfigurationException(sb.toString());
      }
   }

   /**
    * Gets resourceKey for a configuration. Resource keys are used to group configuration. If no
    * Resource key found, a ConfigurationException is thrown.
    * 
    * @param configKeyName
    * @return the resource key of the configuration
    */
   private String getConfigurationDriverResourceKey(String configKeyName) {
      if (configToResourceKeyMap == null) {
         throw new ConfigurationException("Configuration Definitions not cached in map.");
      }

      // Only property names from the injected definitions are known here. Any other key is
      // rejected.
      if (configToResourceKeyMap.containsKey(configKeyName)) {
         return configToResourceKeyMap.get(configKeyName);
      } else {
         throw new ConfigurationException(String.format("%s: key not found in configuration definitions.",
                                                        configKeyName));
      }
   }

   /**
    * Initializes mapping of configuration key to its resource key. Resource key is used to update
    * configurations and they are grouped together.
    */
   private void initializeConfigToResourceKeyMap() {
      if (this.configDefinitions == null) {
         throw new ConfigurationException("Configuration Definitions not set.");
      }
      for (ConfigurationDefinition def : this.configDefinitions) {
         for (PropertyDescriptor property : def.getMetadata().getProperties()) {
            // A property name defined under two resource keys keeps the later definition's key,
            // since put overwrites.
            configToResourceKeyMap.put(property.getName(), def.getResourceKey());
         }
      }
   }

   /**
    * {@inheritDoc} {@see ScmClient#getValues} The exceptions and list of pairs returned have the
    * same semantics and expectations.
    */
   @Override
   public Collection<Pair<String, String>> getValues() {

      // Before registration this still calls the service and only logs a warning.
      checkIsRegistered(true);
      List<Pair<String, String>> retval = new LinkedList<Pair<String, String>>();

      Configuration[] configurations;

      try (ScmHandle scmHandle = scmHandleFactory.borrow()) {
         final ServiceConfigurationManager scm = scmHandle.getServiceConfigurationManager();
         final String serviceId = getServiceName();

         configurations = new FutureExecutor<Configuration[]>() {
            @Override
            public void doWork() {
               scm.getConfigurations(serviceId, future);
            }
         }.run();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new ConfigurationException(String.format("%s: InterruptedException while getting values",
                                                        this), e);
      } catch (Exception e) {
         // Catches TimeoutException, ExecutionException
         throw new ConfigurationException(String.format("%s: failed to get config values", this), e);
      }

      // A null array is treated as a failure. ScmCacheManagerImpl.performSync catches it and
      // retries after the delay.
      if (configurations == null) {
         throw new IllegalStateException(String.format("Received null configurations for getValues for %s",
                                                       this.toString()));
      }

      // Parameters from all configurations are flattened into one ordered list. Duplicate names
      // are kept, and the later one wins when the cache is filled.
      for (Configuration configuration : configurations) {
         for (Parameter parameter : configuration.getParameters()) {
            String pName = parameter.getName();
            String pValue = parameter.getValue();
            // Null values are dropped, so the cache keeps whatever value it already had for that
            // key.
            if (pValue != null) {
               if (logger.isTraceEnabled()) {
                  logger.trace(String.format("%s: %s = %s",
                                             this, pName, pValue));
               }
               retval.add(Pair.of(pName, pValue));
            } else {
               logger.warn(String.format("%s: returned null value for key %s",
                                         this, pName));
            }
         }
      }
      return retval;

   }

}
