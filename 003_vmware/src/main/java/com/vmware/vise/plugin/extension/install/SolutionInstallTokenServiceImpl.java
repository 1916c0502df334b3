/*
 * Issues random UUID tokens for a solution install context and keeps each in a concurrent map with
 * an absolute expiry time. findToken returns the context while the token is unexpired and removes
 * an entry it finds expired; isValidToken is findToken with a non-null check, so both follow the
 * same expiry rule.
 */
package com.vmware.vise.plugin.extension.install;

import com.vmware.vise.plugin.extension.install.model.SolutionInstallContext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The tokens of solution installs: each is issued for a solution and the manager servers it may
 * register extensions with, and is valid until it expires.
 */
public class SolutionInstallTokenServiceImpl implements SolutionInstallTokenService {
   private static final Log _logger = LogFactory.getLog(SolutionInstallTokenServiceImpl.class);

   /** How long a token is valid after it is issued. */
   private static final long LIFETIME_MILLIS = TimeUnit.MINUTES.toMillis(30);

   /**
    * Keyed by token string; an entry leaves the map only when findToken sees it has expired.
    */
   private final Map<String, Issued> _tokens = new ConcurrentHashMap<String, Issued>();

   @Override
   public String issueToken(SolutionInstallContext context) {
      // A null context, a blank solution id or a null or empty server list is refused before any
      // token exists.
      if (context == null || StringUtils.isBlank(context.solutionId)
            || ArrayUtils.isEmpty(context.targetVcGuids)) {
         throw new IllegalArgumentException("A solution and its manager servers are needed");
      }
      String token = UUID.randomUUID().toString();
      // Expiry is wall-clock milliseconds: a token issued at 1,000 gets 1,000 + 1,800,000 =
      // 1,801,000.
      _tokens.put(token, new Issued(context, System.currentTimeMillis() + LIFETIME_MILLIS));
      _logger.info("Solution install token issued for " + context.solutionId);
      return token;
   }

   @Override
   public SolutionInstallContext findToken(String token) {
      // The null check comes first because ConcurrentHashMap.get throws on a null key.
      Issued issued = token == null ? null : _tokens.get(token);
      if (issued == null) {
         return null;
      }
      // The comparison is strict: with expiry 1,801,000 the token is still valid at 1,801,000 and
      // expired at 1,801,001.
      if (issued.expiry < System.currentTimeMillis()) {
         _tokens.remove(token);
         return null;
      }
      return issued.context;
   }

   @Override
   public boolean isValidToken(String token) {
      return findToken(token) != null;
   }

   /**
    * Pairs a context with the time its token stops being valid.
    */
   private static final class Issued {
      final SolutionInstallContext context;
      final long expiry;

      Issued(SolutionInstallContext context, long expiry) {
         this.context = context;
         this.expiry = expiry;
      }
   }
}
