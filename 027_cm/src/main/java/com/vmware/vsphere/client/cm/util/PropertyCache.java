package com.vmware.vsphere.client.cm.util;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache class for single- or multi-valued properties.
 *
 * @param <T> type of the keys used to identify the items to which the properties correspond
 */
public abstract class PropertyCache<T> {
   public static final String SINGLETON_PROPERTY = "__singleton";

    /** Default property expiration timeout. */
   private static final int DEFAULT_EXPIRATION_TIMEOUT_SECONDS = 2;

   /**
    * Holds a value with an absolute expiry on the System.nanoTime clock, which wall-clock changes
    * do not move.
    */
   protected static class ExpirableData  {
       final long expirationTimestamp;
       final Object data;

       ExpirableData(int validitySeconds, Object value) {
           // The long factor makes the product long, so large timeouts do not wrap as int.
           // Example: the 2 s default gives now + 2,000,000,000 ns.
           expirationTimestamp = System.nanoTime() + validitySeconds * ((long) 1e9);
           data = value;
       }

       boolean hasNotExpired() {
           return System.nanoTime() < expirationTimestamp;
       }
   }
   
   private final int _expirationTimeoutSeconds;
   
   public PropertyCache() {
      this(DEFAULT_EXPIRATION_TIMEOUT_SECONDS);
   }

   public PropertyCache(int timeoutS) {
       _expirationTimeoutSeconds = timeoutS;
   }

   protected abstract ConcurrentHashMap<String, HashMap<T,ExpirableData>> getRootMap();

   /**
    * Retrieves a given property for (usually) all items in a collection.
    *
    * @param objects a set of items to get the property for
    * @param propertyName fully qualified name of the property to retrieve
    * @return value of the requested property if all given objects have recently-enough values stored
    *    in the cache; {@code null} otherwise
    */
   public Object[] getProperty(T[] objects, String propertyName) {
       HashMap<T, ExpirableData> cache = getMapForProperty(propertyName);
       // No entries for this property yet, so nothing can be served.
       if (cache.isEmpty()) {
           return null;
       }
 
       final Object[] result = new Object[objects.length];
       for (int i = 0; i < objects.length; i++) {
           result[i] = getPropertyFromMap(cache, objects[i]);
           // All-or-nothing: one missing or expired item, or a stored null value, makes the whole
           // call return null. An empty objects array returns an empty array if the property has
           // entries.
           if (result[i] == null) {
               return null;
           }
       }

       return result;
   }

   /**
    * Retrieves a given property for a given item.
    *
    * @param object the item to get the property for
    * @param propertyName fully qualified name of the property to retrieve
    * @return value of the requested property if the given object has a recent-enough value stored
    *    in the cache; {@code null} otherwise
    */
   public <C> C getProperty(T object, String propertyName) {
      HashMap<T, ExpirableData> cache = getMapForProperty(propertyName);
      // The cast to C is unchecked; a wrong type fails at the caller's assignment.
      return getPropertyFromMap(cache, object);
   }

   /**
    * Clears all cached data.
    */
   public void clear() {
       getRootMap().clear();
   }
   
   /**
    * Stores a value for a property of given objects.
    *
    * @param objects items to store the property of; this must have the same length as the values param
    * @param propertyName fully qualified property name
    * @param values new values of the respective properties; this must have the same length as the
    *    objects param
    */
    public void setProperty(T[] objects, String propertyName, Object[] values) {
       // Checked only with assertions enabled; otherwise a shorter values array throws
       // ArrayIndexOutOfBoundsException and extra values are ignored.
       assert objects.length == values.length;
       
       HashMap<T, ExpirableData> cache = getMapForProperty(propertyName);
       for (int i = 0; i < objects.length; i++) {
           setPropertyOnMap(cache, objects[i], values[i], _expirationTimeoutSeconds);
       }
    }

   /**
    * Stores a value for a given property of a given object.
    *
    * @param object item to store the property of
    * @param propertyName fully qualified property name
    * @param value new value of the respective property
    */
    public void setProperty(T object, String propertyName, Object value) {
       HashMap<T, ExpirableData> cache = getMapForProperty(propertyName);
       setPropertyOnMap(cache, object, value,  _expirationTimeoutSeconds);
    }

   private HashMap<T, ExpirableData> getMapForProperty(String propertyName) {
       final ConcurrentHashMap<String, HashMap<T, ExpirableData>> rootMap = getRootMap();
       // putIfAbsent keeps the first map inserted when threads race, so every caller gets the same
       // instance. Reads also create the empty per-property map.
       if (!rootMap.containsKey(propertyName)) {
           rootMap.putIfAbsent(propertyName, new HashMap<T, ExpirableData>());
       }
       
       return rootMap.get(propertyName);
   }
   
   private <C> C getPropertyFromMap(HashMap<T, ExpirableData> map, T key) {
       ExpirableData cacheEntry;
       synchronized (map) {
           if (!map.containsKey(key)) {
               return null;
           }
           cacheEntry = map.get(key);
       }
       // Expired entries are not removed; they stay until overwritten or clear() is called.
       if (!cacheEntry.hasNotExpired()) {
           return null;
       }

       return (C) cacheEntry.data;
   }

   private void setPropertyOnMap(HashMap<T, ExpirableData> map, T key, Object value, int validityS) {
       // Every store restarts the validity window for that key.
       synchronized (map) {
           map.put(key, new ExpirableData(validityS, value));
       }
   }
}
