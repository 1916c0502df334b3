package com.vmware.vsphere.vcde.scm;

import java.util.Collection;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A set of methods to set or retrieve key value pairs to a configuration store.
 */
public interface ConfigurationStore {

   /**
    * Initialize the store. This initialization is meant for one-time initialization, and while its
    * idempotency may be verified and also needed, it is not verified.
    */
   void initialize();

   /**
    * Get the configuration values from the store.
    * 
    * @return pairs of configuration name, value. Never null, but may be empty.
    */
   Collection<Pair<String, String>> getValues();

   /**
    * Set values in the config.
    * 
    * @param configList pairs of configuration name, value
    */
   void setValues(Collection<Pair<String, String>> configList);

   /**
    * Set the value of a single config.
    * 
    * @param name
    * @param value
    */
   void setValue(String name, String value);
}
