package com.vmware.vsphere.vcde.scm;

/**
 * Cache interface for SCM. Any property modules need to retrieve a
 * remote configuration (retrieved from an SCM service) should use this
 * to retrieve cached values. Put should be used lightly.
 */
public interface ScmCacheManager {

   /**
    * Retrieve a single object from the cache
    * 
    * @param key
    * @return value or null if not found
    */
   Object getObject(String key);

   /**
    * Put the object to the cache and scm store. On call, the corresponding
    * SCM vmodl is set and the local cache updated.
    * @param key
    * @param value
    */
   void putObject(String key, Object value);

   /**
    * Reset the cache. This should not be called, and is present for testing.
    */
   void clearCache();
   
}
