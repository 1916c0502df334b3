package com.vmware.vise.util.client.configuration;

/**
 * The settings of the web client.
 */
public interface ConfigurationService {
   /**
    * @return the value of the setting, null when it is not set
    */
   String getProperty(String name);

   /**
    * Sets a setting for the rest of the server's run.
    */
   void addProperty(String name, String value);
}
