/*
 * Looks up the service version of each vCenter in a list by opening a short-lived session to it
 * with the current user's SSO token and the SSO holder-of-key private key. getVcVersions builds
 * one task per server, runs them on a shared static pool with a 60-second bound for the whole
 * batch, and returns a map that the tasks fill concurrently. Each task builds a login spec,
 * connects, reads the version, then logs out and restores its thread's context class loader. A
 * server whose task fails is absent from the returned map.
 */
package com.vmware.vsphere.client.fallback;

import com.vmware.vim.binding.vim.version.internal.version9;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;
import com.vmware.vise.vim.security.sso.SsoService;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility to retrieve the version of vCenters. It attempts to create a
 * connection to each given VC and asks it for its service version.
 */
public class VcVersionRetriever {
   private static final Log _logger = LogFactory.getLog(VcVersionRetriever.class);
   
   private static final String POOL_NAME = "vc-version-retriever-pool";
   
   /**
    * Static, so every instance shares this one pool, and one call's tasks may queue behind another
    * call's.
    */
   private static final ExecutorService EXECUTOR = ThreadPoolFactory.newQueingCachedThreadPool(
         100, new WorkerThreadFactory(POOL_NAME),
         5, TimeUnit.MINUTES, 1, TimeUnit.MINUTES,
         QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);
   
   /**
    * Applies to the whole batch passed to executeTasks, not to each server separately.
    */
   private static final long TIMEOUT_IN_SECONDS = 60;
   
   private final SsoService _ssoService;
   
   public VcVersionRetriever(SsoService ssoService) {
      _ssoService = ssoService;
   }
   
   /**
    * Attempts to get the versions of the VCs in {@code vcServerInfos} by
    * creating short living connections to them. 
    * <p>
    * This method returns after a determined timeout even if not all version
    * retrieving attempts have finished.
    * </p>
    * 
    * @param vcServerInfos the VCs whose versions should be retrieved
    * @return a map with the VcServerInfoWrapper and its version 
    */
   public Map<VcServerInfoWrapper, String> getVcVersions(List<VcServerInfoWrapper> vcServerInfos) {
      // A null or empty list, a missing token or a missing key each yields an empty immutable map,
      // never null, so callers handle "no versions" in one way.
      if (CollectionUtil.isNullOrEmpty(vcServerInfos)) {
         return Collections.emptyMap();
      }
      SamlToken samlToken = VimSessionUtil.getSsoToken();
      if (samlToken == null) {
         _logger.info("SamlToken is null. Probably there is no user session. "
               + "Will skip the version check");
         return Collections.emptyMap();
      }
      // A null SSO service is treated like a missing key, so the check is skipped instead of
      // throwing.
      PrivateKey privateKey = (_ssoService != null) ? _ssoService.getHokPrivateKey() : null;
      if (privateKey == null) {
         _logger.info("PrivateKey is null. Will skip the version check");
         return Collections.emptyMap();
      }
      
      _logger.info("Connecting to VCs to verify their versions.");
      // Concurrent map because worker threads write to it at the same time; it also rejects null
      // values, so a null version throws inside the task and is logged there.
      Map<VcServerInfoWrapper, String> results = new ConcurrentHashMap<VcServerInfoWrapper, String>(
            vcServerInfos.size());
      List<Runnable> tasks = new ArrayList<Runnable>();
      for (VcServerInfoWrapper vcServerInfo: vcServerInfos) {
         Runnable task = createCheckVcVersionTask(vcServerInfo, samlToken, privateKey, results);
         tasks.add(task);
      }
      // On timeout or interruption the exception is only logged, and the map holds just the
      // versions stored up to that point.
      try {
         ExecutorUtil.executeTasks(tasks, EXECUTOR, TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
      } catch (InterruptedException ie) {
         _logger.info("Error fetching vc version.", ie);
      } catch (TimeoutException te) {
         _logger.info("Version update timed out.");
      }
      _logger.info("Version update completed");
      return results;
   }
   
    
   private Runnable createCheckVcVersionTask(final VcServerInfoWrapper vcServerInfo,
         final SamlToken samlToken, final PrivateKey privateKey,
         final Map<VcServerInfoWrapper, String> results) {
      // Captured on the calling thread so each pooled worker can run the login with this class's
      // loader as its context loader.
      final ClassLoader tccl = this.getClass().getClassLoader();
      
      Runnable task = new Runnable() {
         public void run() {
            VcServiceImpl vcService = null;
            ServerInfoEx vcInfo = vcServerInfo.getServerInfo();
            
            ClassLoader ccl = Thread.currentThread().getContextClassLoader();
            // The swap happens inside try so the finally block always puts back the worker's own
            // loader, leaving the pooled thread unchanged for later tasks.
            try {
               Thread.currentThread().setContextClassLoader(tccl);
               LoginSpec loginSpec = createLoginSpec(vcInfo, samlToken, privateKey);
               vcService = new VcServiceImpl(loginSpec);
               String vcVersion = vcService.getServiceVersion();
               results.put(vcServerInfo, vcVersion);
            } catch (Throwable t) {
               _logger.error("Failed to retrieve version of VC "
                     + (vcInfo != null ? vcInfo.serviceUrl : null), t);
            } finally {
               closeVcService(vcService);
               Thread.currentThread().setContextClassLoader(ccl);
            }
         }
      };
      return task;
   }

   private LoginSpec createLoginSpec(ServerInfoEx vcInfo, SamlToken samlToken, PrivateKey privateKey) {
      LoginSpec loginSpec = VcServiceUtil.createVcLoginSpec(vcInfo);
      loginSpec.privateKey = privateKey;
      loginSpec.token = samlToken;
      // Pins the binding version used for the login to version9.
      loginSpec.vmodlVersion = version9.class;
      return loginSpec;
   }
   
   /**
    * Null means the connection was never created, so there is nothing to log out of.
    */
   private void closeVcService(VcServiceImpl vcService) {
      if (vcService == null) {
         return;
      }
      try {
         vcService.logout();
      } catch (Exception e) {
         // Nothing to do.
      }
   }
}
