package com.vmware.vsphere.client.dscluster.validation.impl;

import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.cluster.AntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.dscluster.DatastoreClusterNameValidationSpec;
import com.vmware.vsphere.client.dscluster.DsClusterValidationResult;
import com.vmware.vsphere.client.dscluster.util.SdrsRulesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class containing validations functionality needed for the datastore cluster
 * operations.
 */
public class DatastoreClusterValidator {
   private static final Log _logger = LogFactory
         .getLog(DatastoreClusterValidator.class);
   private SdrsRulesHelper _ruleHelper;

   /**
    * Constructor
    *
    * @param ruleHelper
    */
   public DatastoreClusterValidator(SdrsRulesHelper ruleHelper) {
      // The helper may be null here; validateDefVmAffinity checks for that and returns an empty
      // result instead of failing.
      _ruleHelper = ruleHelper;
   }

   /**
    * Performs a check whether the datastore cluster name is unique within the
    * parent of the datastore cluster
    *
    * @param dataService
    * @param moRef
    * @param spec
    * @return Indicates if the provided datastore cluster name is unique or not
    * @throws Exception
    */
   public static Boolean isDatastoreClusterNameUnique(DataService dataService,
         ManagedObjectReference moRef, DatastoreClusterNameValidationSpec spec)
         throws Exception {
      // initialize query spec
      QuerySpec query = getDsClusterNameUniquenessCheckQuerySpec(dataService,
            moRef, spec.datastoreClusterName);

      // execute the query
      ResultSet resultSet = QueryUtil.getData(dataService, query);

      // prepare results
      Boolean isNameUnique = (resultSet.items.length == 0);

      // The result is true only when the query matched no cluster. When moRef is itself a
      // datastore cluster, the query leaves that cluster out, so keeping its current name still
      // counts as unique.
      return isNameUnique;
   }

   /**
    * Performs validations for datastore cluster based on the specified intra vm
    * affinity
    *
    * @param defVmAffEnabled
    * @return DsClusterValidationResult
    */
   public DsClusterValidationResult validateDefVmAffinity(
         boolean defVmAffEnabled) throws Exception {
      DsClusterValidationResult valRes = new DsClusterValidationResult();
      // A null helper is logged as an error but yields a result with no conflicts, not an
      // exception.
      if (_ruleHelper == null) {
         _logger.error("_ruleHelper cannot be null");
         return valRes;
      }

      // Turning the cluster default off leaves intra-VM affinity to per-VM settings. Turning it on
      // is checked against vmdk anti-affinity rules instead.
      if (!defVmAffEnabled) {
         // get all dsc rules
         List<RuleInfo> enabledDscRules = _ruleHelper.getDsClusterRules();

         if (enabledDscRules.isEmpty()) {
            _logger.debug("No rules found - no validation");
            return valRes;
         }

         // The helper returns rules of every type and state, so the loop filters them below.
         for (RuleInfo rule : enabledDscRules) {
            // only enabled vm anti affinity rules are checked
            if (!(rule.enabled && rule instanceof AntiAffinityRuleSpec)) {
               continue;
            }

            AntiAffinityRuleSpec vmAARule = (AntiAffinityRuleSpec) rule;

            for (ManagedObjectReference vmRef : vmAARule.vm) {
               VmConfigInfo sdrsVmConfig = _ruleHelper.getVmConfigInfo(vmRef);

               // A missing config or an unset intraVmAffinity counts as a conflict. A rule is free
               // of conflict only when every one of its VMs explicitly keeps its vmdks together.
               if (sdrsVmConfig == null
                     || sdrsVmConfig.intraVmAffinity == null
                     || !sdrsVmConfig.intraVmAffinity) {
                  _logger.debug("VM AA conflicting rule found - "
                        + vmAARule.name);
                  valRes.conflictingVmAARules.add(vmAARule.name);
                  // One conflicting VM is enough, so each rule name is added at most once.
                  break;
               }
            }
         }
      } else {
         // get the vmdk anti affinity rules, mapped by vm uid
         Map<String, RuleInfo> vmdkAARulesMap = _ruleHelper
               .getVmdkAntiAffinityRulesMap();

         if (vmdkAARulesMap.isEmpty()) {
            _logger.debug("No vmdk anti affinity rules found - no validation");
            return valRes;
         }

         // Map keys are VM reference uids, which are turned back into references below.
         for (Map.Entry<String, RuleInfo> vmdkAAEntry : vmdkAARulesMap.entrySet()) {
            String vmRefUid = vmdkAAEntry.getKey();
            RuleInfo vmdkAARule = vmdkAAEntry.getValue();

            if (StringUtils.isEmpty(vmRefUid)) {
               // such an entry is skipped, logging it is enough
               _logger.debug("Null or empty key found");
               continue;
            }

            // missing or disabled rules are skipped
            if (vmdkAARule == null || !vmdkAARule.enabled) {
               continue;
            }

            ManagedObjectReference vmRef = ManagedObjectUtil
                  .stringToMoref(vmRefUid);
            VmConfigInfo sdrsVmConfig = _ruleHelper.getVmConfigInfo(vmRef);

            // a vm explicitly set to not keep its vmdks together does not
            // conflict with the rule; any other setting is a conflict
            if (sdrsVmConfig != null
                  && sdrsVmConfig.intraVmAffinity != null
                  && !sdrsVmConfig.intraVmAffinity) {
               continue;
            }

            _logger.debug("VMDK AA conflicting rule found - "
                  + vmdkAARule.name);
            valRes.conflictingVmdkAARules.add(vmdkAARule.name);
         }
      }
      return valRes;
   }

   /**
    * Uses a provided dataService instance to query for datastore clusters matching
    * the provided datastore cluster name and excluding the one associated with the
    * runtime value of the dsClusterRef instance.
    *
    * @param dataService
    * @param containerObjRef
    * @param dsClusterName
    * @throws Exception
    */
   private static QuerySpec getDsClusterNameUniquenessCheckQuerySpec(DataService dataService,
         ManagedObjectReference containerObjRef, String dsClusterName) throws Exception {
      // A container that is not a datastore cluster is treated as the parent under which the new
      // name must be unique.
      ManagedObjectReference dsClusterParentRef = containerObjRef;
      ManagedObjectReference dsClusterRef = null;
      // create the query
      // list of constraints to build a composite constraint from
      ArrayList<Constraint> listConstraints = new ArrayList<Constraint>();
      // get ds cluster parent if the container object is a ds cluster
      if (StoragePod.class.getSimpleName().equals(containerObjRef.getType())) {
         // For an existing cluster, its siblings are searched under its parent, and the cluster
         // itself is left out further down.
         dsClusterParentRef =
               (ManagedObjectReference) QueryUtil.getProperty(
                     dataService, containerObjRef, "parent");
         dsClusterRef = containerObjRef;
      }

      // the relationship property name depends on the parent type
      String childrenDsClusterPropName = "childrenDsClusters";
      // A Folder lists its children through childEntity, while any other parent type is queried
      // through childrenDsClusters.
      if (Folder.class.getSimpleName().equals(dsClusterParentRef.getType())) {
         childrenDsClusterPropName = "childEntity";
      }

      // Constraint for the parent folder
      Constraint dsClusterRelation =
            QueryUtil.createConstraintForRelationship(
                  dsClusterParentRef, childrenDsClusterPropName,
                  StoragePod.class.getSimpleName());
      listConstraints.add(dsClusterRelation);

      // Property constraint for the dsCluster Name
      PropertyConstraint dsClusterNameConstraint =
            QueryUtil.createPropertyConstraint(
                  StoragePod.class.getSimpleName(), "name",
                  Comparator.EQUALS, dsClusterName);
      listConstraints.add(dsClusterNameConstraint);

      // dsClusterRef is set only when the container was a StoragePod. Without this exclusion a
      // cluster would always clash with its own current name.
      if (dsClusterRef != null) {
         // Property constraint for the dsCluster Reference
         PropertyConstraint excludeCurrentDsClusterConstraint =
               QueryUtil.createPropertyConstraint(
                     StoragePod.class.getSimpleName(), "id",
                     Comparator.NOT_EQUALS, QueryUtil.getReferenceUid(dsClusterRef));
         listConstraints.add(excludeCurrentDsClusterConstraint);
      }

      Constraint[] constraints = new Constraint[listConstraints.size()];
      listConstraints.toArray(constraints);
      // compose in a composite constraint with "and" conjoiner
      Constraint nameUniquenessConstraint =
            QueryUtil.combineIntoSingleConstraint(constraints, Conjoiner.AND);

      // query spec to get a list of datastore clusters with this name
      QuerySpec qSpec = QueryUtil.buildQuerySpec(nameUniquenessConstraint, "name");

      return qSpec;
   }
}
