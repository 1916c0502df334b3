package com.vmware.vcde.configuration;

import org.apache.commons.configuration.Configuration;

/**
 * The service's configuration: typed values by key, as a commons-configuration Configuration.
 */
public interface ConfigurationService extends Configuration {

   /**
    * Lets a configuration that is saved automatically take its values from the given one.
    */
   void setAutoSaveConfig(Configuration srcConfig);
}
