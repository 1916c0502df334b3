/*
 * Runs a set of checks on a distributed switch before its network resource control is upgraded. It
 * returns one result per check, each marked pass, warning or fail, with a localized message and,
 * for some checks, the names of affected entities. validatePrerequisites checks port group
 * accessibility first. It then fetches the switch's resource pools and its non-connected hosts
 * once, and passes those values and a shared failure flag to the host, CoS tag and user-defined
 * pool checks. The override and privilege checks run only when earlier results call for them. A
 * failed privilege check takes the place of the accessibility result instead of being appended.
 */
package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.dvs.api.common.ValidationResultType;
import com.vmware.vsphere.client.dvs.api.featureupgrade.ValidationCheckResult;
import com.vmware.vsphere.client.dvs.lacp.LacpUpgradePrerequisitesValidator;
import com.vmware.vsphere.client.networking.util.I18nUtil;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates the prerequisites for upgrading the DVS network resource control. The sequence of checks is:
 * <ol>
 * <li>Port group accessibility check.</li>
 * <li>Host connection state check.</li>
 * <li>CoS tag check.</li>
 * <li>User defined pool check. If it does not pass, the port group overrides check is performed.</li>
 * <li>Port group overrides check. If it does not fail, the privileges check is performed.</li>
 * <li>Privileges check. If it fails, its result replaces the port group accessibility result.</li>
 * </ol>
 */
public class DvsResControlUpgradePrerequisitesValidator {
   private static final Log _logger = LogFactory
            .getLog(LacpUpgradePrerequisitesValidator.class);

   /**
    * Each port group returned by the pool query is tested against every entry of the array below,
    * so adding a privilege here makes the check stricter for all of them.
    */
   private static final String PRIVILEGE_PORT_GROUP_MODIFY = "DVPortgroup.Modify";
   
   private static final String[] REQUIRED_PRIVILEGES_FOR_PORT_GROUP = new String[] {
      PRIVILEGE_PORT_GROUP_MODIFY
   };

   private static final String PROP_PORT_GROUP_NAME = "name";

   /**
    * Property path that DvsUtil uses to select port groups allowed to override the switch's
    * network resource pool policy.
    */
   private static final String PROP_NETIORM_POLICY_OVERRIDE = 
        "config.policy.networkResourcePoolOverrideAllowed";

   /**
    * Relationship followed from the switch to its member hosts when building the disconnected-host
    * query.
    */
   private static final String RELATION_HOST = "summary.hostMember";

   private static final String PROP_HOST_CONNECTION_STATE = "connectionState";

   private static final String PROP_HOST_NAME = "name";

   /**
    * Both are set only in the constructor, which rejects null, so the checks can use them without
    * null tests.
    */
   private final DataService _dataService;
   private final LegacyAuthorizationService _authorizationService;


   /**
    * A null switch gives null, not an empty array. Otherwise the result holds four entries when
    * the user-defined pool check passes and five when it does not, because a privilege result only
    * ever replaces the accessibility entry.
    */
   public ValidationCheckResult[] validatePrerequisites(final ManagedObjectReference dvsRef) throws Exception {
      if (dvsRef == null) {
         return null;
      }

      List<ValidationCheckResult> results = new ArrayList<ValidationCheckResult>();
      
      ValidationCheckResult pgAccessCheckResult = validatePortGroupAccessibility(dvsRef);
      results.add(pgAccessCheckResult);

      // Shared failure flag; when set, every check that takes it reports the generic error instead
      // of judging partial data.
      boolean markValidationAsFailed = false;

      NetworkResourcePool[] pools = null;
      String[] disconnectedHosts = null;
      PropertyValue[] pgNames = null;

      // One try covers both queries, so if the host query throws after the pools were read, the
      // pools are still ignored because the flag is set.
      try {
         pools = (NetworkResourcePool[])QueryUtil.getProperty(_dataService, dvsRef, "networkResourcePool");

         disconnectedHosts = retrieveDisconnectedHosts(dvsRef);
      } catch (Exception ex) {
         _logger.error(ex);
         markValidationAsFailed = true;
      }

      ValidationCheckResult hostStateCheckResult = validateHostConnectionState(disconnectedHosts, markValidationAsFailed);
      results.add(hostStateCheckResult);

      ValidationCheckResult cosCheckResult = validateCosTags(pools, markValidationAsFailed);
      results.add(cosCheckResult);

      ValidationCheckResult userDefinedPoolsCheckResult = validateUserDefinedPools(pools, markValidationAsFailed);
      results.add(userDefinedPoolsCheckResult);
      // Example: one user-defined pool gives a warning, so the override check runs; if it warns
      // about overridable port groups, the privilege check follows. If the flag was set, the pool
      // check fails, the override check also fails and the privilege check is skipped.
      if (ValidationResultType.pass != userDefinedPoolsCheckResult.type) {
         ValidationCheckResult pgOverrideCheckResult = validatePortGroupOverrides(dvsRef, markValidationAsFailed);
         results.add(pgOverrideCheckResult);
         if (ValidationResultType.fail != pgOverrideCheckResult.type) {
            // This call is outside any try, so a failed port group query propagates out of
            // validatePrerequisites instead of becoming a check result.
            pgNames = retrievePoolAssociatedPortGroups(dvsRef);
            ValidationCheckResult pgPrivCheckResult = validatePortGroupPrivileges(pgNames, markValidationAsFailed);
            //If any entity is missing privileges replace the pg accessibility check result
            if (ValidationResultType.fail == pgPrivCheckResult.type) {
               // The accessibility result was added first, so indexOf finds it at position 0 and
               // the list length stays unchanged.
               results.set(results.indexOf(pgAccessCheckResult), pgPrivCheckResult);
            }
         }
      }

      return toArray(results);
   }

   /**
    * Both services are required; a null argument throws IllegalArgumentException before any field
    * is set.
    */
   private DvsResControlUpgradePrerequisitesValidator(final DataService dataService,
         final LegacyAuthorizationService authorizationService) {
      if (dataService == null) {
         throw new IllegalArgumentException("Parameter 'dataService' is required.");
      }

      if (authorizationService == null) {
         throw new IllegalArgumentException("Parameter 'authorizationService' is required.");
      }


      this._dataService = dataService;
      this._authorizationService = authorizationService;
   }


   private static ValidationCheckResult[] toArray(final List<ValidationCheckResult> results) {
      return results.toArray(new ValidationCheckResult[results.size()]);
   }

   /**
    * Shared fail result used whenever a check cannot be evaluated; it carries the check's own name
    * but a common message and no affected entities.
    */
   private static ValidationCheckResult createGeneralErrorValidationResult(final String checkName) {
      return createCheckResult(ValidationResultType.fail, checkName,
            I18nUtil.text("resControl.upgrade.check.genericError"), null);
   }

   /**
    * Fills a result by plain field assignment; affectedEntities may be null when a check names no
    * entities.
    */
   private static ValidationCheckResult createCheckResult(final ValidationResultType type,
         final String checkName, final String message, final String[] affectedEntities) {
      ValidationCheckResult result = new ValidationCheckResult();
      result.type = type;
      result.checkName = checkName;
      result.message = message;
      result.affectedEntities = affectedEntities;
      return result;
   }

   
   /**
    * Port group accessibility - check that we have accesses to all port groups on the DVS
    * @param dvsRef the DVS
    * @return the check result
    * @throws Exception
    */
   private ValidationCheckResult validatePortGroupAccessibility(final ManagedObjectReference dvsRef) throws Exception{
      String checkName = I18nUtil.text("resControl.upgrade.check.pgAccess.name");
      try {
         // Any exception from the accessibility query is logged and turned into the generic fail
         // result, so this step does not abort the sequence.
         boolean allAccessible = DvsUtil.areAllPortGroupsAccessible(dvsRef, _dataService);
         if (allAccessible) {
            return createCheckResult(ValidationResultType.pass, checkName,
                  I18nUtil.text("resControl.upgrade.check.pgAccess.pass"), null);
         } else {
            return createCheckResult(ValidationResultType.fail, checkName,
                  I18nUtil.text("resControl.upgrade.check.pgAccess.fail.noAccess"), null);
         }
      } catch (Exception ex) {
         _logger.error(ex);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   /**
    * Reuses the accessibility check's name because its result replaces that entry in
    * validatePrerequisites.
    */
   private ValidationCheckResult validatePortGroupPrivileges(
         final PropertyValue[] pgNames, final boolean markAsFailed) throws Exception {
         String checkName = I18nUtil.text("resControl.upgrade.check.pgAccess.name");
         if (markAsFailed) {
            return createGeneralErrorValidationResult(checkName);
         } else {
            try {
               // Returns the port groups lacking DVPortgroup.Modify; an empty list means every
               // port group passed.
               List<String> noPrivList = Util.checkEntitiesWithMissingPrivileges(pgNames, 
                     REQUIRED_PRIVILEGES_FOR_PORT_GROUP, _authorizationService);
               if (noPrivList.isEmpty()) {
                  return createCheckResult(ValidationResultType.pass, checkName,
                        I18nUtil.text("resControl.upgrade.check.pgAccess.pass"), null);
               } else {
                  return createCheckResult(ValidationResultType.fail, checkName,
                        I18nUtil.text("resControl.upgrade.check.pgAccess.fail.noPrivileges"),
                        noPrivList.toArray(new String[noPrivList.size()]));
               }
            } catch (Exception ex) {
               _logger.error(ex);
               return createGeneralErrorValidationResult(checkName);
            }
         }
   }

   /**
    * Overridable policies - determine whether any of the port groups can override the DVS policies
    * @param dvsRef the DVS
    * @param markAsFailed whether to report a general error
    * @return the check result
    * @throws Exception
    */
   private ValidationCheckResult validatePortGroupOverrides(
         final ManagedObjectReference dvsRef, final boolean markAsFailed) throws Exception {

      String checkName = I18nUtil.text("resControl.upgrade.check.pgOverrides.name");
      if (markAsFailed) {
         return createGeneralErrorValidationResult(checkName);
      } else {
         try {
            ResultSet rs = DvsUtil.retrievePortGroupsByOverridablePolicy(
                  _dataService, dvsRef, PROP_NETIORM_POLICY_OVERRIDE, new String[] {PROP_PORT_GROUP_NAME});
            ValidationCheckResult result;
            // A null result set and one carrying an error are both reported as the generic error;
            // only the second is logged with its cause.
            if (rs == null) {
               result = createGeneralErrorValidationResult(checkName);
            } else if (rs.error != null) {
               _logger.error("Could not retrieve port groups that allow network I/O control override", rs.error);
               result = createGeneralErrorValidationResult(checkName);
            } else if (ArrayUtils.isEmpty(rs.items)) {
               // Port groups cannot override the switch settings, but warn the user if there are
               // standalone or conflict ports.
               String[] portKeys = DvsUtil.retrieveStandaloneAndConflictPortKeys(dvsRef);
               if (portKeys == null || portKeys.length == 0) {
                  result = createCheckResult(ValidationResultType.pass, checkName,
                        I18nUtil.text("resControl.upgrade.check.pgOverrides.pass"), null);
               } else { 
                  result = createCheckResult(ValidationResultType.warning, checkName,
                        I18nUtil.text("resControl.upgrade.check.pgOverrides.warn.standalonePorts"), null);
               }
            } else {
               // Port group names are taken from the map's values; two port groups with the same
               // name would both be listed.
               Map<Object, Map<String, Object>> results = Util.resultSetToMap(rs);
               List<String> overrideAllowedPgList = new ArrayList<String>();
               for (Map<String, Object> pgProps: results.values()) {
                  String name = (String) pgProps.get(PROP_PORT_GROUP_NAME);
                  overrideAllowedPgList.add(name);
               }

               // Holds because items was checked non-empty above; it is evaluated only when
               // assertions are enabled.
               assert !overrideAllowedPgList.isEmpty();
               String[] affectedEntities = overrideAllowedPgList.toArray(new String[overrideAllowedPgList.size()]);
               result = createCheckResult(ValidationResultType.warning, checkName,
                     I18nUtil.text("resControl.upgrade.check.pgOverrides.warn.overrideAllowed"),
                     affectedEntities);
            }
            return result;
         } catch (Exception ex){
            _logger.error(ex);
            return createGeneralErrorValidationResult(checkName);
         }
      }
   }

   /**
    * User defined pools - check that there are no user defined pools
    * @param pools the network resource pools of the DVS
    * @param markAsFailed whether to report a general error
    * @return the check result
    */
   private ValidationCheckResult validateUserDefinedPools(
         final NetworkResourcePool[] pools, final boolean markAsFailed) {
      String checkName = I18nUtil.text("resControl.upgrade.check.userDefinedNrps.name");

      if (markAsFailed) {
         return createGeneralErrorValidationResult(checkName);
      } else {
         // Null pools with the flag clear fall through to pass.
         if (pools != null) {
            for (NetworkResourcePool pool: pools) {
               // The first non-system pool ends the loop with a warning that names no pools.
               if (!DvsUtil.isSystemNetworkResourcePool(pool.key)) {
                  return createCheckResult(ValidationResultType.warning, checkName,
                        I18nUtil.text("resControl.upgrade.check.userDefinedNrps.warn"), null);
               }
            }
         }  
      }

      return createCheckResult(ValidationResultType.pass, checkName,
            I18nUtil.text("resControl.upgrade.check.userDefinedNrps.pass"), null);
   }

   /**
    * Host connection state - ensure all host are connected
    * @param disconnectedHosts the names of the hosts that are not connected
    * @param markAsFailed whether to report a general error
    * @return the check result
    */
   private ValidationCheckResult validateHostConnectionState(final String[] disconnectedHosts, final boolean markAsFailed) {
      String checkName = I18nUtil.text("resControl.upgrade.check.hostState.name");

      if (markAsFailed) {
         return createGeneralErrorValidationResult(checkName);
      } else {
         // isEmpty covers both null and a zero-length array; with the flag clear the retrieval
         // always produced a non-null array.
         if (ArrayUtils.isEmpty(disconnectedHosts)) {
            return createCheckResult(ValidationResultType.pass, checkName,
                  I18nUtil.text("resControl.upgrade.check.hostState.pass"), null);
         }  else {
            // Disconnected hosts make this a fail, not a warning, and their names are reported as
            // affected entities.
            return createCheckResult(ValidationResultType.fail, checkName,
                  I18nUtil.text("resControl.upgrade.check.hostState.error"), disconnectedHosts);
         }
      }
   }

   /**
    * CoS tags - warn about system pools that have a CoS tag specified
    * @param pools the network resource pools of the DVS
    * @param markAsFailed whether to report a general error
    * @return the check result
    */
   private ValidationCheckResult validateCosTags(final NetworkResourcePool[] pools, final boolean markAsFailed) {
      String checkName = I18nUtil.text("resControl.upgrade.check.cosTag.name");

      if (markAsFailed) {
         return createGeneralErrorValidationResult(checkName);
      } else {
         if (pools != null) {
            List<String> cosTagResourcePoolList = new ArrayList<String>();
            for (NetworkResourcePool pool: pools) {
               // Only system pools count here; a CoS tag on a user-defined pool does not affect
               // this result.
               if (DvsUtil.isSystemNetworkResourcePool(pool.key) &&
                     DvsUtil.isCosTagSpecified(pool)) {
                  cosTagResourcePoolList.add(pool.name);
               }
            }

            if (!cosTagResourcePoolList.isEmpty()) {
               String[] affectedEntities = cosTagResourcePoolList.toArray(new String[cosTagResourcePoolList.size()]);
               return createCheckResult(ValidationResultType.warning, checkName,
                     I18nUtil.text("resControl.upgrade.check.cosTag.warn"), affectedEntities);
            }
         }
      }

      return createCheckResult(ValidationResultType.pass, checkName,
            I18nUtil.text("resControl.upgrade.check.cosTag.pass"), null);
   }

   /**
    * Builds one name property value per port group with an associated resource pool. A null result
    * set or null items throws, while an empty item array yields an empty result.
    */
   private PropertyValue[] retrievePoolAssociatedPortGroups(final ManagedObjectReference dvsRef) throws Exception {
      //Retrieve the names of the port groups that have associated NRPs
      Constraint constraint = DvsUtil.createPortGroupsWithNrpConstraint(dvsRef);
      QuerySpec query = QueryUtil.buildQuerySpec(constraint,
            new String[] {PROP_PORT_GROUP_NAME});

      ResultSet rs = QueryUtil.getData(_dataService, query);
      if (rs != null && rs.items != null) {
         PropertyValue[] pvs = new PropertyValue[rs.items.length];
         for (int i = 0; i < rs.items.length; i++) {
            // Every item must carry exactly the single requested name property; one malformed item
            // fails the whole retrieval.
            if (rs.items[i].properties == null || rs.items[i].properties.length != 1) {
               throw new Exception("Could not retrieve port groups that have associated NRPs");
            }
            pvs[i] = rs.items[i].properties[0];
         }
         return pvs;
      } else {
         throw new Exception("Could not retrieve port groups that have associated NRPs");
      }
   }

   private String[] retrieveDisconnectedHosts(final ManagedObjectReference dvsRef) throws Exception{
      // Query for the member hosts of the DVS that are not connected
      Constraint dvsHostConstraint = QueryUtil.createConstraintForRelationship(dvsRef,
            RELATION_HOST, HostSystem.class.getSimpleName());

      // Matches hosts in any connection state other than connected, combined with the membership
      // constraint by AND.
      Constraint hostConnectionPropConstraint = QueryUtil.createPropertyConstraint(
            HostSystem.class.getSimpleName(), PROP_HOST_CONNECTION_STATE, Comparator.NOT_EQUALS, 
            HostSystem.ConnectionState.connected.name());
      Constraint hostConstraint = QueryUtil.combineIntoSingleConstraint(new Constraint[] {dvsHostConstraint,
            hostConnectionPropConstraint}, Conjoiner.AND);

      QuerySpec hostSpec = QueryUtil.buildQuerySpec(hostConstraint, new String [] {PROP_HOST_NAME});
      ResultSet hostResults = QueryUtil.getData(_dataService, hostSpec);
      Util.validateResultSet("query-host-props", hostResults);

      List<String> hostNames = new ArrayList<String>();
      if (hostResults.items != null) {
         for (ResultItem ri: hostResults.items) {
         
            // Items without exactly the name property are skipped silently instead of failing the
            // query.
            if (ri.properties != null && ri.properties.length == 1 &&
                  PROP_HOST_NAME.equals(ri.properties[0].propertyName)){
               hostNames.add((String)ri.properties[0].value);
            }
         }
      }
      return hostNames.toArray(new String[hostNames.size()]);
   }
}
