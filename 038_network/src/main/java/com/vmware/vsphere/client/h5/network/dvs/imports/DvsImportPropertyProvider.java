/*
 * Answers three data-service properties that prepare a distributed switch import, a portgroup
 * import and a portgroup restore for display. Each public method runs one QueryService select on
 * the target's type, restricted to the target by "@modelKey", with the caller's input passed as
 * the property's "@param". It reads the first value of the first item and returns a wrapper that
 * holds that value and an error text; query failures are caught and turned into that text. The
 * restore path also queries the parent switch for LAG names, uplink names and, for private VLANs,
 * PVLAN map entries, then builds the display sections through DvpgRestoreParser and
 * setPoliciesLabels. The only state shared by the methods is the query service set at
 * construction.
 */
package com.vmware.vsphere.client.h5.network.dvs.imports;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.DataException;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.h5.network.dvs.imports.impl.DvpgRestoreParser;
import com.vmware.vsphere.client.h5.network.dvs.imports.impl.DvpgImportParser;
import com.vmware.vsphere.client.dvs.api.spec.DvPortgroupQueryRestoreSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvPortgroupRestoreInfoSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvPortgroupRestoreInfoWrapperSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvpgImportInfoWrapperSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvpgRestoreSectionRepresentationSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsImportInfoSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsImportInfoWrapperSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsImportPortgroupSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsImportPortgroupWrapperSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The methods are found through their ModelMetadata annotations, which bind each one to a property
 * name under a namespace for the listed object types.
 */
public class DvsImportPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory
         .getLog(DvsImportPropertyProvider.class);

   /**
    * Queried with the uploaded bytes as its parameter; the provider behind it returns a
    * DvsImportInfoSpec.
    */
   private static final String SWITCH_IMPORT_INFO = "switchImportInfo";
   private static final String PORTGROUP_IMPORT_INFO = "portgroupImportInfo";
   /**
    * Queried with a DvPortgroupQueryRestoreSpec as its parameter; the result is read as a
    * DvPortgroupRestoreInfoSpec.
    */
   private static final String PORTGROUP_RESTORE_INFO = "configSpecDifferences";
   /**
    * Selected together with the restore info so that the parent switch reference comes back as
    * property value index 1 of the same item.
    */
   private static final String PORTGROUP_RESTORE_PARENT = "config.distributedVirtualSwitch";
   /**
    * The three switch properties are read back by position: LAGs at index 0, uplink names at index
    * 1 and, only when selected, PVLAN entries at index 2.
    */
   private static final String PORTGROUP_RESTORE_DVS_LAGS = "config.lacpGroupConfig";
   private static final String PORTGROUP_RESTORE_DVS_UPLINKS = "config.uplinkPortPolicy.uplinkPortName";
   private static final String DVS_PVLAN_MAP_ENTRIES = "config.pvlanConfig";

   /**
    * Used for every lookup in this class and assigned only in the constructor.
    */
   private final QueryService _queryService;

   public DvsImportPropertyProvider(QueryService queryService) {
      _queryService = queryService;
   }

   /**
    * Returns a wrapper in every case: spec set and error null on success, error set and spec null
    * on failure, and both null when the query finds nothing.
    */
   @ModelMetadata(type = { "Folder", "Datacenter", "VmwareDistributedVirtualSwitch"}, propertyNamespace = "dvs", property = "switchImportInfoWrapper")
   public DvsImportInfoWrapperSpec getSwitchImportInfoWrapper(ManagedObjectReference targetRef,
         byte[] data) {
      // Stays null on success, so a null error tells the caller the query itself did not fail.
      String error = null;
      DvsImportInfoSpec dvsImportInfoSpec = null;

      try {
         // The AND of the two predicates passes the bytes to the property and limits the result to
         // the target object.
         ResultSet result = _queryService.select(new String[] {SWITCH_IMPORT_INFO})
               .from(targetRef.getType())
               .where(LogicalOperator.AND, new PropertyPredicate[] {
                     new PropertyPredicate(SWITCH_IMPORT_INFO + "/@param",
                           ComparisonOperator.EQUAL, data),
                     new PropertyPredicate("@modelKey",
                           ComparisonOperator.EQUAL, targetRef)})
               .fetch();

         // Parse result
         if (!result.getItems().isEmpty()) {
            // Only the first item is used, and value index 0 is the single selected property.
            ResourceItem resultItem = result.getItems().get(0);
            if (resultItem != null
                  && resultItem.getPropertyValues() != null
                  && !resultItem.getPropertyValues().isEmpty()) {
               dvsImportInfoSpec = (DvsImportInfoSpec) resultItem
                     .getPropertyValues().get(0);

               // Normalize the line endings of the annotation
               if (!StringUtil.isNullOrEmpty(dvsImportInfoSpec.annotation)) {
                  // The annotation is rewritten in place on the returned spec, so "a\r\nb\rc"
                  // reaches the caller as "a\nb\nc".
                  dvsImportInfoSpec.annotation = normalizeNewLines(dvsImportInfoSpec.annotation);
               }
            }
         }

      } catch (Exception e) {
         // The cause's message is reported when present. Otherwise the exception's own message,
         // or its description, is reported.
         _logger.error("Failed to query switch import info", e);
         if (e.getCause() != null) {
            if (!StringUtil.isNullOrEmpty(e.getCause().getLocalizedMessage())) {
               error = e.getCause().getLocalizedMessage();
            }
         }
         if (error == null) {
            // Throwable.toString falls back to the class name, so an exception with neither cause
            // text nor message still yields a non-empty error.
            error = !StringUtil.isNullOrEmpty(e.getLocalizedMessage())
                  ? e.getLocalizedMessage() : e.toString();
         }
      }

      // Built after the try block so that a failed query still returns a wrapper carrying only the
      // error.
      DvsImportInfoWrapperSpec dvsImportInfoWrapperSpec = new DvsImportInfoWrapperSpec();
      dvsImportInfoWrapperSpec.error = error;
      dvsImportInfoWrapperSpec.dvsImportInfoSpec = dvsImportInfoSpec;

      return dvsImportInfoWrapperSpec;
   }

   /**
    * Like the switch import, but the parsed spec is also validated by DvpgImportParser, and errors
    * are shaped into localized messages.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch", propertyNamespace = "dvpg", property = "dvpgImportInfoWrapper")
   public DvpgImportInfoWrapperSpec getDvpgImportInfoWrapper(
         ManagedObjectReference targetRef, byte[] data) {
      String error = null;
      // Stays null unless the query returns a value, and that null is what later skips the
      // validation step.
      DvsImportPortgroupWrapperSpec dvsImportPortgroupWrapperSpec = null;
      DvpgImportInfoWrapperSpec dvpgImportInfoWrapperSpec = new DvpgImportInfoWrapperSpec();

      try {
         ResultSet result = _queryService.select(new String[] {PORTGROUP_IMPORT_INFO})
               .from(targetRef.getType())
               .where(LogicalOperator.AND, new PropertyPredicate[] {
                     new PropertyPredicate(PORTGROUP_IMPORT_INFO + "/@param",
                           ComparisonOperator.EQUAL, data),
                     new PropertyPredicate("@modelKey",
                           ComparisonOperator.EQUAL, targetRef)})
               .fetch();

         // Parse result
         if (!result.getItems().isEmpty()) {
            ResourceItem resultItem = result.getItems().get(0);
            if (resultItem != null
                  && resultItem.getPropertyValues() != null
                  && !resultItem.getPropertyValues().isEmpty()) {
               // Assumes the provider returns a DvsImportPortgroupSpec at value index 0.
               DvsImportPortgroupSpec dvsImportPortgroupSpec = (DvsImportPortgroupSpec) resultItem
                     .getPropertyValues().get(0);

               dvsImportPortgroupWrapperSpec = new DvsImportPortgroupWrapperSpec();

               dvsImportPortgroupWrapperSpec.dvsImportPortgroupSpec = dvsImportPortgroupSpec;
               // The VLAN text shown to the user is derived by the parser from the spec just
               // stored in the wrapper.
               dvsImportPortgroupWrapperSpec.vlanLabel = DvpgImportParser
                     .getFormattedVlanValue(dvsImportPortgroupWrapperSpec.dvsImportPortgroupSpec);
            }
         }

      } catch(Exception e) {
         // A missing switch gets its own message. Other failures format the cause's message into
         // the internal error text, or the exception's own message when the cause has none.
         if (e instanceof DataException &&
             ((DataException) e).rootCause instanceof ManagedObjectNotFound) {
            // A DataException whose root cause is ManagedObjectNotFound means the target switch is
            // gone, so this message replaces the raw exception text.
            error = NetworkStringUtil.getString("dvPortGroup.import.filePage.dvsNotFound");
         } else if (e.getCause() != null) {
            if (!StringUtil.isNullOrEmpty(e.getCause().getLocalizedMessage())) {
               // The localized internal error template receives the cause's message as its format
               // argument.
               error = String.format(
                     NetworkStringUtil
                           .getString("dvPortGroup.import.filePage.internalError"),
                     e.getCause().getLocalizedMessage());
            }
         }
         if (error == null) {
            // Reached when the cause is absent or has no message; the exception's own message or
            // its toString fills the same template.
            error = String.format(
                  NetworkStringUtil.getString("dvPortGroup.import.filePage.internalError"),
                  !StringUtil.isNullOrEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : e.toString());
         }
      }
      // Validation runs only when the query succeeded and produced a spec; the parser may still
      // return null, which leaves the result without an error.
      if (error == null && dvsImportPortgroupWrapperSpec != null) {
         error = DvpgImportParser.getDvpgError(dvsImportPortgroupWrapperSpec.dvsImportPortgroupSpec);
      }
      // Error and wrapper are set together, so an import page may get both a parsed spec and a
      // validation error.
      dvpgImportInfoWrapperSpec.error = error;
      dvpgImportInfoWrapperSpec.dvsImportPortgroupWrapperSpec = dvsImportPortgroupWrapperSpec;

      return dvpgImportInfoWrapperSpec;
   }

   /**
    * Compares a saved or in-memory portgroup configuration with the current one and turns the
    * differences into display sections.
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup", propertyNamespace = "dvpg", property = "dvpgRestoreInfoWrapper")
   public DvPortgroupRestoreInfoWrapperSpec getDvpgRestoreInfoWrapper(
         ManagedObjectReference targetRef, DvPortgroupQueryRestoreSpec restoreSpec) {
       // Returned on every path; the early returns below set only its error and leave the sections
       // and restore info unset.
       DvPortgroupRestoreInfoWrapperSpec dvPortgroupRestoreInfoWrapperSpec = new DvPortgroupRestoreInfoWrapperSpec();

      try {
         // Two properties are selected: the restore info at value index 0 and the parent switch
         // reference at index 1.
         ResultSet result = _queryService.select(new String[] {PORTGROUP_RESTORE_INFO, PORTGROUP_RESTORE_PARENT})
               .from(targetRef.getType())
               .where(LogicalOperator.AND, new PropertyPredicate[] {
                     new PropertyPredicate(PORTGROUP_RESTORE_INFO + "/@param",
                           ComparisonOperator.EQUAL, restoreSpec),
                     new PropertyPredicate("@modelKey",
                           ComparisonOperator.EQUAL, targetRef)})
               .fetch();

         // Parse result
         if (!result.getItems().isEmpty()) {
            ResourceItem resultItem = result.getItems().get(0);
            if (resultItem != null
                  && resultItem.getPropertyValues() != null
                  && !resultItem.getPropertyValues().isEmpty()) {
                DvPortgroupRestoreInfoSpec queryResultValue =
                      (DvPortgroupRestoreInfoSpec) resultItem.getPropertyValues().get(0);

               // The checks run in this order: type mismatch, then portgroup missing from the
               // backup, then no differences. The first one that matches decides the message.
               if (queryResultValue.typeDifference) {
                   dvPortgroupRestoreInfoWrapperSpec.error = NetworkStringUtil
                         .getString("dvpg.restore.selectPage.typeError");
                   return dvPortgroupRestoreInfoWrapperSpec;
               }

               if (queryResultValue.portGroupNotFound) {
                   dvPortgroupRestoreInfoWrapperSpec.error = NetworkStringUtil
                         .getString("dvpg.restore.selectPage.pgNotFoundInBackup");
                   return dvPortgroupRestoreInfoWrapperSpec;
               }

               if (queryResultValue.configSpecDiff == null) {
                    // fromMemory picks the message: true reports that no stored configuration
                    // exists, false reports that the backup matches the current state.
                    dvPortgroupRestoreInfoWrapperSpec.error = restoreSpec.fromMemory
                            ? NetworkStringUtil.getString("dvpg.restore.selectPage.noConfig")
                            : NetworkStringUtil.getString("dvpg.restore.selectPage.noDiff");
                   return dvPortgroupRestoreInfoWrapperSpec;
               }

               // Sections are built in display order: base labels first, then port policy
               // sections, then the portgroup policy section.
               List<DvpgRestoreSectionRepresentationSpec> sections =
                     new ArrayList<>();
               // Set general labels
               sections.add(DvpgRestoreParser.getBaseLabels(queryResultValue.configSpecDiff,
                     queryResultValue.currentConfig, (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) queryResultValue.dvsDefaultPortConfig));

               // Create policies sections
               if (queryResultValue.configSpecDiff.defaultPortConfig != null) {

               // Merge the new and the current port policies
               if (queryResultValue.configSpecDiff.defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy
                     ||
                     queryResultValue.currentConfig.defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) {

                   VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy vmspec = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) queryResultValue.configSpecDiff.defaultPortConfig;
                   VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy vminfo = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) queryResultValue.currentConfig.defaultPortConfig;

                   // The merged policy replaces the diff's defaultPortConfig, so the PVLAN test
                   // and setPoliciesLabels below see the merged values.
                   queryResultValue.configSpecDiff.defaultPortConfig =
                         DvpgRestoreParser.mergePolicies(vmspec, vminfo);
               }

               // Get LAG and Uplinks for comparation
               ManagedObjectReference dvsMor = (ManagedObjectReference) resultItem.getPropertyValues().get(1);
               // Assigned by exactly one of the two queries below, which differ only in whether
               // the PVLAN map is selected.
               ResultSet dvsConfigResult;

               // Retrieving PvlanMapEntry if VLAN is PvlanSpec
               boolean hasPvlanConfig =
                     queryResultValue.configSpecDiff.defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy
                     && ((VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) queryResultValue.configSpecDiff.defaultPortConfig).vlan instanceof VmwareDistributedVirtualSwitch.PvlanSpec;

               // The PVLAN map is fetched only when the merged VLAN setting is a PvlanSpec, so
               // value index 2 exists only in that case.
               if(hasPvlanConfig) {
                   dvsConfigResult = _queryService
                           .select(new String[] {PORTGROUP_RESTORE_DVS_LAGS, PORTGROUP_RESTORE_DVS_UPLINKS, DVS_PVLAN_MAP_ENTRIES})
                           .from(dvsMor.getType())
                           .where(new PropertyPredicate[] {
                                   new PropertyPredicate("@modelKey",
                                           ComparisonOperator.EQUAL, dvsMor)})
                           .fetch();
               } else {
                   dvsConfigResult = _queryService
                           .select(new String[] {PORTGROUP_RESTORE_DVS_LAGS, PORTGROUP_RESTORE_DVS_UPLINKS})
                           .from(dvsMor.getType())
                           .where(new PropertyPredicate[] {
                                   new PropertyPredicate("@modelKey",
                                           ComparisonOperator.EQUAL, dvsMor)})
                           .fetch();
               }

                // Start empty rather than null, so setPoliciesLabels receives usable lists even
                // when the switch query returns nothing.
                List<String> dvsUplinks = new ArrayList<>();
                List<String> dvsLags = new ArrayList<>();
                // Stays null unless the VLAN is a private VLAN and the switch returned its map.
                VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanMapEntries = null;
               if (!dvsConfigResult.getItems().isEmpty()) {
                   ResourceItem dvsConfigItems = dvsConfigResult.getItems().get(0);
                  if (dvsConfigItems != null
                        && dvsConfigItems.getPropertyValues() != null
                        && !dvsConfigItems.getPropertyValues().isEmpty()) {
                      // Only the LAG names are kept; a null array leaves the list empty.
                      VmwareDistributedVirtualSwitch.LacpGroupConfig[] lags = (VmwareDistributedVirtualSwitch.LacpGroupConfig[]) dvsConfigItems.getPropertyValues().get(0);
                       if (lags != null) {
                         for (VmwareDistributedVirtualSwitch.LacpGroupConfig lag : lags) {
                            dvsLags.add(lag.name);
                         }
                      }

                      String[] configItems = (String[]) dvsConfigItems.getPropertyValues().get(1);
                       if (configItems != null) {
                           // Arrays.asList gives a fixed-size list backed by the returned array,
                           // which replaces the empty list.
                           dvsUplinks =
                               Arrays.asList((String[]) dvsConfigItems.getPropertyValues().get(1));
                      }
                  }

                  //Get pvlanMapEntries
                  if(hasPvlanConfig) {
                      // Re-reads the same first item because the PVLAN entries sit beside the LAGs
                      // and uplinks in one result row.
                      ResourceItem dvsPvlanConfigItems = dvsConfigResult.getItems().get(0);
                       if (dvsPvlanConfigItems != null
                               && dvsPvlanConfigItems.getPropertyValues() != null
                               && !dvsPvlanConfigItems.getPropertyValues().isEmpty()) {
                           // Index 2 matches the third property selected by the PVLAN variant of
                           // the query.
                           pvlanMapEntries =
                                   (VmwareDistributedVirtualSwitch.PvlanMapEntry[]) dvsPvlanConfigItems.getPropertyValues().get(2);
                       }
                  }
              }

               // Reached only when the diff carries a defaultPortConfig, so the port policy
               // sections appear only for changed port settings.
               sections.addAll(setPoliciesLabels(queryResultValue.dvsDefaultPortConfig,
                     queryResultValue.configSpecDiff,
                       queryResultValue.currentConfig, dvsUplinks, dvsLags, pvlanMapEntries));
               }

               // Portgroup policy section
               if (queryResultValue.configSpecDiff.policy != null) {
                   // The parser pairs the diff's portgroup policy with the current one to build
                   // one section.
                   DvpgRestoreSectionRepresentationSpec policyMap =
                         DvpgRestoreParser.getDisplayPolicyMap(
                                 queryResultValue.configSpecDiff.policy,
                                 queryResultValue.currentConfig.policy);
                  // A policy map with no settings is dropped, so empty sections are never shown.
                  if (!policyMap.sectionSettings.isEmpty()) {
                     sections.add(policyMap);
                  }
               }

                // Sections and the raw restore info are set only on this full path, never next to
                // an early error.
                dvPortgroupRestoreInfoWrapperSpec.dvpgRestoreSectionRepresentationSpec = sections;
                dvPortgroupRestoreInfoWrapperSpec.dvPortgroupRestoreInfoSpec = queryResultValue;
            }
        }
		 } catch(Exception e) {
			 // A missing portgroup gets its own message instead of the internal error text.
			 if (e instanceof DataException && ((DataException) e).rootCause instanceof ManagedObjectNotFound) {
				 dvPortgroupRestoreInfoWrapperSpec.error = NetworkStringUtil.getString("dvpg.restore.selectPage.pgNotFound");
			 } else {
				 // The cause's message is preferred when a cause exists, even if that message is
				 // empty; otherwise the exception's own message fills the template.
				 dvPortgroupRestoreInfoWrapperSpec.error = String.format(
						 NetworkStringUtil
								 .getString("dvpg.restore.selectPage.internalError"),
						 e.getCause() != null
								 ? e.getCause().getLocalizedMessage()
								 : e.getLocalizedMessage());
			 }
		 }
		// Also returned when the query finds no item, leaving every field of the wrapper unset.
		return dvPortgroupRestoreInfoWrapperSpec;
	}

    /**
     * Adds one section per non-null setting in the diff, in a fixed order: security, ingress
     * shaping, egress shaping, VLAN, teaming, IPFIX, filter (two sections), port blocking, TX
     * uplink. The caller must ensure configSpecDiff.defaultPortConfig is not null, since the
     * shaping and blocking checks read it directly.
     */
    private List<DvpgRestoreSectionRepresentationSpec> setPoliciesLabels(
            DistributedVirtualPort.Setting dvsDefaultPortConfig, DistributedVirtualPortgroup.ConfigSpec configSpecDiff,
            DistributedVirtualPortgroup.ConfigInfo info,
            List<String> dvsUplinks, List<String> dvsLags, VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanMapEntries) {
        List<DvpgRestoreSectionRepresentationSpec> result =
                new ArrayList<DvpgRestoreSectionRepresentationSpec>();
        // Stays null when the diff's policy is not the VMware type; the VMware-only sections are
        // then skipped while shaping and blocking, read from the base type, still appear.
        VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy vmspec = null;

        // defaultPortConfig is not always a VmwarePortConfigPolicy
        if (configSpecDiff.defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) {
            vmspec = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) configSpecDiff.defaultPortConfig;
        }

        // Security policy
        if (vmspec != null && vmspec.securityPolicy != null) {
            // Each section receives the switch default policy as well, cast to the VMware type.
            result.add(DvpgRestoreParser.getSecurityPolicyLabels(vmspec.securityPolicy,
                    (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) dvsDefaultPortConfig));
        }

        // Ingress Traffic Shaping
        if (configSpecDiff.defaultPortConfig.inShapingPolicy != null) {
            // The flag true selects the ingress variant of the shaping section.
            result.add(DvpgRestoreParser.displayShapingPolicy(true, configSpecDiff.defaultPortConfig.inShapingPolicy,
                    (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) dvsDefaultPortConfig));
        }

        // Egress Traffic Shaping
        if (configSpecDiff.defaultPortConfig.outShapingPolicy != null) {
            // The flag false selects the egress variant of the same shaping section.
            result.add(DvpgRestoreParser.displayShapingPolicy(false, configSpecDiff.defaultPortConfig.outShapingPolicy,
                    (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) dvsDefaultPortConfig));
        }

        // VLAN
        if (vmspec != null && vmspec.vlan != null) {
            // pvlanMapEntries is null unless the VLAN is a PvlanSpec and the switch returned its
            // map.
            result.add(DvpgRestoreParser.displayVlanPolicy(vmspec.vlan,
                    (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) dvsDefaultPortConfig, pvlanMapEntries));
        }

        // Teaming
        if (vmspec != null && vmspec.uplinkTeamingPolicy != null) {
            // Uplink and LAG names gathered from the parent switch let the teaming section relate
            // the configured ordering to names that exist on the switch.
            result.add(DvpgRestoreParser.displayUplinkTeamingPolicy(vmspec.uplinkTeamingPolicy,
                    (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) dvsDefaultPortConfig, dvsUplinks, dvsLags));
        }

        // IPFIX
        if (vmspec != null && vmspec.ipfixEnabled != null) {
            result.add(DvpgRestoreParser.displayIpfixPolicy(vmspec.ipfixEnabled,
                    (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) dvsDefaultPortConfig));
        }

        // Filter
        if (vmspec != null && vmspec.filterPolicy != null) {
            // One filter policy yields two sections, a filter section and a traffic filter
            // section, added in that order.
            result.add(DvpgRestoreParser.displayFilterPolicy(vmspec.filterPolicy,
                    (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) dvsDefaultPortConfig));
            result.add(DvpgRestoreParser.displayTrafficFilterPolicy(vmspec.filterPolicy,
                    (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) dvsDefaultPortConfig));
        }

        // Port Blocking
        if (configSpecDiff.defaultPortConfig.blocked != null) {
            result.add(DvpgRestoreParser.displayPortBlockingPolicy(
                    configSpecDiff.defaultPortConfig.blocked,
                    (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) dvsDefaultPortConfig));
        }

        // TxUplink
        if (vmspec != null && vmspec.txUplink != null) {
            // Takes no arguments; only the presence of a TX uplink setting in the diff matters
            // here.
            result.add(DvpgRestoreParser.displayTxUplinkPolicy());
        }

        // May be empty when the diff changes none of these settings.
        return result;

    }

   /*
    * Converts Windows ("\r\n") and lone carriage return ("\r") line endings
    * to new line characters ("\n").
    */
   private static String normalizeNewLines(String string) {
      // The pair must be replaced first: replacing lone "\r" first would turn "a\r\nb" into
      // "a\n\nb" instead of "a\nb".
      String result = string;

      // Replace carriage return and new line pairs with new line characters
      result = result.replace("\r\n", "\n");

      // Replace remaining carriage return characters with new line characters
      result = result.replace("\r", "\n");

      // Returns a new string and leaves the argument unchanged, since String.replace never
      // modifies its receiver.
      return result;
   }
}
