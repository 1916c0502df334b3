/*
 * Keeps at most one time-limited verification code per user in an expiring Guava cache, keyed by
 * lower-cased username, along with the remote addresses it was requested from. The stored value is
 * the expiry time in milliseconds, and generateCode returns that time. generateCode and hasCode
 * share getCodeIfValid, which looks a user up by key or, when no username is given, scans every
 * entry for an unexpired one that matches the remote address.
 */
package com.vmware.vsphere.client.security.oauth2.subscription;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.vise.util.annotations.VisibleForTesting;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BreakGlassVerificationCodeStoreImpl implements BreakGlassVerificationCodeStore {
   private final static Log _logger = LogFactory.getLog(BreakGlassVerificationCodeStoreImpl.class);

   /**
    * The address set is reached only through synchronized methods, so one cached entry can be
    * shared between threads.
    */
   private static class VerificationCodeInfo {
      long validUntilInMs;
      Set<String> remoteAddresses;

      public VerificationCodeInfo(long validUntilInMs, String remoteAddress) {
         this.validUntilInMs = validUntilInMs;
         this.remoteAddresses = new HashSet<>();
         addRemoteAddress(remoteAddress);
      }

      public synchronized boolean containsRemoteAddress(@Nullable String remoteAddress) {
         return remoteAddresses.contains(remoteAddress);
      }

      /**
       * Null addresses are dropped, so an entry created without an address matches only scans that
       * pass no address.
       */
      public synchronized void addRemoteAddress(@Nullable String remoteAddress) {
         if(remoteAddress != null) {
            remoteAddresses.add(remoteAddress);
         }
      }
   }

   // 2 hours
   private static final long VERIFICATION_CODE_TTL_IN_MS_MAX = TimeUnit.HOURS.toMillis(2);

   private final Cache<String, VerificationCodeInfo> _codeStore;
   private final long _verificationCodeTimeToLiveInMs;

   public BreakGlassVerificationCodeStoreImpl(long verificationCodeTimeToLiveInMinutes) {
      this(verificationCodeTimeToLiveInMinutes, TimeUnit.MINUTES);
   }

   @VisibleForTesting
   BreakGlassVerificationCodeStoreImpl(long verificationCodeTimeToLive, TimeUnit timeUnit) {
      // The requested lifetime is capped at two hours; for example, 180 minutes gives 10,800,000
      // ms, which is cut to 7,200,000 ms. The cache expires entries after this same lifetime.
      _verificationCodeTimeToLiveInMs = Math.min(timeUnit.toMillis(verificationCodeTimeToLive), VERIFICATION_CODE_TTL_IN_MS_MAX);
      // Comes to 7200 entries, one per second across the two-hour maximum lifetime.
      final long MAX_CODES = TimeUnit.HOURS.toSeconds(2) * 1;
      _codeStore = CacheBuilder.newBuilder()
         .initialCapacity(60)
         .maximumSize(MAX_CODES)// we can generate a single code per second
         .expireAfterWrite(_verificationCodeTimeToLiveInMs, TimeUnit.MILLISECONDS)
         .build();
   }

   @Override
   public long generateCode(String username, @Nullable String remoteAddress) {
      final String userId = getUserId(username);
      VerificationCodeInfo codeInfo = getCodeIfValid(username, remoteAddress);
      if(codeInfo != null) {
         codeInfo.addRemoteAddress(remoteAddress);
         // A reused code returns its expiry negated, so a negative result means no new code was
         // issued; the new address is still recorded.
         return Math.negateExact(codeInfo.validUntilInMs);
      }

      codeInfo = new VerificationCodeInfo(System.currentTimeMillis() + _verificationCodeTimeToLiveInMs, remoteAddress);
      _codeStore.put(userId, codeInfo);
      return codeInfo.validUntilInMs;
   }

   @Override
   public boolean hasCode(@Nullable String username, @Nullable String remoteAddress) {
      VerificationCodeInfo codeInfo = getCodeIfValid(username, remoteAddress);
      return codeInfo != null;
   }

   @Nullable
   private VerificationCodeInfo getCodeIfValid(@Nullable String username, @Nullable String remoteAddress) {
      // An empty store returns at once, before reading the clock or scanning.
      if(_codeStore.size() == 0) {
         return null;
      }
      
      final long nowInMs = System.currentTimeMillis();
      if(username != null) {
         final VerificationCodeInfo codeInfo = _codeStore.getIfPresent(getUserId(username));
         if(codeInfo != null && !isExpired(codeInfo.validUntilInMs, nowInMs)) {
            return codeInfo;
         }
         // A missing or expired entry is evicted here rather than left for the cache's own expiry.
         _codeStore.invalidate(getUserId(username));
         return null;
      }

      // Without a username, the first unexpired entry in map iteration order is returned. A null
      // remote address matches any entry; otherwise the entry must have recorded that address.
      for(Map.Entry<String, VerificationCodeInfo> entry : _codeStore.asMap().entrySet()) {
         final VerificationCodeInfo codeInfo = entry.getValue();
         if(remoteAddress != null && !codeInfo.containsRemoteAddress(remoteAddress)) {
            continue;
         }
         if(isExpired(entry.getValue().validUntilInMs, nowInMs)) {
            continue;
         }
         return codeInfo;
      }
      return null;
   }

   private boolean isExpired(long validUntilInMs, long nowInMs) {
      // The strict comparison keeps a code valid through the exact millisecond of its expiry.
      return validUntilInMs < nowInMs;
   }

   private String getUserId(String username) {
      // A null username maps to the key "null", so generateCode without a name stores its entry
      // under that one key.
      return username != null ? username.toLowerCase() : "null";
   }
}
