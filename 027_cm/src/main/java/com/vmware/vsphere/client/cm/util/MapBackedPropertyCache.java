/*
 * Concrete property cache whose per-property maps all live in one concurrent map owned by this
 * instance; timeouts pass straight to the base cache.
 */
package com.vmware.vsphere.client.cm.util;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapBackedPropertyCache<T> extends PropertyCache<T>{
   public MapBackedPropertyCache() {
       super();
   }
   
   public MapBackedPropertyCache(int timeoutS) {
      super(timeoutS);
   }
   
   /**
    * Property name to per-item map of timestamped values.
    */
   private final ConcurrentHashMap<String, HashMap<T, ExpirableData>> _rootMap = new 
         ConcurrentHashMap<String, HashMap<T,ExpirableData>>();

   @Override
   protected ConcurrentHashMap<String, HashMap<T, ExpirableData>> getRootMap() {
      return _rootMap;
   }
}
