/*
 * Validates cluster create and edit requests and asks an existing cluster to refresh its DRS
 * recommendations. Each validate overload runs its checks in a fixed order and stops at the first
 * failure. It trims the name, then checks its length and its uniqueness among sibling clusters.
 * For an existing cluster it then checks turning DRS off, turning DPM on, and enabling HA storage
 * protection (VMCP) while FT VMs are present. Each check builds a ClusterValidationResult, and the
 * caller gets it back wrapped in a ValidationResult. Cluster state comes from
 * DrsConfigWarningsData and ClusterVmcpSupportData, fetched through the query binding service,
 * plus one DataService count query for name uniqueness.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.cluster.DasConfigInfo;
import com.vmware.vim.binding.vim.cluster.DpmHostConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.VersionInterval;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.cluster.ClusterComputeResourceSpec;
import com.vmware.vsphere.client.cluster.ClusterComputeResourceValidateDpmOnSpec;
import com.vmware.vsphere.client.cluster.ClusterHostSeedingWorkflowExtendedSpec;
import com.vmware.vsphere.client.clusterui.ClusterValidationResult;
import com.vmware.vsphere.client.clusterui.RefreshClusterRecommendationsSpec;
import com.vmware.vsphere.client.clusterui.model.services.ClusterVmcpSupportData;
import com.vmware.vsphere.client.clusterui.model.services.DrsConfigWarningsData;
import com.vmware.vsphere.client.clusterui.model.services.HostOptionListItem;
import com.vmware.vsphere.client.clusterui.model.services.HostOptionsHostData;
import com.vmware.vsphere.client.clusterui.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;

/**
 * {@link MutationProvider} implementation for the 'Cluster' resource objects,
 * exposing the 'validate' mutation operation
 */
public class ClusterMutationProvider implements MutationProvider {

   /**
    * Simple type name used both to tell an existing cluster context from a parent (folder or
    * datacenter) context and as the resource type in the uniqueness query constraints.
    */
   private static final String CLUSTER_COMPUTE_RESOURCE_TYPE =
         ClusterComputeResource.class.getSimpleName();

   /**
    * Type name the workflow overload compares the context against; only a matching context gets
    * the existing-object checks.
    */
   private static final String CLUSTER_HOST_SEEDING_WORKFLOW_EXTENDED_SPEC =
         ClusterHostSeedingWorkflowExtendedSpec.class.getSimpleName();

   /**
    * Limit applied after trimming: an 80-character name passes and an 81-character name fails.
    */
   private static final int MAX_CLUSTER_NAME_LENGTH = 80;

   /**
    * Open lower bound up to, but excluding, 6.7: a 6.5 vCenter falls inside and a 6.7 one does
    * not; getFtVmcpMessage uses this to pick its warning text.
    */
   private static final VersionInterval VERSIONS_WITHOUT_FT_VMCP_INTEROP_SUPPORT =
         new VersionInterval("(,6.7)");

   private final DataService _dataService;

   private final QueryBindingServiceFactory _queryBindingServiceFactory;

   /**
    * Orders host options by name in natural String order, which is case-sensitive; names must be
    * non-null for compareTo.
    */
   private static final Comparator<HostOptionListItem> HOST_OPTION_LIST_ITEM_COMPARATOR =
         new Comparator<HostOptionListItem>() {
      @Override
      public int compare(HostOptionListItem hostOption1, HostOptionListItem hostOption2) {
         return hostOption1.name.compareTo(hostOption2.name);
      }
   };


   /**
    * Both services are stored as given; the binding service factory is asked for a service each
    * time data is fetched.
    */
   public ClusterMutationProvider(DataService dataService,
         QueryBindingServiceFactory queryBindingServiceFactory) {
      _dataService = dataService;
      _queryBindingServiceFactory = queryBindingServiceFactory;
   }

   /**
    * validate mutation operation for a new or an existing cluster
    */
   public ValidationResult validate(ManagedObjectReference context,
         ClusterComputeResourceSpec spec) {
      // Stays null when the context is a parent object, meaning a new cluster, so the uniqueness
      // check then excludes no existing cluster.
      ManagedObjectReference clusterRef = null;
      // For a create the parent and the name are mandatory; Validate.notNull throws
      // NullPointerException with the given message when either is missing.
      if (!ManagedObjectUtil.isOfType(context, CLUSTER_COMPUTE_RESOURCE_TYPE)) {
         Validate.notNull(spec.parent, "The validated object is null");
         Validate.notNull(spec.name, "The validated object is null");
      } else {
         clusterRef = context;
      }

      // Returned unchanged when no check applies, for example an edit that sets neither a name nor
      // any DRS, DPM or HA config.
      ClusterValidationResult result = new ClusterValidationResult();

      // An edit that does not rename the cluster leaves the name null and skips both name checks.
      if (spec.name != null) {
         // remove the leading and trailing spaces
         spec.name = spec.name.trim();

         // Length is checked first so the uniqueness query is only sent for a name that could be
         // valid.
         result = validateClusterNameLength(spec.name);
         if (result.isValid) {
            result = validateClusterNameUniqueness(spec.parent, spec.name, clusterRef);
         }

         if (!result.isValid) {
            return getValidationResult(result);
         }
      }

      // The DRS, DPM and HA checks need the current state of an existing cluster, so a create
      // skips them.
      if (ManagedObjectUtil.isOfType(context, CLUSTER_COMPUTE_RESOURCE_TYPE)) {
         if (spec.configSpecEx != null) {

            // A null enabled flag means the DRS on/off state is not being changed, so neither the
            // DRS-off nor the DPM-on checks run.
            if (spec.configSpecEx.getDrsConfig() != null
                  && spec.configSpecEx.getDrsConfig().getEnabled() != null) {
               // The user tries to turn OFF drs config
               if (!spec.configSpecEx.getDrsConfig().getEnabled()) {
                  // Fetched once and shared by both DRS-off checks.
                  DrsConfigWarningsData warningsData = getDrsWarningsData(context);

                  // vApps are checked before resource pools; only the first failing check is
                  // reported.
                  result = validateClusterDrsOffWithVApps(warningsData);
                  if (!result.isValid) {
                     return getValidationResult(result);
                  }

                  result = validateClusterDrsOffWithResourcePools(warningsData);
                  if (!result.isValid) {
                     return getValidationResult(result);
                  }
               } else if (spec.configSpecEx.getDpmConfig() != null
                     && Boolean.TRUE.equals(spec.configSpecEx.getDpmConfig().getEnabled())) {
                  // The DPM checks run only when the same spec also sets DRS enabled to true; if
                  // DRS config is absent, DPM is not validated here.
                  DrsConfigWarningsData warningsData = getDrsWarningsData(context);

                  // vSAN is checked before standby hosts, so a vSAN cluster reports the vSAN error
                  // even if it has standby hosts.
                  result = validateClusterDpmOnWithVsan(warningsData);
                  if (!result.isValid) {
                     return getValidationResult(result);
                  }

                  result = validateClusterDpmOnWithStandbyHosts(warningsData);
                  if (!result.isValid) {
                     return getValidationResult(result);
                  }
               }
            }

            // Independent of the DRS branch above: the HA check runs whenever an HA config is
            // present, even if no DRS config is set.
            DasConfigInfo dasConfigInfo = spec.configSpecEx.getDasConfig();
            // Requires HA enabled and vmComponentProtecting equal to the string name of the
            // enabled service state; any other value skips the FT check.
            if (dasConfigInfo != null
                  && Boolean.TRUE.equals(dasConfigInfo.enabled)
                  && DasConfigInfo.ServiceState.enabled.name().equals(dasConfigInfo.vmComponentProtecting)) {
               // A failure while querying the cluster is returned as a ValidationResult error
               // instead of propagating to the caller.
               try {
                  result = validateClusterVmcpOnWithFtVms(context);
               } catch (Exception e) {
                  return getErrorValidationResult(e);
               }

               if (!result.isValid) {
                  return (getValidationResult(result));
               }
            }

         }
      }

      // Holds the last check's passing result, or the initial result if no check ran.
      return getValidationResult(result);
   }


   /**
    * Runs only the standby-host DPM check, without the vSAN check or any name validation.
    */
   public ValidationResult validate(ManagedObjectReference clusterRef,
         ClusterComputeResourceValidateDpmOnSpec spec) {

      // First we have to retreive the hosts, which has standby mode status,
      // and DRS disbluing status
      DrsConfigWarningsData warningsData = getDrsWarningsData(clusterRef);

      // The result's validationData lists the host names that would block DPM, sorted by name.
      ClusterValidationResult result = validateClusterDpmOnWithStandbyHosts(warningsData);
      return getValidationResult(result);
   }


   /**
    * validate mutation operation for a cluster workflow based creation
    * workflow
    */
   public ValidationResult validate(ManagedObjectReference context,
         ClusterHostSeedingWorkflowExtendedSpec spec) {
      // Same sequence as the cluster overload, but the name and config are read from clusterSpec's
      // create spec, which must be non-null.
      ManagedObjectReference clusterRef = null;
      if (!ManagedObjectUtil.isOfType(context,
            CLUSTER_HOST_SEEDING_WORKFLOW_EXTENDED_SPEC)) {
         Validate.notNull(spec.parent, "The validated object is null");
         // spec.clusterSpec and its create spec are dereferenced here without a check, so a
         // missing one throws NullPointerException.
         Validate.notNull(spec.clusterSpec.getCreateSpec().name, "The validated object is null");
      } else {
         clusterRef = context;
      }

      ClusterValidationResult result = new ClusterValidationResult();

      // Same trimming and length-then-uniqueness order as the other overload; the trimmed name is
      // written back into the create spec.
      if (spec.clusterSpec.getCreateSpec().name != null) {

         // remove the leading and trailing spaces
         spec.clusterSpec.getCreateSpec().name = spec.clusterSpec.getCreateSpec().name.trim();

         result = validateClusterNameLength(spec.clusterSpec.getCreateSpec().name);
         if (result.isValid) {
            result = validateClusterNameUniqueness(spec.parent, spec.clusterSpec.getCreateSpec().name, clusterRef);
         }

         if (!result.isValid) {
            return getValidationResult(result);
         }
      }

      // DRS, DPM and HA checks run only when the context type equals the workflow spec type name.
      if (ManagedObjectUtil.isOfType(context,
            CLUSTER_HOST_SEEDING_WORKFLOW_EXTENDED_SPEC)) {
         // The nested config spec is optional; when it is null, only the name checks apply.
         if (spec.clusterSpec.getCreateSpec().spec != null) {
            if (spec.clusterSpec.getCreateSpec().spec.getDrsConfig() != null
                  && spec.clusterSpec.getCreateSpec().spec.getDrsConfig().getEnabled() != null) {
               // The user tries to turn OFF drs config
               if (!spec.clusterSpec.getCreateSpec().spec.getDrsConfig().getEnabled()) {
                  // Same order as the cluster overload: vApps, then resource pools, using one
                  // fetched data set.
                  DrsConfigWarningsData warningsData = getDrsWarningsData(context);

                  result = validateClusterDrsOffWithVApps(warningsData);
                  if (!result.isValid) {
                     return getValidationResult(result);
                  }

                  result = validateClusterDrsOffWithResourcePools(warningsData);
                  if (!result.isValid) {
                     return getValidationResult(result);
                  }
               } else if (spec.clusterSpec.getCreateSpec().spec.getDpmConfig() != null
                     && Boolean.TRUE.equals(spec.clusterSpec.createSpec.spec.getDpmConfig().getEnabled())) {
                  // DPM checks again require DRS enabled to be true in the same config.
                  DrsConfigWarningsData warningsData = getDrsWarningsData(context);

                  result = validateClusterDpmOnWithVsan(warningsData);
                  if (!result.isValid) {
                     return getValidationResult(result);
                  }

                  result = validateClusterDpmOnWithStandbyHosts(warningsData);
                  if (!result.isValid) {
                     return getValidationResult(result);
                  }
               }
            }

            // HA storage protection check mirrors the cluster overload, including turning query
            // failures into an error result.
            DasConfigInfo dasConfigInfo = spec.clusterSpec.getCreateSpec().spec.getDasConfig();
            if (dasConfigInfo != null
                  && Boolean.TRUE.equals(dasConfigInfo.enabled)
                  && DasConfigInfo.ServiceState.enabled.name().equals(dasConfigInfo.vmComponentProtecting)) {
               try {
                  result = validateClusterVmcpOnWithFtVms(context);
               } catch (Exception e) {
                  return getErrorValidationResult(e);
               }

               if (!result.isValid) {
                  return (getValidationResult(result));
               }
            }
         }
      }

      // Reached after every applicable check passed or none applied.
      return getValidationResult(result);
   }


   /**
    * Asks the cluster to recompute DRS recommendations; the outcome is reported as a delayed
    * effect on the cluster rather than as a return value.
    */
   public OperationResult apply(final ManagedObjectReference clusterRef,
         RefreshClusterRecommendationsSpec clusterRecommendationsSpec) {
      OperationResult result = new OperationResult();
      result.entity = clusterRef;
      // A delayed effect with the cluster listed as affected tells the client the change shows up
      // later.
      result.effect = OperationEffect.newDelayedEffect();
      result.effect.affectedEntites = new Object[] {clusterRef};
      // Any failure, including the cast or the server call, is converted to a method fault on the
      // result instead of being thrown.
      try {
         ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil
               .getManagedObject(clusterRef);
         cluster.refreshRecommendation();
      } catch (Exception ex) {
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Carries only the check result; the error field is left unset.
    */
   private static ValidationResult getValidationResult(ClusterValidationResult result) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.result = result;
      return validationResult;
   }

   /**
    * Carries only the error; the check result is left unset.
    */
   private static ValidationResult getErrorValidationResult(Exception error) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.error = error;
      return validationResult;
   }

   /**
    * Any vApp at all blocks turning DRS off: a count of 0 passes and 1 fails.
    */
   private static ClusterValidationResult validateClusterDrsOffWithVApps(
         DrsConfigWarningsData warningsData) {
      ClusterValidationResult validationResult = new ClusterValidationResult();
      int vAppsCount = warningsData.allVAppsCount;
      if (vAppsCount > 0) {
         validationResult.isValid = false;
         validationResult.invalidPropertyName = "drsConfig.enabled";
         validationResult.validationMessage = Util
               .getLocalizedString("drs.config.editDrs.drsTurningOff.vAppError");
      }
      return validationResult;
   }

   /**
    * Fails whenever the cluster has vSAN enabled, whatever the hosts' state.
    */
   private static ClusterValidationResult validateClusterDpmOnWithVsan(
         DrsConfigWarningsData warningsData) {
      // Vsan is not supported for DPM
      ClusterValidationResult validationResult = new ClusterValidationResult();
      boolean vsanEnabled = warningsData.vsanEnabled;
      if (vsanEnabled) {
         validationResult.isValid = false;
         validationResult.invalidPropertyName = "dpmConfig.enabled";
         validationResult.validationMessage = Util
               .getLocalizedString("drs.config.dpmValidationError");
      }
      return validationResult;
   }

   /**
    * The errorCode lets the client tell this case apart and show it as a confirmation instead of a
    * plain error.
    */
   private static ClusterValidationResult validateClusterDrsOffWithResourcePools(
         DrsConfigWarningsData warningsData) {
      ClusterValidationResult validationResult = new ClusterValidationResult();
      int resourcePoolsCount = warningsData.allResourcePoolsCount;
      // if there are more than one pool, show the warning
      // when there is 1 pool, it is the root pool
      if (resourcePoolsCount > 1) {
         validationResult.isValid = false;
         validationResult.errorCode =
               ClusterValidationResult.ClusterValidationErrorTypes.DRS_OFF_WITH_RESOURCE_POOLS;
         validationResult.invalidPropertyName = "drsConfig.enabled";
         validationResult.validationMessage = Util
               .getLocalizedString("drs.config.editDrs.drsTurningOffResPoolsConfirmation");
      }
      return validationResult;
   }

   /**
    * Skips the check when DPM is already enabled on the cluster. Otherwise it flags each host
    * whose last standby exit did not succeed and for which DPM is not disabled; for example, a
    * host with no standby info and no per-host DPM override is flagged.
    */
   private static ClusterValidationResult validateClusterDpmOnWithStandbyHosts(
         DrsConfigWarningsData warningsData) {
      ClusterValidationResult validationResult = new ClusterValidationResult();
      // With DPM already on, turning it on again changes nothing about standby hosts, so a fresh
      // result is returned.
      if (warningsData.hostOptionsData.dpmEnabled) {
         return validationResult;
      }
      // Host items come back sorted by name, so the collected host names are in that order too.
      HostOptionListItem[] clusterHosts = getHostOptions(
            warningsData.hostOptionsData.hosts,
            warningsData.hostOptionsData.dpmHostConfig);
      List<String> invalidHostnames = new ArrayList<String>();
      for (HostOptionListItem clusterHost : clusterHosts) {
         if (!clusterHost.standbyExitSuccessfull && clusterHost.dpmEnabled) {
            invalidHostnames.add(clusterHost.name);
         }
      }

      if (!invalidHostnames.isEmpty()) {
         validationResult.isValid = false;
         validationResult.errorCode =
               ClusterValidationResult.ClusterValidationErrorTypes.DPM_ON_WITH_HOSTS_STANDBY;
         validationResult.invalidPropertyName = "dpmConfig.enabled";
         validationResult.validationMessage = Util
               .getLocalizedString("drs.config.editDrs.dpmTurningOnHostStandbyConfirmation");
         // The blocking host names are passed to the client as validation data for the
         // confirmation message.
         validationResult.validationData = invalidHostnames.toArray();
      }
      return validationResult;
   }

   /**
    * Fails only when the cluster has at least one FT VM and not every host supports FT with VMCP;
    * a null FT VM count passes.
    */
   private ClusterValidationResult validateClusterVmcpOnWithFtVms(ManagedObjectReference cluster) {
      ClusterValidationResult validationResult = new ClusterValidationResult();

      QueryBindingService queryService = _queryBindingServiceFactory
            .getQueryBindingService();
      // Fresh support data is fetched for the cluster on each call; an exception here reaches the
      // validate overloads, which turn it into an error result.
      ClusterVmcpSupportData clusterVmcpSupportData = queryService.prepare(
            ClusterVmcpSupportData.class).fetch(cluster);

      boolean isFtVmcpInteropSupportedOnAllHosts = isFtVmcpInteropSupportedOnAllHosts(clusterVmcpSupportData);

      if (clusterVmcpSupportData.ftVmCount != null && clusterVmcpSupportData.ftVmCount.longValue() > 0
            && !isFtVmcpInteropSupportedOnAllHosts) {
         // The message depends on the vCenter version, not on the hosts.
         validationResult.validationMessage = getFtVmcpMessage(cluster);
         validationResult.isValid = false;
         validationResult.errorCode =
               ClusterValidationResult.ClusterValidationErrorTypes.HA_APD_PDL_WITH_FT_VMS;
      }

      return validationResult;
   }

   /**
    * Returns true only when the per-host support flags cover every host and each one is true.
    */
   private static boolean isFtVmcpInteropSupportedOnAllHosts(
         ClusterVmcpSupportData clusterVmcpSupportData) {
      boolean isFtVmcpInteropSupportedOnAllHosts = true;

      // If the flags are missing or their count differs from hostsCount, the answer is true only
      // for an empty cluster with no FT VMs; for example, 3 hosts with 2 flags gives false.
      if (ArrayUtils.isEmpty(clusterVmcpSupportData.isFtVmcpSupportedOnVmHosts)
            || clusterVmcpSupportData.isFtVmcpSupportedOnVmHosts.length != clusterVmcpSupportData.hostsCount) {
         isFtVmcpInteropSupportedOnAllHosts = clusterVmcpSupportData.hostsCount == 0
               && (clusterVmcpSupportData.ftVmCount == null
                     || clusterVmcpSupportData.ftVmCount.longValue() == 0);
         return isFtVmcpInteropSupportedOnAllHosts;
      }

      // Any false flag ends the loop with false.
      for (Boolean isSupportedOnHost : clusterVmcpSupportData.isFtVmcpSupportedOnVmHosts) {
         if (!isSupportedOnHost) {
            isFtVmcpInteropSupportedOnAllHosts = false;
            break;
         }
      }

      return isFtVmcpInteropSupportedOnAllHosts;
   }

   /**
    * Picks the warning text from the vCenter version. Example: a 7.0 vCenter lies outside (,6.7)
    * and gets the legacy-hosts warning, while a 6.5 vCenter gets the general warning.
    */
   private static String getFtVmcpMessage(ManagedObjectReference cluster) {
      boolean isFtVmcpInteropSupportedOnVc = false;
      VcService vcService = VimSessionUtil.getService(cluster.getServerGuid());
      // If no service is found for the cluster's server, the general warning is used.
      if (vcService != null) {
         String versionString = vcService.getServiceVersion();
         Version vcVersion = new Version(versionString);
         isFtVmcpInteropSupportedOnVc = !VERSIONS_WITHOUT_FT_VMCP_INTEROP_SUPPORT.contains(vcVersion);
      }

      String validationMessage;
      if (isFtVmcpInteropSupportedOnVc) {
         validationMessage = Util.getLocalizedString(
               "ha.config.enable.storageProtection.with.ftVms.onLegacyHosts.warning");
      } else {
         validationMessage = Util.getLocalizedString(
               "ha.config.enable.storageProtection.with.ftVms.warning");
      }

      return validationMessage;
   }

   /**
    * Requests a new binding service from the factory on each call; both DRS checks and both DPM
    * checks use the one result fetched per validate call.
    */
   private DrsConfigWarningsData getDrsWarningsData(ManagedObjectReference clusterRef) {
      // First we have to retreive the hosts, which has standby mode status,
      // and DRS disbluing status
      QueryBindingService queryService = _queryBindingServiceFactory.getQueryBindingService();
      return queryService.prepare(DrsConfigWarningsData.class).fetch(clusterRef);
   }

   /**
    * Counts clusters in the same scope that already use the name. The scope is a host folder's
    * direct clusters, or every cluster found recursively under a datacenter's host folder. When
    * editing, the cluster itself is excluded, so keeping its own name is not a duplicate.
    */
   private ClusterValidationResult validateClusterNameUniqueness(
         ManagedObjectReference contextObject, String clusterName,
         ManagedObjectReference clusterRef) {
      ClusterValidationResult validationResult = new ClusterValidationResult();

      Constraint relatedClusters;
      // A host folder parent limits the search to clusters related to that folder directly.
      if (ManagedObjectUtil.isHostFolder(contextObject)) {
         // clusters directly in a folder
         ManagedObjectReference hostFolder = contextObject;
         relatedClusters = QueryUtil
               .createConstraintForRelationship(hostFolder, "cluster",
                     CLUSTER_COMPUTE_RESOURCE_TYPE);
      } else if (ManagedObjectUtil.isOfType(contextObject, "Datacenter")) {
         // clusters in a datacenter
         ManagedObjectReference datacenter = contextObject;
         Constraint hostFolderOfTheDatacenter = QueryUtil
               .createConstraintForRelationship(datacenter, "hostFolder",
                     "Folder");

         // recursively find clusters in all hosts folders of this datacenter
         relatedClusters = QueryUtil.createRelationalConstraint("cluster",
               hostFolderOfTheDatacenter, true,
               CLUSTER_COMPUTE_RESOURCE_TYPE);
      } else {
         // Any other parent type is rejected, which the validate overloads do not catch.
         throw new IllegalArgumentException(
               contextObject.getType() + " is not a valid cluster create target.");
      }

      PropertyConstraint withSameName = QueryUtil.createPropertyConstraint(
            CLUSTER_COMPUTE_RESOURCE_TYPE, "name",
            com.vmware.vise.data.query.Comparator.EQUALS, clusterName);

      CompositeConstraint relatedClustersWithSameName;

      // For a create no existing cluster is excluded; otherwise a third AND term removes the
      // edited cluster by its model key.
      if (clusterRef == null) {
         relatedClustersWithSameName = QueryUtil.createCompositeConstraint(
               new Constraint[] { relatedClusters, withSameName }, Conjoiner.AND);
      } else {
         PropertyConstraint differentThanTheCurrentCluster = QueryUtil
               .createPropertyConstraint(CLUSTER_COMPUTE_RESOURCE_TYPE, "@modelKey",
               com.vmware.vise.data.query.Comparator.NOT_EQUALS, clusterRef);

         relatedClustersWithSameName = QueryUtil.createCompositeConstraint(
               new Constraint[] { relatedClusters, withSameName,
                     differentThanTheCurrentCluster }, Conjoiner.AND);
      }

      QuerySpec querySpec = new QuerySpec();
      querySpec.name = "check-cluster-name-uniqueness";
      // An empty resource spec requests no properties; only the matched object count is read.
      querySpec.resourceSpec = QueryUtil.createEmptyResourceSpec();
      querySpec.resourceSpec.constraint = relatedClustersWithSameName;

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = new QuerySpec[] { querySpec };

      Response response = this._dataService.getData(requestSpec);
      // Only the first result set is used, matching the single query in the request.
      if (response.resultSet[0].totalMatchedObjectCount > 0) {
         validationResult.isValid = false;
         validationResult.invalidPropertyName = "name";
         validationResult.validationMessage = Util
               .getLocalizedString("error.duplicateClusterName");
      }

      return validationResult;
   }

   /**
    * Expects a trimmed name: above 80 characters gives the too-long error, 0 characters gives the
    * empty error, and 1 to 80 passes.
    */
   private static ClusterValidationResult validateClusterNameLength(String name) {
      ClusterValidationResult result = new ClusterValidationResult();

      // Check for max length
      if (name.length() > MAX_CLUSTER_NAME_LENGTH) {
         result.isValid = false;
         result.invalidPropertyName = "name";
         result.validationMessage =
               Util.getLocalizedString("error.clusterNameTooLong");
      }
      // Check for empty strings
      else if (name.length() == 0) {
         result.isValid = false;
         result.invalidPropertyName = "name";
         result.validationMessage =
               Util.getLocalizedString("error.clusterNameEmpty");
      }

      return result;
   }


   /**
    * Builds one sorted list item per host with its name, whether its last standby exit succeeded,
    * and whether DPM applies to it. Null or empty hosts give an empty array.
    */
   private static HostOptionListItem[] getHostOptions(HostOptionsHostData[] hosts,
         DpmHostConfigInfo[] dpmHostConfig) {
      int hostsCount = hosts != null ? hosts.length : 0;
      if (hostsCount == 0) {
         return new HostOptionListItem[0];
      }

      List<HostOptionListItem> result = new ArrayList<HostOptionListItem>();

      // Per-host DPM overrides are keyed by the hash code of their host key and looked up by the
      // hash code of each host's provider reference.
      Map<Integer, DpmHostConfigInfo> dpmHostConfigInfoMap = new HashMap<Integer, DpmHostConfigInfo>();
      if (dpmHostConfig != null) {
         for (DpmHostConfigInfo hostInfo : dpmHostConfig) {
            dpmHostConfigInfoMap.put(hostInfo.getKey().hashCode(), hostInfo);
         }
      }

      for (HostOptionsHostData hostData : hosts) {
         HostOptionListItem item = new HostOptionListItem();
         item.name = hostData.name;
         // A missing standby info or a non-true lastExitSucceeded counts as a failed exit.
         item.standbyExitSuccessfull = hostData.hostStandbyInfo != null
               && Boolean.TRUE.equals(hostData.hostStandbyInfo.lastExitSucceeded);

         DpmHostConfigInfo hostInfo = dpmHostConfigInfoMap.get(hostData.provider.hashCode());
         // Only an explicit override that disables DPM marks a host as not DPM-enabled; a host
         // without an override counts as enabled.
         if (hostInfo != null && !hostInfo.getEnabled()) {
            item.dpmEnabled = false;
         } else {
            item.dpmEnabled = true;
         }
         result.add(item);
      }

      // Sorting by name gives a stable display and validation-data order.
      Collections.sort(result, HOST_OPTION_LIST_ITEM_COMPARATOR);

      return result.toArray(new HostOptionListItem[0]);
   }
}
