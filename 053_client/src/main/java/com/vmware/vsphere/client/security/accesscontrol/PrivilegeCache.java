package com.vmware.vsphere.client.security.accesscontrol;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.vise.util.session.SessionUtil;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ArrayUtils;

/**
 * This class is caching the request and result of privilege providers.
 * The privileges cache is stored in user's session. Maximum cache size can hold
 * {@link PrivilegeCache#MAXIMUM_CACHE_SIZE} entities and maximum age of cached
 * entity is given by {@link PrivilegeCache#MAXIMUM_CACHE_AGE_IN_MINUTES}.
 */
public class PrivilegeCache {
   /**
    * Each session cache holds at most 100 entries and drops each entry 30 minutes after it was
    * written.
    */
   private static final long MAXIMUM_CACHE_SIZE = 100L;
   private static final long MAXIMUM_CACHE_AGE_IN_MINUTES = 30L; // Minutes
   
   private static final String GRANTED_PRIVILEGES_CACHE_KEY =
         "granted.privileges.cache.key";
   
   private static final String HAS_PRIVILEGES_CACHE_KEY =
         "has.privileges.cache.key";

   /**
    * Create a cache and store it in the session, unless another one is
    * already there.
    */
   @SuppressWarnings("unchecked")
   private <K, V> Cache<K, V> createCacheInstance(String cacheKey) {
      // A fresh cache is built even when one may already exist. setDataIfAbsent decides which
      // instance is kept, so concurrent callers end up sharing the session's cache.
      Cache<K, V> cache = CacheBuilder.newBuilder()
            .maximumSize(MAXIMUM_CACHE_SIZE)
            .expireAfterWrite(MAXIMUM_CACHE_AGE_IN_MINUTES, TimeUnit.MINUTES)
            .build();
      Object tmp = SessionUtil.setDataIfAbsent(cacheKey, cache);
      if (tmp != null) {
         // retrieved existing privilege cache from session
         cache = (Cache<K, V>) tmp;
      }

      return cache;
   }

   /**
    * Returns the cache stored in the session, creating it when missing.
    */
   @SuppressWarnings("unchecked")
   private <K, V> Cache<K, V> getCacheFromSession(String cacheKey) {
      // This cast is unchecked, so each key must always store a cache of the key and value types
      // its callers expect.
      Cache<K, V> cache = (Cache<K, V>) SessionUtil.getData(cacheKey);
      if (cache == null) {
         return createCacheInstance(cacheKey);
      }

      return cache;
   }

   /**
    * Retrieves cached granted privileges for the given <code>objectIds</code>.
    * If any of the granted privileges could not be found in the cache then
    * <code>null</code> is returned. This allows the privilege service to have
    * the complete list of <code>objectIds</code> which need to be queried.
    *
    * @param objectIds objects of which the granted privileges are determined.
    * @return A 2D array containing the grated privileges for each of the
    *         corresponding <code>objectIds</code>. <code>null</code> if any
    *         cache misses are detected.
    */
   public String[][] get(Object[] objectIds) {
      // An empty objectIds array gives an empty result, never null.
      String[][] result = new String[objectIds.length][];
      Cache<Object, String[]> privilegeCache = getCacheFromSession(
            GRANTED_PRIVILEGES_CACHE_KEY);

      for (int i = 0; i < objectIds.length; i++) {
         result[i] = privilegeCache.getIfPresent(objectIds[i]);

         // return null in case there is any cache miss in order for the cache
         // to be updated later with all the objectIds at once
         if (result[i] == null)
            return null;
      }

      return result;
   }

   /**
    * Retrieves the cached boolean results that indicate whether the given
    * <code>objectIds</code> have all <code>privileges</code>. If any of the
    * boolean results could not be found in the cache then <code>null</code> is
    * returned. This allows the privilege service to have the complete list of
    * <code>objectIds</code> which need to be queried.
    *
    * @param objectIds objects which need to be checked for their privileges.
    * @param privileges required privileges.
    * @return A boolean array containing whether each of the
    *         <code>objectIds</code> have all <code>privileges</code>.
    *         <code>null</code> if any cache misses are detected.
    */
   public Boolean[] get(Object[] objectIds, String[] privileges) {
      Boolean[] result = new Boolean[objectIds.length];
      Cache<HasPrivilegeKey, Boolean> privilegeCache = getCacheFromSession(
            HAS_PRIVILEGES_CACHE_KEY);

      for (int i = 0; i < objectIds.length; i++) {
         // Throws IllegalArgumentException for a null object id or for null or empty privileges,
         // even on a plain lookup. With no objectIds, the privileges are not checked.
         HasPrivilegeKey hpk = new HasPrivilegeKey(objectIds[i], privileges);
         result[i] = privilegeCache.getIfPresent(hpk);
         
         // return null in case there is any cache miss in order for the cache
         // to be updated later with all the objectIds at once
         if (result[i] == null)
            return null;
      }

      return result;
   }
   
   /**
    * Caches the grated privileges for each of the corresponding
    * <code>objectIds</code>.
    *
    * @param objectIds objects of which the granted privileges are determined.
    * @param privileges 2D array containing the privileges for each
    *           corresponding <code>objectIds</code>.
    */
   public void put(Object[] objectIds, String[][] privileges) {
      // The length check runs before any write, so a mismatch leaves the cache untouched.
      if (objectIds.length != privileges.length)
         throw new IllegalArgumentException(
               "objectIds.length must be equal to privileges.length");

      Cache<Object, String[]> cache = getCacheFromSession(
            GRANTED_PRIVILEGES_CACHE_KEY);
      for (int i = 0; i < objectIds.length; i++) {
         // The caller's arrays are stored by reference. A null privileges[i] makes Guava throw
         // NullPointerException after the earlier entries are already stored.
         cache.put(objectIds[i], privileges[i]);
      }
   }

   /**
    * Caches the results of has privilege for each of the corresponding
    * <code>objectIds</code> and <code>privileges</code>.
    *
    * @param objectIds objects which need to be checked for their
    *           <code>privileges</code>.
    * @param privileges required privileges.
    * @param hasPrivileges boolean result of has privileges.
    */
   public void put(Object[] objectIds, String[] privileges,
         Boolean[] hasPrivileges) {
      // privileges is shared by every key, so only objectIds and hasPrivileges must have the same
      // length.
      if (objectIds.length != hasPrivileges.length)
         throw new IllegalArgumentException(
               "objectIds.length must be equal to hasPrivileges.length");

      Cache<HasPrivilegeKey, Boolean> cache = getCacheFromSession(
            HAS_PRIVILEGES_CACHE_KEY);
      for (int i = 0; i < objectIds.length; i++) {
         // A null hasPrivileges[i] makes Guava throw NullPointerException partway through the
         // loop.
         cache.put(new HasPrivilegeKey(objectIds[i], privileges),
               hasPrivileges[i]);
      }
   }

   /**
    * Invalidate all entries in the cache.
    */
   private void invalidate(String cacheKey) {
      // Fetching the cache creates an empty one when it is missing, so both caches are in the
      // session after invalidation.
      Cache<?, ?> cache = getCacheFromSession(cacheKey);
      cache.invalidateAll();
   }

   /**
    * Invalidate all entries in the caches.
    */
   public void invalidate() {
      invalidate(GRANTED_PRIVILEGES_CACHE_KEY);
      invalidate(HAS_PRIVILEGES_CACHE_KEY);
   }

   /**
    * Composite key containing an object and an array of privileges. Used for
    * caching the <code>has privilege</code> operation.
    */
   private class HasPrivilegeKey {
      private final Object _object;
      private final String[] _privileges;

      /**
       * @param object must not be null.
       * @param privileges must not be null or empty.
       */
      public HasPrivilegeKey(Object object, String[] privileges) {
         if (object == null) {
            throw new IllegalArgumentException("object must not be null.");
         }
         if (ArrayUtils.isEmpty(privileges)) {
            throw new IllegalArgumentException("privileges must not be null or empty.");
         }

         this._object = object;
         // The array is not copied. Changing it after insertion changes the key's hash and leaves
         // the entry unreachable.
         this._privileges = privileges;
      }

      @Override
      public int hashCode() {
         // The hash depends on order, so ["a","b"] and ["b","a"] make different keys, consistent
         // with Arrays.equals in equals.
         int hashCode = Objects.hash(_object);
         hashCode += Objects.hash((Object[]) _privileges);
         return hashCode;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }

         // do not compare with other object types
         if (!(obj instanceof HasPrivilegeKey)) {
            return false;
         }

         HasPrivilegeKey hpk = (HasPrivilegeKey) obj;

         // make sure objects are equal
         if (_object.equals(hpk._object)) {
            // Arrays are compared by content, so separately built arrays holding the same
            // privileges match.
            return Arrays.equals(_privileges, hpk._privileges);
         } else {
            return false;
         }
      }
   }
}
