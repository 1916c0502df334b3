/*
 * Validates a cluster group spec against the cluster's current configuration, reading the
 * cluster's groups and rules through the data service. The constructor fixes the data service,
 * cluster reference and spec, and checkName and checkIfGroupIsInUse can then be called in any
 * order. Each of the two builds a fresh ValidationResult whose entity is the cluster. Every
 * exception, including the method's own argument checks, is logged and stored as a method fault on
 * the result instead of being thrown. The in-use check chooses the VM or host helper by the
 * runtime type of the spec info and scans the cluster rules for a matching group name.
 */
package com.vmware.vsphere.client.cluster.groups.impl;

import com.vmware.vim.binding.vim.cluster.FtVmHostRuleInfo;
import com.vmware.vim.binding.vim.cluster.GroupInfo;
import com.vmware.vim.binding.vim.cluster.GroupSpec;
import com.vmware.vim.binding.vim.cluster.HostGroup;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.cluster.VmGroup;
import com.vmware.vim.binding.vim.cluster.VmHostRuleInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.cluster.util.Util;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupSpecValidator {

   private static Log _logger = LogFactory.getLog(GroupSpecValidator.class);

   // Maximum length of group name in DRS
   private static final int MAX_GROUP_NAME_LENGTH = 80;

   private final DataService _dataService;
   private final ManagedObjectReference _clusterRef;
   private final GroupSpec _groupSpec;

   /**
    * Stores all three values as given with no null checks; a null spec or spec info is caught
    * later, inside each check method.
    */
   public GroupSpecValidator(DataService dataService,
         ManagedObjectReference clusterRef, GroupSpec groupSpec) {
      _dataService = dataService;
      _clusterRef = clusterRef;
      _groupSpec = groupSpec;
   }

   /**
    * Sets result to true when no existing cluster group has the spec's name, and to false on an
    * exact match. A missing spec, an empty name or an overlong name is thrown and caught below, so
    * result is not set and error is filled instead.
    */
   public ValidationResult checkName() {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = _clusterRef;

      try {

         if (_groupSpec == null || _groupSpec.info == null) {
            throw new IllegalArgumentException(
                  Util.getLocalizedString("error.validation.noGroupValidationSpec"));
         }

         // StringUtils.isEmpty treats both null and "" as empty, so a name made only of spaces
         // passes this check.
         if (StringUtils.isEmpty(_groupSpec.info.name)) {
            throw new IllegalArgumentException(
                  Util.getLocalizedString("error.validation.nameEmpty"));
         }

         // A name of exactly 80 characters passes; one of 81 characters fails.
         if (_groupSpec.info.name.length() > MAX_GROUP_NAME_LENGTH) {
            throw new IllegalArgumentException(
                  Util.getLocalizedString("error.validation.nameTooLong"));
         }

         // Reads the group array from the cluster's extended configuration; a null array means the
         // cluster has no groups, which the check below treats as unique.
         GroupInfo[] clusterGroups = (GroupInfo[])QueryUtil.getProperty(
               _dataService, _clusterRef, "configurationEx[@type='ClusterConfigInfoEx'].group");

         Boolean isNameUnique = true;

         if (clusterGroups != null) {
            for (GroupInfo group : clusterGroups) {
               // The comparison is exact and case-sensitive, so "Web" and "web" count as different
               // names.
               if (group.name.equals(_groupSpec.info.name)) {
                  isNameUnique = false;
                  break;
               }
            }
         }

         validationResult.result = isNameUnique;

      } catch (Exception e) {
         _logger.error(e);
         validationResult.error = MixedUtil.getMethodFault(e);
      }

      return validationResult;
   }

   /**
    * Sets result to true when any cluster rule refers to the spec's group by name. Spec info that
    * is neither a VmGroup nor a HostGroup leaves the value false without scanning any rules.
    */
   public ValidationResult checkIfGroupIsInUse() {

      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = _clusterRef;

      try {

         if (_groupSpec == null || _groupSpec.info == null) {
            throw new IllegalArgumentException(
                  Util.getLocalizedString("error.validation.noGroupValidationSpec"));
         }

         Boolean isGroupInUse = false;

         // The rule array may be null; both helpers treat null as having no rules.
         RuleInfo[] clusterRules = (RuleInfo[])QueryUtil.getProperty(
               _dataService, _clusterRef, "configurationEx[@type='ClusterConfigInfoEx'].rule");

         String groupName = _groupSpec.info.name;

         if (_groupSpec.info instanceof VmGroup) {
            isGroupInUse = containsVmGroup(clusterRules, groupName);
         } else if (_groupSpec.info instanceof HostGroup) {
            isGroupInUse = containsHostGroup(clusterRules, groupName);
         }

         validationResult.result = isGroupInUse;

      } catch (Exception e) {
         _logger.error(e);
         validationResult.error = MixedUtil.getMethodFault(e);
      }

      return validationResult;
   }

   /**
    * Scans the rules for one whose VM group name equals groupName. Rules of other types give null,
    * and calling equals on groupName makes such a null simply not match.
    */
   private Boolean containsVmGroup(RuleInfo[] clusterRules, String groupName) {
      Boolean containsGroup = false;

      if (clusterRules != null) {
         for (RuleInfo rule : clusterRules) {
            String vmGroupName = getVmGroupName(rule);

            if (groupName.equals(vmGroupName)) {
               containsGroup = true;
               break;
            }
         }
      }

      return containsGroup;
   }

   /**
    * Checks every host group name each rule refers to. The break only leaves the inner loop, so
    * the outer loop goes on over the remaining rules, which cannot turn a true result back to
    * false.
    */
   private Boolean containsHostGroup(RuleInfo[] clusterRules, String groupName) {
      Boolean containsGroup = false;

      if (clusterRules != null) {
         for (RuleInfo rule : clusterRules) {
            String[] hostGroupNames = getHostGroupNames(rule);

            for (String name : hostGroupNames) {
               if (groupName.equals(name)) {
                  containsGroup = true;
                  break;
               }
            }
         }
      }

      return containsGroup;
   }

   /**
    * Gets the host group names which the {@link RuleInfo} rule refers. Depending on the
    * type of the rule, cluster rules refer to a different number of host group names.
    *
    * @param rule
    *      The rule to extract the host group names from.
    * @return
    *      The host group names in an array.
    */
   private String[] getHostGroupNames(RuleInfo rule) {
      ArrayList<String> hostGroupNames = new ArrayList<String>();

      if (rule instanceof VmHostRuleInfo) {
         VmHostRuleInfo vmHostRule = (VmHostRuleInfo)rule;
         // VmHostRuleInfo can contain two host groups names
         hostGroupNames.add(vmHostRule.affineHostGroupName);
         // Both names are added even when one is null; a null entry never matches, because equals
         // is called on the searched name.
         hostGroupNames.add(vmHostRule.antiAffineHostGroupName);
      }

      else if (rule instanceof FtVmHostRuleInfo) {
         FtVmHostRuleInfo ftVmHostRule = (FtVmHostRuleInfo)rule;
         Collections.addAll(hostGroupNames, ftVmHostRule.hostGroupName);
      }

      // Rules of any other type yield an empty array, so containsHostGroup skips them.
      return hostGroupNames.toArray(new String[hostGroupNames.size()]);
   }

   /**
    * Gets the VM group name which the {@link RuleInfo} rule refers, or null if the
    * rule is of a type that refers to no VM group.
    *
    * @param rule
    *      The rule to extract the VM group name from.
    * @return
    *      The VM group name.
    */
   private String getVmGroupName(RuleInfo rule) {
      String vmGroupName = null;

      if (rule instanceof VmHostRuleInfo) {
         VmHostRuleInfo vmHostRule = (VmHostRuleInfo)rule;
         vmGroupName = vmHostRule.vmGroupName;
      }

      else if (rule instanceof FtVmHostRuleInfo) {
         FtVmHostRuleInfo ftVmHostRule = (FtVmHostRuleInfo)rule;
         vmGroupName = ftVmHostRule.vmGroupName;
      }

      return vmGroupName;
   }
}
