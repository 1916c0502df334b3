/*
 * Serves three data-framework properties that support importing a distributed switch, importing a
 * portgroup and restoring a portgroup from a backup. Each getter runs one QueryService query on
 * the target object's type, filtered by its @modelKey and by a parameter passed through the
 * property's "/@param" predicate. It then takes the first value of the first result item and
 * post-processes it. Every getter returns a wrapper that carries either the parsed data or a
 * localized error string, so query failures never propagate to the caller. For the restore path,
 * the parent switch's LAG names, uplink names and, when needed, PVLAN map are also queried, and
 * setPoliciesLabels turns them into display sections.
 */
package com.vmware.vsphere.client.h5.network.dvs.imports.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.DataException;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides data in form of {@link DvsImportInfoSpec} to the
 * importDvs dialog.
 * This class also parses the required properties and creates model data
 * structure which is later used to render a distributed virtual switch
 * creation.
 */

public class DvsImportPropertyProvider implements PropertyProviderBean {

   private static final Log _logger =
         LogFactory.getLog(DvsImportPropertyProvider.class);

   private static final String SWITCH_IMPORT_INFO = "switchImportInfo";
   private static final String PORTGROUP_IMPORT_INFO = "portgroupImportInfo";
   private static final String PORTGROUP_RESTORE_INFO = "configSpecDifferences";
   /**
    * Selected together with the restore info, so it arrives as the second property value (index 1)
    * of the same result item.
    */
   private static final String PORTGROUP_RESTORE_PARENT = "config.distributedVirtualSwitch";
   /**
    * These three are read from the parent switch; their order in the select call (LAGs, uplinks,
    * PVLAN map) fixes the indexes 0, 1 and 2 used when unpacking the result.
    */
   private static final String PORTGROUP_RESTORE_DVS_LAGS = "config.lacpGroupConfig";
   private static final String PORTGROUP_RESTORE_DVS_UPLINKS = "config.uplinkPortPolicy.uplinkPortName";
   private static final String DVS_PVLAN_MAP_ENTRIES = "config.pvlanConfig";

   /**
    * The only state the provider holds; it is set once in the constructor and shared by every
    * call.
    */
   private final QueryService _queryService;

   public DvsImportPropertyProvider(QueryService queryService) {
      _queryService = queryService;
   }

   /**
    * Provides view for {@link DvsImportInfoWrapperSpec}. Actually this
    * getter provides view for a single main
    * property called switchImportInfoWrapper that is available for
    * Folder-s, Datacenter-s and VmwareDistributedVirtualSwitch-es.
    */
   @ModelMetadata(type = { "Folder", "Datacenter"
         , "VmwareDistributedVirtualSwitch" }, propertyNamespace = "dvs", property = "switchImportInfoWrapper")
   public DvsImportInfoWrapperSpec getSwitchImportInfoWrapper(
         ManagedObjectReference targetRef, byte[] data) {
      // Stays null when the query returns no item or no value; the wrapper then carries neither a
      // spec nor an error.
      DvsImportInfoSpec dvsImportInfoSpec = null;
      String error = null;
      try {
         // The raw data bytes go in as the parameter of switchImportInfo, and @modelKey limits the
         // query to targetRef, so at most one item is expected and only the first is read.
         ResultSet result = _queryService.select(SWITCH_IMPORT_INFO)
               .from(targetRef.getType())
               .where(
                     LogicalOperator.AND,
                     new PropertyPredicate[] {
                           new PropertyPredicate(SWITCH_IMPORT_INFO
                                 + "/@param", PropertyPredicate.ComparisonOperator.EQUAL,
                                 data),
                           new PropertyPredicate("@modelKey",
                                 PropertyPredicate.ComparisonOperator.EQUAL, targetRef) })
               .fetch();

         // An empty result is not treated as an error: the method falls through with both fields
         // still null.
         if (!result.getItems().isEmpty()) {
            ResourceItem resultItem = result.getItems().get(0);
            if (resultItem != null && resultItem.getPropertyValues() != null
                  && !resultItem.getPropertyValues().isEmpty()) {
               // The first property value is cast straight to DvsImportInfoSpec; any other type
               // raises an exception, which the catch below turns into an error string.
               dvsImportInfoSpec = (DvsImportInfoSpec) resultItem
                     .getPropertyValues().get(0);
               // Fix new lines
               if (StringUtils.isNotEmpty(dvsImportInfoSpec.annotation)) {
                  // Unifies line endings in the annotation so the dialog sees only "\n", e.g.
                  // "a\r\nb\rc" becomes "a\nb\nc".
                  dvsImportInfoSpec.annotation = normalizeNewLines(
                        dvsImportInfoSpec.annotation);
               }
            }
         }
      } catch(Exception e) {
         // Catch any possible like ManagedObjectNotFound because of destroyed MORs
         // what we cannot cofirm to catch because the data framework wraps it in temp exceptions
         // cannot check if MO used is still there since import can be done for destroyed MO with
         // the import button for DVSes at the list page.
         if(e.getCause() != null && StringUtils.isNotEmpty(e.getCause().getLocalizedMessage())) {
            // An exception whose cause has no message falls back to the exception's own text, so
            // the caller always gets an error after a failure.
            error = e.getCause().getLocalizedMessage();
         } else {
            // When the exception's own localized message is null or empty, toString() is used,
            // which at least includes the exception class name.
            error = StringUtils.defaultIfEmpty(e.getLocalizedMessage(), e.toString());
         }
      }

      // The wrapper is built after the try block so it is returned on success, on empty results
      // and on failure alike.
      DvsImportInfoWrapperSpec dvsImportInfoWrapperSpec = new DvsImportInfoWrapperSpec();
      dvsImportInfoWrapperSpec.error = error;
      dvsImportInfoWrapperSpec.dvsImportInfoSpec = dvsImportInfoSpec;

      return dvsImportInfoWrapperSpec;
   }

   /**
    * Parses portgroup import data for a target switch, using the same single-item query pattern as
    * the switch import. On success it wraps the spec together with a VLAN label from
    * DvpgImportParser. If no exception occurred, DvpgImportParser.getDvpgError supplies the final
    * error. Exceptions become localized strings: a root cause of ManagedObjectNotFound maps to the
    * switch-not-found message, and anything else is formatted into the internal-error template.
    */
   @ModelMetadata(
         type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvpg",
         property = "dvpgImportInfoWrapper")
   public DvpgImportInfoWrapperSpec getDvpgImportInfoWrapper(
         ManagedObjectReference targetRef, byte[] data) {
      DvsImportPortgroupSpec dvsImportPortgroupSpec = null;
      // Remains null unless a value was parsed; the final validation step runs only when this is
      // non-null.
      DvsImportPortgroupWrapperSpec dvsImportPortgroupWrapperSpec = null;
      String error = null;
      // Created before the try block so it can be filled and returned whatever path the query
      // takes.
      DvpgImportInfoWrapperSpec dvpgImportInfoWrapperSpec = new DvpgImportInfoWrapperSpec();
      try {
         ResultSet result = _queryService.select(PORTGROUP_IMPORT_INFO)
               .from(targetRef.getType())
               .where(
                     LogicalOperator.AND,
                     new PropertyPredicate[] {
                           new PropertyPredicate(PORTGROUP_IMPORT_INFO
                                 + "/@param", PropertyPredicate.ComparisonOperator.EQUAL,
                                 data),
                           new PropertyPredicate("@modelKey",
                                 PropertyPredicate.ComparisonOperator.EQUAL, targetRef) })
               .fetch();

         if (!result.getItems().isEmpty()) {
            ResourceItem resultItem = result.getItems().get(0);
            if (resultItem != null && resultItem.getPropertyValues() != null
                  && !resultItem.getPropertyValues().isEmpty()) {
               dvsImportPortgroupSpec = (DvsImportPortgroupSpec) resultItem
                     .getPropertyValues().get(0);
               dvsImportPortgroupWrapperSpec = new DvsImportPortgroupWrapperSpec();
               dvsImportPortgroupWrapperSpec.dvsImportPortgroupSpec =
                     dvsImportPortgroupSpec;
               // The VLAN label is derived from the spec already stored in the wrapper, so the
               // assignment above has to come first.
               dvsImportPortgroupWrapperSpec.vlanLabel =  DvpgImportParser.getFormattedVlanValue(
                     dvsImportPortgroupWrapperSpec.dvsImportPortgroupSpec);
            }
         }

      } catch (Exception e) {
         // Catch any possible like ManagedObjectNotFound because of destroyed MORs
         // what we cannot cofirm

         if ((e instanceof DataException) && (((DataException) e).rootCause instanceof ManagedObjectNotFound)) {
            // Wizard for DVPG is opened from the context of another DVS (as Datacenter/Folder)
            // and we cannot find the destroyed DVS
            error = NetworkStringUtil.getString("dvPortGroup.import.filePage.dvsNotFound");
         } else if(e.getCause() != null && StringUtils.isNotEmpty(e.getCause().getLocalizedMessage())) {
            // The cause's message is preferred because the data framework wraps the real failure;
            // it becomes the single format argument of the internal-error string.
            error = String.format(NetworkStringUtil.getString("dvPortGroup.import.filePage.internalError"), e.getCause().getLocalizedMessage());
         } else {
            // Falls back to the exception's own message, or to toString() when that is empty, so
            // the template always receives some text.
            error = String.format(NetworkStringUtil.getString("dvPortGroup.import.filePage.internalError"),
                  StringUtils.defaultIfEmpty(e.getLocalizedMessage(), e.toString()));
         }
      }

      // The mandatory fields are still not provided so select the proper error
      if (error == null && dvsImportPortgroupWrapperSpec != null) {
         // Runs only when no exception occurred, so an exception-derived error is never
         // overwritten; whatever getDvpgError returns, null included, becomes the error.
         error = DvpgImportParser.getDvpgError(dvsImportPortgroupWrapperSpec.dvsImportPortgroupSpec);
      }
      // Error and wrapper spec are set independently, so a parsed spec can be returned alongside a
      // validation error.
      dvpgImportInfoWrapperSpec.error = error;
      dvpgImportInfoWrapperSpec.dvsImportPortgroupWrapperSpec = dvsImportPortgroupWrapperSpec;

      return dvpgImportInfoWrapperSpec;
   }

   /**
    * Compares a portgroup with a backup described by restoreSpec and prepares the data for the
    * select-diff page. The query returns the restore info and the parent switch reference. If the
    * result shows a type mismatch, a missing portgroup or no diff, only an error is set, checked
    * in that order. Otherwise the method builds label sections: base labels first, then per-policy
    * sections using the parent switch's LAGs, uplinks and PVLAN map, then a policy section if it
    * has any settings.
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup", propertyNamespace = "dvpg", property = "dvpgRestoreInfoWrapper")
   public DvPortgroupRestoreInfoWrapperSpec getDvpgRestoreInfoWrapper(ManagedObjectReference targetRef,
                                                                      DvPortgroupQueryRestoreSpec restoreSpec) {
      // Returned on every path; if the query yields no item, both the error and the sections stay
      // unset.
      DvPortgroupRestoreInfoWrapperSpec dvPortgroupRestoreInfoWrapperSpec =
            new DvPortgroupRestoreInfoWrapperSpec();
      try {
         // restoreSpec is passed as the parameter of configSpecDiff, and the parent switch
         // reference is selected in the same query to avoid a second lookup of the portgroup.
         ResultSet result =
               _queryService
                     .select(PORTGROUP_RESTORE_INFO, PORTGROUP_RESTORE_PARENT)
                     .from(targetRef.getType())
                     .where(
                           LogicalOperator.AND,
                           new PropertyPredicate[] {
                                 new PropertyPredicate(PORTGROUP_RESTORE_INFO + "/@param",
                                       ComparisonOperator.EQUAL, restoreSpec),
                                 new PropertyPredicate("@modelKey",
                                       ComparisonOperator.EQUAL, targetRef) })
                     .fetch();

         if (!result.getItems().isEmpty()) {
            ResourceItem resultItem = result.getItems().get(0);
            if (resultItem != null && resultItem.getPropertyValues() != null
                  && !resultItem.getPropertyValues().isEmpty()) {
               // Index 0 holds the restore info; index 1, read later, holds the parent switch
               // reference. The typeDifference check comes first, so a type mismatch is reported
               // even if other flags are also set.
               DvPortgroupRestoreInfoSpec queryResultValue = (DvPortgroupRestoreInfoSpec) resultItem
                     .getPropertyValues().get(0);

               // analyze queryResultValue

               if (queryResultValue.typeDifference) {
                  // The backup portgroup is of different type than the destination one
                  // inform the user and don't allow to continue
                  dvPortgroupRestoreInfoWrapperSpec.error =
                        NetworkStringUtil
                              .getString("dvpg.restore.selectPage.typeError");
               } else if (queryResultValue.portGroupNotFound) {
                  // No PG with the key of the PGRestoreSpec is found
                  dvPortgroupRestoreInfoWrapperSpec.error =
                        NetworkStringUtil
                              .getString("dvpg.restore.selectPage.pgNotFoundInBackup");
               } else if (queryResultValue.configSpecDiff == null) {
                  // If no diff is found
                  // the PG is directly initialized from the current one (without passing the difference
                  // so we can inform that there nothing to be restored anyway
                  dvPortgroupRestoreInfoWrapperSpec.error = restoreSpec.fromMemory ? NetworkStringUtil
                        .getString("dvpg.restore.selectPage.noConfig") : NetworkStringUtil
                        .getString("dvpg.restore.selectPage.noDiff");
               } else {
                  // diff is present
                  // Prepare the property value for label rendering on the select diff page
                  List<DvpgRestoreSectionRepresentationSpec> sections =
                        new ArrayList<DvpgRestoreSectionRepresentationSpec>();

                  // The base section is always added first for a diff, comparing the diff with the
                  // current config and the switch default port config, which is cast to the VMware
                  // policy type.
                  DvpgRestoreSectionRepresentationSpec basicLabels = DvpgRestoreParser.getBaseLabels(queryResultValue.configSpecDiff,
                        queryResultValue.currentConfig, (VmwarePortConfigPolicy) queryResultValue.dvsDefaultPortConfig);
                  sections.add(basicLabels);

                  // merge default port configs
                  // 1. generate the resulting mothership
                  // 2. generate the section: pass the mothership and the target one (dvsDefaultPortConfig)

                  // If null, nothing to restore from the default port configs, but this should not be the case
                  if (queryResultValue.configSpecDiff.defaultPortConfig != null) {
                     // The merge runs when either side is a VMware policy, and its result replaces
                     // the diff's defaultPortConfig, so hasPvlanConfig and setPoliciesLabels below
                     // both see the merged policy.
                     if (queryResultValue.configSpecDiff.defaultPortConfig instanceof VmwarePortConfigPolicy
                           || queryResultValue.currentConfig.defaultPortConfig instanceof VmwarePortConfigPolicy) {
                        VmwarePortConfigPolicy vmspec = (VmwarePortConfigPolicy) queryResultValue.configSpecDiff.defaultPortConfig;
                        VmwarePortConfigPolicy vminfo = (VmwarePortConfigPolicy) queryResultValue.currentConfig.defaultPortConfig;
                        queryResultValue.configSpecDiff.defaultPortConfig = DvpgRestoreParser.mergePolicies(vmspec, vminfo);
                     }

                     // Index 1 corresponds to PORTGROUP_RESTORE_PARENT, the second name in the
                     // select above.
                     ManagedObjectReference dvsMor = (ManagedObjectReference) resultItem.getPropertyValues().get(1);

                     // Query dvs entities
                     ResultSet dvsConfigResult;
                     // True only when the merged policy's VLAN is a PvlanSpec; any other VLAN spec
                     // type skips the PVLAN query, and pvlanMapEntries stays null.
                     boolean hasPvlanConfig = queryResultValue.configSpecDiff.defaultPortConfig instanceof VmwarePortConfigPolicy
                           && (((VmwarePortConfigPolicy) queryResultValue.configSpecDiff.defaultPortConfig).vlan instanceof VmwareDistributedVirtualSwitch.PvlanSpec);
                     if (hasPvlanConfig) {
                        // Asks for the PVLAN map as a third property, so index 2 exists in the
                        // result only on this branch.
                        dvsConfigResult = _queryService.select(
                              PORTGROUP_RESTORE_DVS_LAGS, PORTGROUP_RESTORE_DVS_UPLINKS, DVS_PVLAN_MAP_ENTRIES)
                              .from(dvsMor.getType())
                              .where(
                                    new PropertyPredicate[]{
                                          new PropertyPredicate("@modelKey", ComparisonOperator.EQUAL, dvsMor)})
                              .fetch();
                     } else {
                        // Same query without the PVLAN map; the result then has only indexes 0 and
                        // 1.
                        dvsConfigResult = _queryService.select(
                              PORTGROUP_RESTORE_DVS_LAGS, PORTGROUP_RESTORE_DVS_UPLINKS)
                         .from(dvsMor.getType())
                         .where(
                               new PropertyPredicate[]{
                                     new PropertyPredicate("@modelKey", ComparisonOperator.EQUAL, dvsMor)})
                         .fetch();
                     }

                     // Start as empty lists so setPoliciesLabels receives non-null lists even when
                     // the switch query returns nothing.
                     List<String> dvsUplinks = new ArrayList<String>();
                     List<String> dvsLags = new ArrayList<String>();
                     PvlanMapEntry[] pvlanMapEntries = null;

                     if (!dvsConfigResult.getItems().isEmpty()) {
                        ResourceItem dvsConfigItems = dvsConfigResult.getItems().get(0);

                        if (dvsConfigItems != null && dvsConfigItems.getPropertyValues() != null
                              && !dvsConfigItems.getPropertyValues().isEmpty()) {

                           // Index 0 holds the LAG configs; only their names are kept, and a null
                           // array leaves the list empty.
                           LacpGroupConfig[] lags = (LacpGroupConfig[])dvsConfigItems.getPropertyValues().get(0);
                           if (lags != null) {
                              for (LacpGroupConfig lag : lags) {
                                 dvsLags.add(lag.name);
                              }
                           }
                           // Index 1 holds the uplink port names; Arrays.asList returns a
                           // fixed-size view of that array, which replaces the empty list.
                           String[] configItems = (String[])dvsConfigItems.getPropertyValues().get(1);
                           if (configItems != null) {
                              dvsUplinks = Arrays.asList((String[])dvsConfigItems.getPropertyValues().get(1));
                           }

                        }

                        // Guarded by hasPvlanConfig because index 2 was requested only in the
                        // PVLAN query.
                        if (hasPvlanConfig) {
                           ResourceItem dvsPvlanConfigItems = dvsConfigResult.getItems().get(0);

                           if (dvsPvlanConfigItems != null && dvsPvlanConfigItems.getPropertyValues() != null
                                 && !dvsPvlanConfigItems.getPropertyValues().isEmpty()) {

                              // May be null if the switch has no PVLAN config; that null is passed
                              // on to the VLAN section.
                              pvlanMapEntries = (PvlanMapEntry[])dvsPvlanConfigItems.getPropertyValues().get(2);

                           }

                        }
                     }

                     // Generate the sections
                     List<DvpgRestoreSectionRepresentationSpec> sectionsForPolicies =
                           setPoliciesLabels(queryResultValue.dvsDefaultPortConfig, queryResultValue.configSpecDiff,
                                 queryResultValue.currentConfig,
                                 dvsUplinks, dvsLags, pvlanMapEntries);
                     // Policy sections follow the base labels, which keeps the page order stable.
                     sections.addAll(sectionsForPolicies);
                  }

                  // The teaming and related port-group policy section is added only when it has
                  // settings, so the page never shows an empty section.
                  if (queryResultValue.configSpecDiff.policy != null) {
                     DvpgRestoreSectionRepresentationSpec policyMap =
                           DvpgRestoreParser.getDisplayPolicyMap(queryResultValue.configSpecDiff.policy,
                                 queryResultValue.currentConfig.policy);
                     if (!policyMap.sectionSettings.isEmpty()) {
                        sections.add(policyMap);
                     }
                  }

                  // The sections and the restore info are set only on the diff branch; the error
                  // branches leave both null.
                  dvPortgroupRestoreInfoWrapperSpec.dvpgRestoreSectionRepresentationSpec = sections;
                  dvPortgroupRestoreInfoWrapperSpec.dvPortgroupRestoreInfoSpec =
                        queryResultValue;
               }
            }
         }
      } catch (Exception e) {
         // A ManagedObjectNotFound root cause means the portgroup being restored no longer exists.
         if ((e instanceof DataException) && (((DataException) e).rootCause instanceof ManagedObjectNotFound)) {
            // The portgroup to restore can no longer be found
            dvPortgroupRestoreInfoWrapperSpec.error = NetworkStringUtil
                  .getString("dvpg.restore.selectPage.pgNotFound");
         } else {
            // The cause's message is preferred over the exception's own, as in the other getters,
            // and it is the format argument of the internal-error string.
            String message = e.getCause() != null
                  ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage();
            dvPortgroupRestoreInfoWrapperSpec.error = String.format(NetworkStringUtil
                  .getString("dvpg.restore.selectPage.internalError"), message);
         }
      }

      return dvPortgroupRestoreInfoWrapperSpec;
   }

   /**
    * Builds one display section for each non-null setting in the diff's default port config, in a
    * fixed order: security, inbound shaping, outbound shaping, VLAN, uplink teaming, IPFIX, filter
    * (which produces two sections), blocking and TX uplink. Each section compares the diff value
    * with the switch default port config cast to VmwarePortConfigPolicy. The caller must ensure
    * configSpecDiff.defaultPortConfig is non-null, because the shaping and blocking checks read it
    * directly. The list may be empty.
    */
   private List<DvpgRestoreSectionRepresentationSpec> setPoliciesLabels(
         DistributedVirtualPort.Setting dvsDefaultPortConfig,
         DistributedVirtualPortgroup.ConfigSpec configSpecDiff,
         DistributedVirtualPortgroup.ConfigInfo info, List<String> dvsUplinks, List<String> dvsLags,
         PvlanMapEntry[] pvlanMapEntries) {
      List<DvpgRestoreSectionRepresentationSpec> result = new ArrayList<DvpgRestoreSectionRepresentationSpec>();

      // VMware-specific settings are read only through vmspec; when the diff's config is not a
      // VMware policy, only the shaping and blocking sections can appear.
      VmwarePortConfigPolicy vmspec = null;
      if (configSpecDiff.defaultPortConfig instanceof VmwarePortConfigPolicy) {
         vmspec = (VmwarePortConfigPolicy) configSpecDiff.defaultPortConfig;
      }

      if (vmspec != null && vmspec.securityPolicy != null) {
         DvpgRestoreSectionRepresentationSpec labelSpec =
               DvpgRestoreParser.getSecurityPolicyLabels(vmspec.securityPolicy,
                     (VmwarePortConfigPolicy) dvsDefaultPortConfig);
         result.add(labelSpec);
      }

      // Shaping policies live on the base Setting type, so they are checked without the VMware
      // cast.
      if (configSpecDiff.defaultPortConfig.inShapingPolicy != null) {
         // The true flag marks the inbound direction.
         DvpgRestoreSectionRepresentationSpec labelSpec =
               DvpgRestoreParser.displayShapingPolicy(true,
                     configSpecDiff.defaultPortConfig.inShapingPolicy,
                     (VmwarePortConfigPolicy) dvsDefaultPortConfig);
         result.add(labelSpec);
      }

      if (configSpecDiff.defaultPortConfig.outShapingPolicy != null) {
         // The false flag marks the outbound direction.
         DvpgRestoreSectionRepresentationSpec labelSpec =
               DvpgRestoreParser.displayShapingPolicy(false,
                     configSpecDiff.defaultPortConfig.outShapingPolicy,
                     (VmwarePortConfigPolicy) dvsDefaultPortConfig);
         result.add(labelSpec);
      }

      if (vmspec != null && vmspec.vlan != null) {
         // The PVLAN map lets PVLAN IDs be shown in context; it is null when the merged VLAN is
         // not a PvlanSpec.
         DvpgRestoreSectionRepresentationSpec labelSpec =
               DvpgRestoreParser.displayVlanPolicy(vmspec.vlan,
                     (VmwarePortConfigPolicy) dvsDefaultPortConfig,
                     pvlanMapEntries);
         result.add(labelSpec);
      }

      if (vmspec != null && vmspec.uplinkTeamingPolicy != null) {
         // The switch's uplink and LAG names are passed so the teaming order can be shown against
         // what the switch actually has.
         DvpgRestoreSectionRepresentationSpec labelSpec =
               DvpgRestoreParser.displayUplinkTeamingPolicy(
                     vmspec.uplinkTeamingPolicy,
                     (VmwarePortConfigPolicy) dvsDefaultPortConfig, dvsUplinks, dvsLags);
         result.add(labelSpec);
      }

      if (vmspec != null && vmspec.ipfixEnabled != null) {
         DvpgRestoreSectionRepresentationSpec labelSpec =
               DvpgRestoreParser.displayIpfixPolicy(vmspec.ipfixEnabled,
                     (VmwarePortConfigPolicy) dvsDefaultPortConfig);
         result.add(labelSpec);
      }

      if (vmspec != null && vmspec.filterPolicy != null) {
         // The filter policy adds two sections: the general filter one first, then the traffic
         // filter one.
         DvpgRestoreSectionRepresentationSpec labelSpec =
               DvpgRestoreParser.displayFilterPolicy(vmspec.filterPolicy,
                     (VmwarePortConfigPolicy) dvsDefaultPortConfig);
         result.add(labelSpec);

         labelSpec =
               DvpgRestoreParser.displayTrafficFilterPolicy(vmspec.filterPolicy,
                     (VmwarePortConfigPolicy) dvsDefaultPortConfig);
         result.add(labelSpec);
      }

      // Port blocking is another base Setting field, so it is reported for non-VMware policies
      // too.
      if (configSpecDiff.defaultPortConfig.blocked != null) {
         DvpgRestoreSectionRepresentationSpec labelSpec =
               DvpgRestoreParser.displayPortBlockingPolicy(
                     configSpecDiff.defaultPortConfig.blocked,
                     (VmwarePortConfigPolicy) dvsDefaultPortConfig);
         result.add(labelSpec);
      }

      if (vmspec != null && vmspec.txUplink != null) {
         // Takes no arguments: only the presence of a TX uplink value in the diff matters here.
         DvpgRestoreSectionRepresentationSpec labelSpec = DvpgRestoreParser.displayTxUplinkPolicy();
         result.add(labelSpec);
      }

      return result;
   }

   /**
    * CRLF pairs are replaced first; replacing lone "\r" first would turn "a\r\nb" into "a\n\nb"
    * instead of "a\nb".
    */
   private static String normalizeNewLines(String string) {
      String result = string.replace("\r\n", "\n");
      result = result.replace("\r", "\n");

      return result;
   }

}
