/*
 * Applies a host's time configuration from one spec in a fixed order. The steps are the service
 * policy, then the NTP server list and time zone, then either enabling NTP or setting the clock
 * manually and disabling NTP. Finally the date-time system is refreshed. Managers missing from the
 * host make their steps no-ops, except the service system, which is always required. Failures are
 * logged and returned as the result's error.
 */
package com.vmware.vsphere.client.h5.host.config.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.DateTimeSystem;
import com.vmware.vim.binding.vim.host.FirewallSystem;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.host.config.spec.TimeConfigSpec;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;
import com.vmware.vsphere.client.h5.host.util.TimeConfigUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimeConfigMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(TimeConfigMutationProvider.class);

   /**
    * The service key used to look up the NTP service and, when NTP is disabled, to stop it.
    */
   private static final String NTP_SERVICE_KEY = "ntpd";
   /**
    * The firewall ruleset key passed to enableService. It differs from the service key.
    */
   private static final String NTP_RULESET_KEY = "ntp";

	public OperationResult apply(final ManagedObjectReference mor, final TimeConfigSpec spec) {
		OperationResult result = new OperationResult();
		result.entity = mor;

		if (spec == null) {
			String nullSpecMsg = HostStringUtil.getString("error.nullTimeConfigSpec");
			result.error = new IllegalArgumentException(nullSpecMsg);
			return result;
		}

		try {
         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(mor);
         if (host == null) {
            // When the host cannot be resolved, the caller gets null, not a result object.
            return null;
         }

			ConfigManager manager = host.getConfigManager();
			ServiceSystem system = (ServiceSystem) ManagedObjectUtil
               .getManagedObject(manager.getServiceSystem());

			Service ntpService = TimeConfigUtil.getService(system, NTP_SERVICE_KEY);

			FirewallSystem firewall = null;
         if (manager.getFirewallSystem() != null) {
            firewall = (FirewallSystem) ManagedObjectUtil.getManagedObject(manager.getFirewallSystem());
         }
			DateTimeSystem dateTimeSystem = null;

	      if (manager.getDateTimeSystem() != null) {
	         dateTimeSystem = (DateTimeSystem) ManagedObjectUtil
	               .getManagedObject(manager.getDateTimeSystem());
	      }
			// The policy is updated only when both the service ID and the policy are present. The
			// policy is sent as its toString() form.
			if (spec.serviceId != null && spec.servicePolicy != null) {
				system.updatePolicy(spec.serviceId, spec.servicePolicy.toString());
			}

			// This runs before the NTP branch, so the server list and time zone are already stored
			// when NTP is enabled or the clock is set.
			if (spec.dateTimeConfig != null) {
	         updateNtpServerListAndTimeZone(spec, dateTimeSystem);
			}

			if (spec.enableNtpClient) {
				TimeConfigUtil.enableService(true, firewall, ntpService, NTP_RULESET_KEY);

				if(spec.action != null){
					// The start/stop/restart action targets spec.serviceId, which the spec
					// supplies. The disable branch below instead uses the fixed NTP key.
					TimeConfigUtil.changeServiceState(spec.serviceId, spec.action, system);
				}
			}
			else {
	         // A manual time is applied only in the NTP-off branch, and before the NTP service is
	         // disabled and stopped.
	         updateDateTime(spec, dateTimeSystem);

				TimeConfigUtil.enableService(false, firewall, ntpService, NTP_RULESET_KEY);
				// Disabling only updates the service and firewall state. A running ntpd still has
				// to be stopped explicitly.
				if(ntpService.running){
					TimeConfigUtil.changeServiceState(NTP_SERVICE_KEY, TimeConfigSpec.Action.stop, system);
				}
			}

	      if (dateTimeSystem != null) {
	         // Refresh is skipped when the host has no date-time system, just as the updates above
	         // are.
	         dateTimeSystem.refresh();
	      }

		} catch (Exception ex) {
	      _logger.error("Time configuration failed", ex);
			result.error = MixedUtil.getMethodFault(ex);
		}

		return result;
	}

	/**
	 * Does nothing when the spec, the date-time system or the target time is absent. Otherwise it
	 * wraps the target Date in a calendar built in the JVM default zone and locale, and sends it
	 * to the host.
	 */
	private static void updateDateTime(TimeConfigSpec spec,
         DateTimeSystem dateTimeSystem) throws Exception {
		if (spec == null || dateTimeSystem == null || spec.targetTime == null) {
			return;
		}

		Calendar greg = GregorianCalendar.getInstance();
		greg.setTime(spec.targetTime);
		dateTimeSystem.updateDateTime(greg);
	}

	/**
	 * Sends spec.dateTimeConfig unchanged to the host. The caller invokes this only when that
	 * config is non-null, and it is skipped when the host has no date-time system.
	 */
	private static void updateNtpServerListAndTimeZone(TimeConfigSpec spec,
         DateTimeSystem dateTimeSystem) throws Exception {
		if(spec == null || dateTimeSystem == null){
			return;
		}
      dateTimeSystem.updateConfig(spec.dateTimeConfig);
	}
}
