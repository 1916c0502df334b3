/*
 * Maps session tokens to client IDs in both directions, so a token can be resolved to its client
 * and all of a client's tokens dropped when that client's session ends. Both hash maps are guarded
 * by one read-write lock: registration and removal take the write lock, and lookup takes the read
 * lock. Removal listeners sit in a copy-on-write set, so they can be added without taking the
 * lock.
 */
package com.vmware.vise.security.token;

import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.util.security.SecureTokenRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CommonSecureTokenRegistry
   implements SecureTokenRegistry, ClientSessionEndListener {

   private final Set<SecureTokenLifecycleListener> _listeners = new CopyOnWriteArraySet<>();
   /**
    * A reverse index, used only by sessionEnded to find a client's tokens without scanning
    * _clientIdPerToken.
    */
   private final Map<String, Set<String>> _tokensByClientId = new HashMap<>();
   private final Map<String, String> _clientIdPerToken = new HashMap<>();
   private final ReadWriteLock _lock = new ReentrantReadWriteLock();

   public void registerToken(String sessionKey, String clientId) {
      _lock.writeLock().lock();
      try {
         _clientIdPerToken.put(sessionKey, clientId);
         Set<String> val = _tokensByClientId.get(clientId);
         if (val == null) {
            val = new HashSet<>();
            _tokensByClientId.put(clientId, val);
         }
         // Registering the same token and client pair twice leaves one entry, since the set
         // ignores duplicates.
         val.add(sessionKey);
      } finally {
         _lock.writeLock().unlock();
      }
   }

   @Override
   public String fetchSessionByToken(String sessionToken) {
      _lock.readLock().lock();
      try {
         // Returns null for a token that was never registered or whose client session has ended.
         return _clientIdPerToken.get(sessionToken);
      } finally {
         _lock.readLock().unlock();
      }
   }

   public void addSecureTokenListener(SecureTokenLifecycleListener listener) {
      _listeners.add(listener);
   }

   @Override
   public void sessionEnded(String clientId) {
      _lock.writeLock().lock();
      try {
         Set<String> tokens = _tokensByClientId.remove(clientId);
         if (tokens != null) {
            for (String token : tokens) {
               _clientIdPerToken.remove(token);
               // Listeners are called while the write lock is held, so lookups on other threads
               // wait until all of this client's tokens are gone.
               notifyTokenRemoved(token, clientId);
            }
         }
      } finally {
         _lock.writeLock().unlock();
      }
   }

   private void notifyTokenRemoved(String token, String clientId) {
      for (SecureTokenLifecycleListener listener : _listeners) {
         listener.onTokenRemoved(token, clientId);
      }
   }

}
