/*
 * Runs the prerequisite checks for a LACP upgrade of a distributed switch and returns one
 * ValidationCheckResult per check, in the order it ran them. Switch, port group and host
 * properties are read through the data service. Privileges are checked through the authorization
 * service. Each check catches its own exceptions and turns them into a failing result with a
 * generic message, so a broken query shows up as a failed check. validatePrerequisites chains the
 * checks and stops early when a failure makes the later checks pointless; validateLacpEnabled
 * reuses only the LACP port group lookup.
 */
package com.vmware.vsphere.client.dvs.lacp;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.common.ValidationResultType;
import com.vmware.vsphere.client.dvs.featureupgrade.ValidationCheckResult;
import com.vmware.vsphere.client.dvs.impl.DvsUtil;
import com.vmware.vsphere.client.networking.util.I18nUtil;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validator for LACP upgrade prerequisites.
 */
public final class LacpUpgradePrerequisitesValidator {
   private static final Log _logger = LogFactory.getLog(LacpUpgradePrerequisitesValidator.class);

   private static final String PRIVILEGE_PORT_GROUP_MODIFY   = "DVPortgroup.Modify";
   private static final String PRIVILEGE_HOST_CONFIG_NETWORK = "Host.Config.Network";

   /**
    * Single-element privilege lists passed to Util.checkEntitiesWithMissingPrivileges; an entity
    * lands in the failure list when the user lacks what the list names.
    */
   private static final String[] REQUIRED_PRIVILEGES_FOR_PORT_GROUP = { PRIVILEGE_PORT_GROUP_MODIFY };
   private static final String[] REQUIRED_PRIVILEGES_FOR_HOST = { PRIVILEGE_HOST_CONFIG_NETWORK };

   /**
    * The type filter selects the VMware-specific default port setting, and the path ends at the
    * Boolean enable flag. It is read on each uplink port group, and a null value makes
    * retrieveLacpEnabledUplinkPortGroups throw.
    */
   private static final String PROP_LEGACY_LACP_ENABLE =
      "config.defaultPortConfig[@type='VMwareDVSPortSetting'].lacpPolicy.enable.value";

   private static final String PROP_PORT_GROUP_NAME     = "name";
   /**
    * Property passed to DvsUtil.retrievePortGroupsByOverridablePolicy; port groups it returns are
    * those allowing uplink teaming override, which fails the overrides check.
    */
   private static final String PROP_PORT_GROUP_TEAMING_OVERRIDE =
      "config.policy[@type='VMwareDVSPortgroupPolicy'].uplinkTeamingOverrideAllowed";

   /**
    * These two lengths are compared by validateHostAccessibility: every host in the switch config
    * must also be in the summary's host member list.
    */
   private static final String PROP_ALL_HOSTS_COUNT = "config.host._length";
   private static final String PROP_ACCESSIBLE_HOSTS_COUNT = "summary.hostMember._length";

   private static final String PROP_HOST_NAME = "name";
   private static final String PROP_HOST_POWER_STATE = "runtime.powerState";
   private static final String PROP_HOST_CONNECTION_STATE = "runtime.connectionState";

   /**
    * Both services are required; the constructor rejects null, so the methods never null-check
    * these fields.
    */
   private final DataService _dataService;
   private final LegacyAuthorizationService _authorizationService;

   /**
    * Performs the entire set of checks - including LACP configuration, port group accessibility,
    * port group privileges, LACP configuration and host state and privileges.
    * @param dvsRef Managed object reference to the distributed virtual switch which will be checked
    * @return The checks that have been executed in order.
    * @throws Exception
    */
   public ValidationCheckResult[] validatePrerequisites(
         final ManagedObjectReference dvsRef) throws Exception {
      // A null switch yields null rather than an empty array, so callers must handle both.
      if (dvsRef == null) {
         return null;
      }

      final List<ValidationCheckResult> results = new ArrayList<ValidationCheckResult>();

      // Make sure all port groups are accessible on vCenter Server
      ValidationCheckResult pgAccessResult = validatePortGroupAccessibility(dvsRef);
      // The list keeps the same object, so the privileges check can later find it by indexOf and
      // replace it.
      results.add(pgAccessResult);
      // Nothing else is checked when port groups are inaccessible; the result holds just this one
      // entry.
      if (pgAccessResult.type != ValidationResultType.pass) {
         return new ValidationCheckResult[] { pgAccessResult };
      }

      // Check whether there are any uplink port groups with old LACP configuration.
      try {

         // More than one uplink port group blocks the upgrade.
         final int uplinkPgCount = retrieveUplinkPortGroupCount(dvsRef);
         // Zero or one uplink port group continues; two or more adds a failure and returns
         // [pgAccess, multipleUplinkPortGroups].
         if (uplinkPgCount > 1) {
            results.add(createMultipleUplinkPortGroupValidationResult());
            return toArray(results);
         }

         // Throws when any uplink port group lacks the enable flag or name; the catch below
         // reports that as a failed LACP config check.
         final List<String> lacpUplinkPortGroups = retrieveLacpEnabledUplinkPortGroups(dvsRef);

         ValidationCheckResult res = null;
         res = createExistingLacpConfigValidationResult(lacpUplinkPortGroups);
         results.add(res);

         // Only exactly one LACP-enabled uplink port group goes on. With none, the result is a
         // pass (noLags) but the method still stops there, returning two entries.
         if (lacpUplinkPortGroups.size() != 1) {
            return toArray(results);
         }
      } catch (final Exception e) {
         _logger.error(e);
         // The error result reuses the LACP config check name so the UI shows which step failed.
         final String message = I18nUtil.text("lacp.upgrade.check.lacpConfig.name");
         results.add(createGeneralErrorValidationResult(message));
         return toArray(results);
      }

      // Check whether the user has enough privileges on all port groups - a failure replaces the
      // port group accessibility result.
      ValidationCheckResult pgPrivilegesResult = validatePortGroupPrivileges(dvsRef);
      // A failing privileges result, including a generic error, takes over the first slot from the
      // accessibility pass. A passing one is dropped, since accessibility already reads as a pass.
      if (pgPrivilegesResult.type == ValidationResultType.fail) {
         results.set(results.indexOf(pgAccessResult), pgPrivilegesResult);
      }

      // Verify that no port group allows uplink teaming override and that there are no standalone ports.
      final ValidationCheckResult pgOverridesResult = validatePortGroupOverrides(dvsRef);
      // Added whatever its outcome; a failure here does not stop the host checks.
      results.add(pgOverridesResult);

      // Make sure all hosts in the DVS are accessible on vCenter Server
      final ValidationCheckResult hostAccessResult = validateHostAccessibility(dvsRef);
      // When host access passes, its result is not added. The privileges result below uses the
      // same check name and pass message, so it stands in for it.
      if (hostAccessResult.type == ValidationResultType.fail) {
         results.add(hostAccessResult);
      } else {
         // The rest of the checks can be performed only if all hosts are accessible

         // Make sure the user has privileges to configure all hosts.
         final ValidationCheckResult hostPrivilegesResult = validateHostPrivileges(dvsRef);
         results.add(hostPrivilegesResult);

         // Finally, check if all hosts are reachable and in a powered on state.
         final ValidationCheckResult hostConnectivityResult = validateHostConnectivity(dvsRef);
         results.add(hostConnectivityResult);
      }

      // With every check passing the array has five entries: port group access, LACP config
      // (singleLag), overrides, host privileges, host connectivity.
      return toArray(results);
   }

   /**
    * Check if an old LACP setup exists.
    * @param dvsRef
    * @return true if at least one LACP aware port group is present, false otherwise
    * @throws Exception
    */
   public Boolean validateLacpEnabled(final ManagedObjectReference dvsRef) throws Exception {
      // Unlike validatePrerequisites, exceptions from the lookup are not caught here and reach the
      // caller.
      final List<String> lacpUplinkPortGroups = retrieveLacpEnabledUplinkPortGroups(dvsRef);
      return !lacpUplinkPortGroups.isEmpty();
   }

   private int retrieveUplinkPortGroupCount(final ManagedObjectReference dvsRef) throws Exception {
      final String countProperty = "config.uplinkPortgroup._length";

      // The _length suffix asks for the array length. A null value would fail when unboxed to int,
      // raising an exception that validatePrerequisites catches.
      return (Integer) QueryUtil.getProperty(_dataService, dvsRef, countProperty);
   }

   private ValidationCheckResult validatePortGroupAccessibility(final ManagedObjectReference dvsRef) {
      String checkName = I18nUtil.text("lacp.upgrade.check.pgAccess.name");

      try {
         // Any exception, including one from DvsUtil, becomes a failing generic-error result with
         // this check's name.
         final boolean allAccessibile = DvsUtil.areAllPortGroupsAccessible(dvsRef, _dataService);
         if (allAccessibile){
            // All port groups are accessible
            return createCheckResult(
               ValidationResultType.pass,
               checkName,
               I18nUtil.text("lacp.upgrade.check.pgAccess.pass"),
               null);
         } else {
            // At least one port group is not accessible! Abort the check.
            return createCheckResult(
               ValidationResultType.fail,
               checkName,
               I18nUtil.text("lacp.upgrade.check.pgAccess.fail.noAccess"),
               null);
         }
      } catch (final Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private List<String> retrieveLacpEnabledUplinkPortGroups(final ManagedObjectReference dvsRef) throws Exception {
      // The map is keyed by each uplink port group object and holds its property-name-to-value
      // map, one entry per uplink port group of the switch.
      Map<Object, Map<String, Object>> legacyLacpConfig = Util.propertyValuesToMap(
         QueryUtil.getPropertiesForRelatedObjects(
            _dataService,
            dvsRef,
            "uplinkPortgroup",
            DistributedVirtualPortgroup.class.getSimpleName(),
            new String[] { PROP_LEGACY_LACP_ENABLE, PROP_PORT_GROUP_NAME }));
      List<String> lacpUplinkPortGroups = new ArrayList<String>();

      for (Map<String, Object> props : legacyLacpConfig.values()) {
         final Boolean lacpEnabled = (Boolean) props.get(PROP_LEGACY_LACP_ENABLE);
         final String uplinkPgName = (String) props.get(PROP_PORT_GROUP_NAME);

         // A missing flag or name is treated as a failed query rather than "not enabled", so the
         // whole lookup throws instead of guessing.
         if (lacpEnabled == null || uplinkPgName == null) {
            throw new RuntimeException("Incomplete property list retrieved for object.");
         }

         // Order of the returned names follows the map's iteration order.
         if (lacpEnabled) {
            lacpUplinkPortGroups.add(uplinkPgName);
         }
      }

      return lacpUplinkPortGroups;
   }

   private ValidationCheckResult validatePortGroupPrivileges(final ManagedObjectReference dvsRef) {
      final String checkName = I18nUtil.text("lacp.upgrade.check.pgPrivileges.name");

      try {
         // Uses the "portgroup" relation, so every port group of the switch is checked, not only
         // the uplink ones.
         PropertyValue[] entityNames = QueryUtil.getPropertiesForRelatedObjects(
            _dataService,
            dvsRef,
            "portgroup",
            DistributedVirtualPortgroup.class.getSimpleName(),
            new String[] { "name" } );

         // The returned names become the affected entities of the failure, so the UI can list each
         // port group lacking DVPortgroup.Modify.
         List<String> noPrivList = Util.checkEntitiesWithMissingPrivileges(
            entityNames,
            REQUIRED_PRIVILEGES_FOR_PORT_GROUP,
            _authorizationService);
         if (noPrivList.isEmpty()) {
            return createCheckResult(
               ValidationResultType.pass,
               checkName,
               I18nUtil.text("lacp.upgrade.check.pgPrivileges.pass"),
               null);
         } else {
            return createCheckResult(
               ValidationResultType.fail,
               checkName,
               I18nUtil.text("lacp.upgrade.check.pgPrivileges.fail.noPrivileges"),
               noPrivList.toArray(new String[noPrivList.size()]));
         }
      } catch (final Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private ValidationCheckResult validatePortGroupOverrides(final ManagedObjectReference dvsRef) {
      final String checkName = I18nUtil.text("lacp.upgrade.check.pgOverrides.name");

      try {
         final ResultSet rs = DvsUtil.retrievePortGroupsByOverridablePolicy(
            _dataService,
            dvsRef,
            PROP_PORT_GROUP_TEAMING_OVERRIDE,
            new String[] { PROP_PORT_GROUP_NAME });

         ValidationCheckResult result;
         // A null result set and a result set carrying an error both become the generic error;
         // only the latter is logged.
         if (rs == null) {
            result = createGeneralErrorValidationResult(checkName);
         } else if (rs.error != null) {
            _logger.error("Could not retrieve port groups that allow uplink teamin override", rs.error);
            result = createGeneralErrorValidationResult(checkName);
         } else if (ArrayUtil.isNullOrEmpty(rs.items)) {
            // Determine if there are standalone ports.
            String[] portKeys = DvsUtil.retrieveStandaloneAndConflictPortKeys(dvsRef);
            // No override-allowed port groups and no standalone or conflict port keys is the only
            // passing path.
            if (portKeys == null || portKeys.length == 0) {
               result = createCheckResult(
                  ValidationResultType.pass,
                  checkName,
                  I18nUtil.text("lacp.upgrade.check.pgOverrides.pass"),
                  null);
            } else {
               // The port keys are not passed on, so this failure lists no affected entities.
               result = createCheckResult(
                  ValidationResultType.fail,
                  checkName,
                  I18nUtil.text("lacp.upgrade.check.pgOverrides.fail.standalonePorts"),
                  null);
            }
         } else {
            // Each item in the result set is a port group allowing teaming override; their names
            // become the affected entities.
            Map<Object, Map<String, Object>> results = Util.resultSetToMap(rs);
            List<String> overrideAllowedPgList = new ArrayList<String>();

            for (Map<String, Object> pgProps : results.values()) {
               String name = (String) pgProps.get(PROP_PORT_GROUP_NAME);
               overrideAllowedPgList.add(name);
            }

            // This assertion only runs when the JVM has assertions enabled.
            assert(!overrideAllowedPgList.isEmpty());

            String[] affectedEntities = overrideAllowedPgList.toArray(new String[overrideAllowedPgList.size()]);
            result = createCheckResult(
               ValidationResultType.fail,
               checkName,
               I18nUtil.text("lacp.upgrade.check.pgOverrides.fail.overrideAllowed"),
               affectedEntities);
         }

         return result;
      } catch (final Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private ValidationCheckResult validateHostAccessibility(final ManagedObjectReference dvsRef) {
      final String checkName = I18nUtil.text("lacp.upgrade.check.hostAccess.name");

      try {
         final String[] portGroupAccessProps = new String[] { PROP_ALL_HOSTS_COUNT, PROP_ACCESSIBLE_HOSTS_COUNT };
         final Map<Object, Map<String, Object>> rs = Util.propertyValuesToMap(
            QueryUtil.getProperties(_dataService, dvsRef, portGroupAccessProps));

         // Only the switch itself was queried, so anything other than exactly one entry is treated
         // as a bad response.
         if (rs == null || rs.size() != 1) {
            return createGeneralErrorValidationResult(checkName);
         }

         // The map is keyed by the queried reference, so lookup relies on ManagedObjectReference
         // equality.
         Map<String, Object> props = rs.get(dvsRef);
         if (props == null) {
            return createGeneralErrorValidationResult(checkName);
         }

         final Integer allHostCount = (Integer) props.get(PROP_ALL_HOSTS_COUNT);
         final Integer accessibleHostCount = (Integer) props.get(PROP_ACCESSIBLE_HOSTS_COUNT);

         if (allHostCount == null || accessibleHostCount == null) {
            return createGeneralErrorValidationResult(checkName);
         }

         // Compared as int values because Integer objects are not compared by identity. For
         // example, 4 configured hosts with 3 host members fails.
         if (allHostCount.intValue() == accessibleHostCount.intValue()) {
            // All hosts are accessible
            return createCheckResult(
               ValidationResultType.pass,
               checkName,
               I18nUtil.text("lacp.upgrade.check.hostAccess.pass"),
               null);
         } else {
            // At least one host is not accessible! Abort the check.
            return createCheckResult(
               ValidationResultType.fail,
               checkName,
               I18nUtil.text("lacp.upgrade.check.hostAccess.fail.noAccess"),
               null);
         }
      } catch (final Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private ValidationCheckResult validateHostPrivileges(final ManagedObjectReference dvsRef) {
      // Shares the host access check name and pass message, so in validatePrerequisites output
      // this result takes the host access check's place.
      final String checkName = I18nUtil.text("lacp.upgrade.check.hostAccess.name");

      try {
         PropertyValue[] entityNames = QueryUtil.getPropertiesForRelatedObjects(
            _dataService,
            dvsRef,
            "host",
            HostSystem.class.getSimpleName(),
            new String[] { "name" } );

         // Names of hosts lacking Host.Config.Network become the failure's affected entities.
         List<String> noPrivList = Util.checkEntitiesWithMissingPrivileges(
            entityNames,
            REQUIRED_PRIVILEGES_FOR_HOST,
            _authorizationService);
         if (noPrivList.isEmpty()) {
            return createCheckResult(
               ValidationResultType.pass,
               checkName,
               I18nUtil.text("lacp.upgrade.check.hostAccess.pass"),
               null);
         } else {
            return createCheckResult(
               ValidationResultType.fail,
               checkName,
               I18nUtil.text("lacp.upgrade.check.hostAccess.fail.noPrivileges"),
               noPrivList.toArray(new String[noPrivList.size()]));
         }
      } catch (final Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private ValidationCheckResult validateHostConnectivity(final ManagedObjectReference dvsRef) {
      final String checkName = I18nUtil.text("lacp.upgrade.check.hostState.name");

      try {
         final Map<Object, Map<String, Object>> rs = Util.propertyValuesToMap(
            QueryUtil.getPropertiesForRelatedObjects(
               _dataService,
               dvsRef,
               "host",
               HostSystem.class.getSimpleName(),
               new String[] { PROP_HOST_NAME, PROP_HOST_CONNECTION_STATE, PROP_HOST_POWER_STATE } ));

         List<String> notRespondingHostList = new ArrayList<String>();

         for (Map<String, Object> pgProps : rs.values()) {
            String name = (String) pgProps.get(PROP_HOST_NAME);
            HostSystem.ConnectionState connectionState = (HostSystem.ConnectionState) pgProps.get(PROP_HOST_CONNECTION_STATE);
            HostSystem.PowerState powerState = (HostSystem.PowerState) pgProps.get(PROP_HOST_POWER_STATE);

            // A missing name or connection state aborts the whole check with a generic error. A
            // missing power state does not abort; it fails the poweredOn comparison below, so that
            // host is listed.
            if (name == null || connectionState == null) {
               return createGeneralErrorValidationResult(checkName);
            }

            // A host counts as not responding if it is not connected or not powered on. For
            // example, connected but poweredOff is listed, and so is disconnected while poweredOn.
            if (!HostSystem.ConnectionState.connected.equals(connectionState)
                  || !HostSystem.PowerState.poweredOn.equals(powerState)) {
               notRespondingHostList.add(name);
            }
         }

         if (notRespondingHostList.isEmpty()) {
            return createCheckResult(
               ValidationResultType.pass,
               checkName,
               I18nUtil.text("lacp.upgrade.check.hostState.pass"),
               null);
         } else {
            String[] affectedEntities = notRespondingHostList.toArray(new String[notRespondingHostList.size()]);
            return createCheckResult(
               ValidationResultType.fail,
               checkName,
               I18nUtil.text("lacp.upgrade.check.hostState.fail.noConnectivity"),
               affectedEntities);
         }
      } catch (final Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private LacpUpgradePrerequisitesValidator(final DataService dataService,
         final LegacyAuthorizationService authorizationService) {
      // Fails fast so that no method ever runs with a null service.
      if (dataService == null) {
         throw new IllegalArgumentException("Parameter 'dataService' is required.");
      }

      if (authorizationService == null) {
         throw new IllegalArgumentException("Parameter 'authorizationService' is required.");
      }

      _dataService = dataService;
      _authorizationService = authorizationService;
   }

   /**
    * Uses the LACP config check name so it fills the same slot as the existing-config result it
    * replaces.
    */
   private static ValidationCheckResult createMultipleUplinkPortGroupValidationResult() {
      return createCheckResult(
         ValidationResultType.fail,
         I18nUtil.text("lacp.upgrade.check.lacpConfig.name"),
         I18nUtil.text("lacp.upgrade.check.lacpConfig.fail.multipleUplinkPortGroups"),
         null);
   }

   /**
    * Maps the count to a result: 0 gives pass (noLags) with no entities, 1 gives pass (singleLag)
    * naming it, and 2 or more give fail (multipleLags) naming all of them.
    */
   private static ValidationCheckResult createExistingLacpConfigValidationResult(
         final List<String> lacpUplinkPortGroups) {
      String[] entityArray = lacpUplinkPortGroups.toArray(new String[lacpUplinkPortGroups.size()]);
      String lacpConfigName = I18nUtil.text("lacp.upgrade.check.lacpConfig.name");

      if (lacpUplinkPortGroups.isEmpty()) {
         return createCheckResult(
            ValidationResultType.pass,
            lacpConfigName,
            I18nUtil.text("lacp.upgrade.check.lacpConfig.pass.noLags"),
            null);
      } else if (lacpUplinkPortGroups.size() == 1) {
         return createCheckResult(
            ValidationResultType.pass,
            lacpConfigName,
            I18nUtil.text("lacp.upgrade.check.lacpConfig.pass.singleLag"),
            entityArray);
      } else {
         return createCheckResult(
            ValidationResultType.fail,
            lacpConfigName,
            I18nUtil.text("lacp.upgrade.check.lacpConfig.fail.multipleLags"),
            entityArray);
      }
   }

   /**
    * Always a failure; only the check name tells which check could not be evaluated.
    */
   private static ValidationCheckResult createGeneralErrorValidationResult(final String checkName) {
      return createCheckResult(
         ValidationResultType.fail,
         checkName,
         I18nUtil.text("lacp.upgrade.check.genericError"),
         null);
   }

   private static ValidationCheckResult createCheckResult(final ValidationResultType type,
         final String checkName, final String message, final String[] affectedEntities) {
      final ValidationCheckResult result = new ValidationCheckResult();
      result.type = type;
      result.checkName = checkName;
      result.message = message;
      // The array is cloned, a shallow copy, so later changes to the caller's array do not alter
      // the stored result.
      result.affectedEntities = (affectedEntities == null) ? null : affectedEntities.clone();

      return result;
   }

   private static ValidationCheckResult[] toArray(final List<ValidationCheckResult> results) {
      return results.toArray(new ValidationCheckResult[results.size()]);
   }

}
