package com.vmware.vsphere.client.cm.util;

import com.vmware.vise.util.session.SessionUtil;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A PropertyCache backed by the session.
 */
public class SessionBackedPropertyCache<T> extends PropertyCache<T> {

   /**
    * Caches created with the same key in one session share one root map.
    */
   private final String _sessionKey;

   /**
    * The key should be unique to the data being cached, but the same for requests by
    * the same user session. As long as it is "known" to both the creator and the
    * consumer of the cache, it can be obtained easily by both, related to the current
    * user session context.
    * @param sessionKey Unique key to the data to be cached.
    * @param timeoutS Cache timeout in seconds.
    */
   public SessionBackedPropertyCache(String sessionKey, int timeoutS) {
      super(timeoutS);

      _sessionKey = sessionKey;
   }
   /**
    * Same as fully-parametrized constructor with the default cache timeout.
    * @see SessionBackedPropertyCache#SessionBackedPropertyCache(String, int)
    */
   public SessionBackedPropertyCache(String sessionKey) {
      // This relies on PropertyCache's no-argument constructor for the default timeout.
      _sessionKey = sessionKey;
   }

   /**
    *
    * @return The map from the session if it exists, otherwise initializes an empty map
    * in the session.
    */
   @Override
   @SuppressWarnings("unchecked")
   protected ConcurrentHashMap<String, HashMap<T, ExpirableData>> getRootMap() {
      ConcurrentHashMap<String, HashMap<T, ExpirableData>> result;

      result = (ConcurrentHashMap<String, HashMap<T, ExpirableData>>)
            SessionUtil.getData(_sessionKey);
      if (result == null) {
         // Re-reading after setDataIfAbsent makes concurrent first calls use whichever map the
         // session actually stored, not a private copy that would be lost.
         SessionUtil.setDataIfAbsent(_sessionKey, new ConcurrentHashMap<String, HashMap<T,ExpirableData>>());
         result = (ConcurrentHashMap<String, HashMap<T, ExpirableData>>) SessionUtil.getData(_sessionKey);
      }

      return result;
   }
}
