package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vim.vmomi.client.exception.ConnectionException;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VcCallProxy implements InitializingBean {
   private final Logger logger = LoggerFactory.getLogger(VcCallProxy.class);

   private static final String CLAAS_VCENTER_CONNECT_FAILOVER_MAX_RETRIES_KEY = "claas.vcenter.connect.failover.max.retries";
   private static final int DEFAULT_VCENTER_CONNECT_FAILOVER_MAX_RETRIES = 3;

   @Autowired
   private VcenterServersInfo vcenterServersInfo;
   @Autowired
   private ConfigurationService configurationService;

   /**
    * Stays at one attempt unless every server can reach the datastores. Configured values of zero
    * or below are clamped to 1.
    */
   private int maxConnectFailoverRetries = 1;


   @Override
   public void afterPropertiesSet() {
      if (vcenterServersInfo.areDatastoresAccessibleToAllServers()) {
         maxConnectFailoverRetries = configurationService.getInt(CLAAS_VCENTER_CONNECT_FAILOVER_MAX_RETRIES_KEY,
                                                                 DEFAULT_VCENTER_CONNECT_FAILOVER_MAX_RETRIES);
         if (maxConnectFailoverRetries <= 0) {
            maxConnectFailoverRetries = 1;
         }
      }
   }

   /**
    * Invoke a vCenter call with retries.
    *
    * If an invocation fails, it will be retried on next vCenter in vCenter order list.
    * When the retries time reaches the max retry time (configured and the number of list vCenters),
    * that means this vCenter call has tried on all vCenters in the vCenter list.
    *
    * @param vcServerGuid The default vCenter guid. If it's empty or not available any more,
    *                     the current vCenter is used instead.
    *
    * @param callable     The functional interface which has vCenter parameter.
    * @param <T>          The type of the method return value.
    * @return             The method return value.
    * @throws Exception   If the call fails for a reason other than a connection failure,
    *                     or no vCenter could be reached.
    */
   public <T> T invokeVcCall(String vcServerGuid, VcCallable<T> callable) throws Exception {
      String activeVcServerGuid = vcServerGuid;

      // A GUID no longer in the list is replaced by the current vCenter only when datastores are
      // shared. Otherwise only an empty GUID is replaced.
      if (vcenterServersInfo.areDatastoresAccessibleToAllServers() && !vcenterServersInfo.hasVcenter(vcServerGuid)) {
         logger.warn("vCenter {} is no longer available, switching to current vCenter {}.", vcServerGuid, vcenterServersInfo.getCurrentVcenter());
         activeVcServerGuid = vcenterServersInfo.getCurrentVcenter();
      } else if (StringUtils.isEmpty(activeVcServerGuid)) {
         activeVcServerGuid = vcenterServersInfo.getCurrentVcenter();
      }

      int maxRetries = maxConnectFailoverRetries;

      // Attempts are min(configured, number of vCenters): 3 configured with 2 vCenters gives 2. An
      // empty list gives 0, so the loop never runs and the exception carries an empty set.
      int vcenterListSize = vcenterServersInfo.list().size();
      if (vcenterListSize < maxConnectFailoverRetries) {
         logger.debug("The size of managed vCenters {} is smaller than the configured max vCenter failover retries {}, use vCenters size {} for retry instead", vcenterListSize, maxConnectFailoverRetries, vcenterListSize);
         maxRetries = vcenterListSize;
      }

      Set<String> vcenters = new HashSet<>();
      while (maxRetries > 0) {
         try {
            // Every GUID tried is recorded so the final exception can name them.
            vcenters.add(activeVcServerGuid);
            T result = callable.call(activeVcServerGuid);
            return result;
         } catch (ConnectionException e) {
            logger.warn("Cannot connect to vCenter {}, reason: {}", activeVcServerGuid, e.getMessage());
         } catch (RuntimeException re) {
            Throwable cause = re.getCause();
            if (cause instanceof ConnectionException) {
               logger.warn("Cannot connect to vCenter {}, reason: {}", activeVcServerGuid, cause.getMessage());
            } else {
               throw re;
            }
         } catch (Exception e) {
            // Any other failure is rethrown at once without trying another vCenter.
            logger.warn("Cannot call vCenter {}: ", activeVcServerGuid, e);
            throw e;
         }
         if (--maxRetries > 0) {
            // Pick next vCenter. Prevent the first round of retry in case another thread
            // already changed current vCenter.
            if (vcenterServersInfo.getCurrentVcenter().equalsIgnoreCase(activeVcServerGuid)) {
               vcServerGuid = vcenterServersInfo.getNextVcenter(activeVcServerGuid);

               // If we end up with the same next & current vCenters, just terminate now.
               if (vcServerGuid.equalsIgnoreCase(activeVcServerGuid)) {
                  logger.debug("The next available vCenter is the same as the current vCenter {}", activeVcServerGuid);
                  break;
               }
               activeVcServerGuid = vcServerGuid;
            } else {
               activeVcServerGuid = vcenterServersInfo.getCurrentVcenter();
            }
            logger.warn("Try the next vCenter {} ...", activeVcServerGuid);
         }
      }

      // Reached when attempts run out or no distinct next vCenter exists.
      VcentersInaccessibleException vie = new VcentersInaccessibleException(vcenters);
      logger.error("Cannot make vCenter calls, reason: {}", vie.getMessage());
      throw vie;
   }
}
