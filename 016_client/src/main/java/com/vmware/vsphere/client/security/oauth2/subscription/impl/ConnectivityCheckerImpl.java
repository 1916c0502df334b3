/*
 * Decides whether vCenter currently counts as connected. It reads three values from a settings
 * namespace through the vAPI Items service: a status string, an epoch-millisecond timestamp of the
 * last update and an optional age threshold. init must run before check. It reads the configured
 * age threshold in minutes, replaces invalid values with the 24-hour default and stores the result
 * in milliseconds; without init the fallback threshold stays 0. check returns DISCONNECTED when
 * the status is not "Connected" or the data is older than the threshold, UNKNOWN when the data is
 * missing or unparsable or the call fails, and CONNECTED otherwise.
 */
package com.vmware.vsphere.client.security.oauth2.subscription.impl;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.settings.namespaces.Items;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.security.oauth2.subscription.ConnectivityChecker;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of {@link ConnectivityChecker} which checks the connectivity status of the
 * vCenter server.
 * 
 * The connectivity status is determined based on the connectivity data stored in the
 * vCenter settings.
 * 
 */
public class ConnectivityCheckerImpl implements ConnectivityChecker {
   private static final Log _logger = LogFactory.getLog(ConnectivityCheckerImpl.class);
   static final String ARCTIC_VCSTATE_PUSH = "ArcticVCStatePush";
   static final String STATUS_KEY = "status";
   static final String TIMESTAMP_KEY = "timestamp";
   static final String TIMESTAMP_AGE_THRESHOLD_KEY = "timestamp_age_threshold";
   /**
    * The default and the maximum are in minutes, like the configuration key; only the realtime
    * threshold is already in milliseconds.
    */
   static final long DEFAULT_TIMESTAMP_AGE_THRESHOLD_MINUTES = TimeUnit.HOURS.toMinutes(24);
   static final long MAX_TIMESTAMP_AGE_THRESHOLD_MINUTES = TimeUnit.HOURS.toMinutes(48);
   /**
    * Data older than this but still within the age threshold counts as connected and only produces
    * a grace-period warning.
    */
   static final long REALTIME_TIMESTAMP_AGE_THRESHOLD_MS = TimeUnit.MINUTES.toMillis(5);

   private static final String EXPECTED_CONNECTED_VALUE = "Connected";

   private static final String CONNECTIVITY_CHECK_AGE_THRESHOLD_KEY =
         "connectivityCheck.ageThresholdInMinutes";

   /**
    * The maximum age threshold value for the connectivity check data in milliseconds. If last check
    * is older than the threshold value then we assume that we are disconnected.
    */
   private long _checkAgeThreshold;

   private final ConfigurationService _configurationService;
   private final Items _items;

   /**
    * Creates a new instance of the {@link ConnectivityCheckerImpl} class using the specified
    * {@link Items} configuration API.
    * 
    * @param items
    *        an {@link Items} configuration API object.
    * @param configurationService
    *        - the service used to get the client configuration.
    */
   public ConnectivityCheckerImpl(Items items, ConfigurationService configurationService) {
      Validate.notNull(items);
      Validate.notNull(configurationService);

      _items = items;
      _configurationService = configurationService;
   }

   /**
    * The accepted range is 1 to 2880 minutes inclusive. For example, 60 becomes 3,600,000 ms,
    * while 0 or 3000 is logged and replaced by 1440 minutes, which is 86,400,000 ms.
    */
   public void init() {
      long checkAgeThresholdInMinutes =
            PropertyUtil.getLongProperty(_configurationService, CONNECTIVITY_CHECK_AGE_THRESHOLD_KEY,
                  DEFAULT_TIMESTAMP_AGE_THRESHOLD_MINUTES);

      if (checkAgeThresholdInMinutes <= 0 
            || checkAgeThresholdInMinutes > MAX_TIMESTAMP_AGE_THRESHOLD_MINUTES) {
         _logger.warn(String.format(
               "%s has an invalid value: %s. Expected values are numbers between 1 and %s",
               CONNECTIVITY_CHECK_AGE_THRESHOLD_KEY,
               checkAgeThresholdInMinutes, MAX_TIMESTAMP_AGE_THRESHOLD_MINUTES));

         checkAgeThresholdInMinutes = DEFAULT_TIMESTAMP_AGE_THRESHOLD_MINUTES;
      }

      _checkAgeThreshold = TimeUnit.MINUTES.toMillis(checkAgeThresholdInMinutes);

      _logger.info(String.format("Check age threshold computed value is %s ms,", _checkAgeThreshold));
   }

   @Override
   public ConnectivityCheckResult check() {
      try {
         InvocationConfig invConfig = VapiUtil.newLocalNodeInvocationConfig();
         // The three keys are requested in one call. Map.get returns null for any key that is not
         // in the returned map, and each check below handles null.
         Map<String, String> hvcSettings =
               _items.list(ARCTIC_VCSTATE_PUSH, Arrays.asList(
                     new String[] { STATUS_KEY, TIMESTAMP_KEY, TIMESTAMP_AGE_THRESHOLD_KEY }),
                     invConfig);
         String status = hvcSettings.get(STATUS_KEY);
         // Calling equalsIgnoreCase on the constant handles a null status, which counts as
         // disconnected; "connected" in any letter case passes.
         if (!EXPECTED_CONNECTED_VALUE.equalsIgnoreCase(status)) {
            _logger.warn("Connectivity status: " + status);
            return ConnectivityCheckResult.DISCONNECTED;
         }

         String timestamp = hvcSettings.get(TIMESTAMP_KEY);
         long timestampValue;
         try {
            // Long.parseLong also throws NumberFormatException for a null timestamp, so a missing
            // timestamp and a malformed one both give UNKNOWN.
            timestampValue = Long.parseLong(timestamp);
         } catch (NumberFormatException e) {
            _logger.warn("Cannot parse connectivity data: " + timestamp);
            return ConnectivityCheckResult.UNKNOWN;
         }

         long millisSinceLastConnectivityCheck = System.currentTimeMillis() - timestampValue;
         // A numeric threshold from the namespace, read as milliseconds, overrides the configured
         // one; a missing or non-numeric value falls back to _checkAgeThreshold. With the
         // 86,400,000 ms default, an age of 120,000 ms is CONNECTED silently, 600,000 ms is
         // CONNECTED with a grace-period warning, and 90,000,000 ms is DISCONNECTED.
         long timestampAgeThresholdMs = NumberUtils.toLong( hvcSettings.get(
               TIMESTAMP_AGE_THRESHOLD_KEY), _checkAgeThreshold);
         if (millisSinceLastConnectivityCheck > timestampAgeThresholdMs) {
            _logger.warn("Connectivity data is obsolete. Last update was "
                  + millisSinceLastConnectivityCheck + " ms ago.");
            return ConnectivityCheckResult.DISCONNECTED;
         } else if (millisSinceLastConnectivityCheck > REALTIME_TIMESTAMP_AGE_THRESHOLD_MS) {
            _logger.warn(String.format(
                  "Connectivity data is within the grace period of %s ms. "
                        + "Last update was %s ms ago.",
                  timestampAgeThresholdMs,
                  millisSinceLastConnectivityCheck));
         }

         return ConnectivityCheckResult.CONNECTED;
      } catch (NotFound e) {
         // Logs the default text of the first error message when there is one, and otherwise the
         // whole error's string form.
         String message =
               e.getMessages() != null && !e.getMessages().isEmpty() ? e.getMessages().get(0)
                     .getDefaultMessage() : e.toString();

         // The namespace name is masked with asterisks in the logged text.
         _logger.error(
               "Missing connectivity data. Details: " + message.replace(ARCTIC_VCSTATE_PUSH, "***"));
         return ConnectivityCheckResult.UNKNOWN;
      } catch (ApiError e) {
         // Any other vAPI error also yields UNKNOWN rather than DISCONNECTED.
         _logger.error("Getting connectivity data failed. Details: " + e);
         return ConnectivityCheckResult.UNKNOWN;
      }
   }
}
