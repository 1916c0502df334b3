/*
 * Tracks request ids with the time they were saved so that each id can be accepted once, and only
 * within a timeout. put records the current time and popValidRequest removes the id, accepting it
 * only if it was not yet expired. A daemon thread started by the constructor also removes expired
 * entries at every sweep interval. The map is concurrent because request threads and the sweep
 * thread use it at the same time.
 */
package com.vmware.vsphere.client.security.websso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestCache {
   private static final Log _logger = LogFactory.getLog(RequestCache.class);
   private final ConcurrentMap<String, Long> _savedRequests = new ConcurrentHashMap<String, Long>();
   private final long _requestTimeoutMs;
   private final long _sweepIntervalMs;

   /**
    * Both values must be strictly positive: zero is rejected along with negative values, since
    * each check is <= 0.
    */
   RequestCache(long requestTimeoutMs, long sweepIntervalMs) {
      if (requestTimeoutMs <= 0) {
         throw new IllegalStateException("Negative timeout provided.");
      }
      if (sweepIntervalMs <= 0) {
         throw new IllegalStateException("Negative sweep interval provided.");
      }

      _requestTimeoutMs = requestTimeoutMs;
      _sweepIntervalMs = sweepIntervalMs;
      startSweepThread();
   }

   public void put(String requestId) {
      _savedRequests.put(requestId, System.currentTimeMillis());
   }

   public boolean popValidRequest(String requestId) {
      // The id is removed before the expiry check, so it can succeed at most once; a second call
      // with the same id, or a call after expiry, returns false.
      Long savedAt = _savedRequests.remove(requestId);
      return savedAt != null && !isExpired(savedAt);
   }

   private boolean isExpired(long timestamp) {
      // Example: saved at 1000 with a 300000 ms timeout, the id is expired only once the clock
      // passes 301000; at exactly 301000 it is still valid.
      return timestamp + _requestTimeoutMs < System.currentTimeMillis();
   }

   private void startSweepThread() {
      Runnable sweepTask = new Runnable() {
         public void run() {
            while (true) {
               int sweptRequests = 0;
               for (Map.Entry<String, Long> request : _savedRequests.entrySet()) {
                  if (isExpired(request.getValue())) {
                     // ConcurrentHashMap iterators tolerate removal during the loop, so no
                     // ConcurrentModificationException is thrown here.
                     _savedRequests.remove(request.getKey());
                     sweptRequests++;
                  }
               }
               if (sweptRequests > 0) {
                  _logger.info("Swept " + sweptRequests + " expired WebSSO requests.");
               }

               try {
                  Thread.sleep(_sweepIntervalMs);
               } catch (InterruptedException e) {
                  _logger.warn("WebSSO request sweep thread interrupted", e);
                  // The interrupt flag is restored before the loop exits for good.
                  Thread.currentThread().interrupt();
                  return;
               }
            }
         }
      };
      Thread sweepThread = new Thread(sweepTask);
      sweepThread.setName("websso-request-sweep-thread");
      // The sweep loop runs until interrupted, so the thread is a daemon and does not keep the JVM alive.
      sweepThread.setDaemon(true);
      sweepThread.start();
   }
}
