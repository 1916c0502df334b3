/*
 * Applies user choices to a shared list of OVF parameter objects (commonContext) and hands that
 * list, or a context derived from it, back in a ValidationResult. Each validate overload finds one
 * parameter object in the list by its type through CollectionUtil.getObjectByType and changes it
 * in place, so the caller's list is mutated as well as returned. The deployment option overload is
 * the one that re-queries the OVF through OvfDeployService and recomputes the workflow path. The
 * network overload first runs the IP allocation overload and then checks the IP pools of the
 * mapped target networks through the DataService. apply deletes an import session, and the last
 * validate overload probes a source URI through the deploy service.
 */
package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.vcenter.ovf.DeploymentOptionParams;
import com.vmware.vcenter.ovf.EulaParams;
import com.vmware.vcenter.ovf.IpAllocationParams;
import com.vmware.vcenter.ovf.PropertyParams;
import com.vmware.vcenter.ovf.ScaleOutParams;
import com.vmware.vcenter.ovf.VServiceDependency;
import com.vmware.vcenter.ovf.VServiceParams;
import com.vmware.vim.binding.vim.fault.MissingIpPool;
import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.error.transform.ErrorTransformUtil;
import com.vmware.vsphere.client.provisioning.ovf.OvfDeployService;
import com.vmware.vsphere.client.provisioning.ovf.OvfErrorFormatter;
import com.vmware.vsphere.client.provisioning.ovf.OvfQueryResult;
import com.vmware.vsphere.client.provisioning.ovf.spec.ScaleOutValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.DeploymentOptionValidationData;
import com.vmware.vsphere.client.provisioning.spec.DeploymentOptionValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.EulaValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.ImportSessionProbeValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.IpAllocationValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.NetworkConfigValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.NetworkMapping;
import com.vmware.vsphere.client.provisioning.spec.OvfDeleteSessionSpec;
import com.vmware.vsphere.client.provisioning.spec.PropertiesValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.VServiceValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.VirtualServiceDependency;
import com.vmware.vsphere.client.provisioning.util.ProvisioningServiceUtil;
import com.vmware.vsphere.client.provisioning.util.network.ProvisioningNetworkUtil;
import com.vmware.vsphere.client.util.collection.CollectionUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provisioning mutation provider for OVF properties
 */
public class ProvisioningMutationProvider implements MutationProvider {

   /**
    * Used only by apply, to record whether deleting an import session succeeded or failed.
    */
   private static final Log _logger = LogFactory.getLog(ProvisioningMutationProvider.class);

   /**
    * Property name read from each target network to obtain its IpPool during the IP pool check.
    */
   private static final String IP_POOL_PROPERTY = "ipPool";

   private final OvfDeployService _deployService;
   private final DataService _dataService;
   private final OvfErrorFormatter _ovfErrorFormatter;

   /**
    * Collaborators are stored as given; the deploy service serves OVF queries, session deletion
    * and probing, and the data service serves workflow paths and network property queries.
    */
   public ProvisioningMutationProvider(OvfDeployService deployService,
                                       OvfErrorFormatter ovfErrorFormatter,
                                       DataService dataService) {
      _deployService = deployService;
      _ovfErrorFormatter = ovfErrorFormatter;
      _dataService = dataService;
   }

   /**
    * Sets the acceptance flag on the context's EulaParams and returns the same list as the result;
    * without EulaParams the context comes back unchanged.
    */
   public ValidationResult validate(
         EulaValidationSpec spec) {

      ValidationResult validationResult = new ValidationResult();

      EulaParams eulaParams  = (EulaParams) CollectionUtil.getObjectByType(
            spec.commonContext,
            EulaParams.class);

      if (eulaParams == null) {
         validationResult.result = spec.commonContext;
         return validationResult;
      }

      // The license texts are replaced with an empty list before the flag is set, so they no
      // longer travel with the context after this step.
      eulaParams.setEulas(Collections.<String>emptyList());
      eulaParams.setAllEULAAccepted(spec.eulaAccepted);
      validationResult.result = spec.commonContext;
      return validationResult;
   }

   /**
    * Builds a DeploymentOptionValidationData holding a new context and workflow path; every
    * failure, including a context without DeploymentOptionParams, is caught below and returned in
    * validationResult.error instead of being thrown.
    */
   public ValidationResult validate(
         DeploymentOptionValidationSpec spec) {

      ValidationResult validationResult = new ValidationResult();

      try {

         DeploymentOptionParams deploymentOptionParams = (DeploymentOptionParams) CollectionUtil
               .getObjectByType(spec.commonContext, DeploymentOptionParams.class);

         if (deploymentOptionParams == null) {
            throw new IllegalArgumentException(
                  "spec.commonContext does not contain OvfDeploymentOptionParams.");
         }

         DeploymentOptionValidationData data =
               new DeploymentOptionValidationData();

         // Objects.equals treats two null keys as unchanged; in that case the context is only
         // copied, with no OVF query.
         if (Objects.equals(
               deploymentOptionParams.getSelectedKey(),
               spec.selectedOptionKey)) {

            // selected deployment option is not changed
            data.newContext = new ArrayList<>(spec.commonContext);
            data.newWorkflowPath =
                  ProvisioningServiceUtil.getWorkflowPath(
                        data.newContext,
                        _dataService);
            validationResult.result = data;
            return validationResult;
         }

         // clear previous scale out related parameters from commonContext
         ScaleOutParams scaleOutParams = (ScaleOutParams) CollectionUtil
               .getObjectByType(spec.commonContext, ScaleOutParams.class);
         if (scaleOutParams != null) {
            // The object found by type is removed, so the OVF query below does not receive
            // scale-out values chosen for the previous option.
            spec.commonContext.remove(scaleOutParams);
         }

         // clear previous properties from commonContext
         PropertyParams propertyParams = (PropertyParams) CollectionUtil
               .getObjectByType(spec.commonContext, PropertyParams.class);
         if (propertyParams != null) {
            spec.commonContext.remove(propertyParams);
         }

         // The key is written into the caller's context before the query, so it stays changed even
         // when the query fails.
         deploymentOptionParams.setSelectedKey(spec.selectedOptionKey);
         OvfQueryResult result = _deployService.queryOvf(spec.commonContext);

         // Query errors are formatted into a MethodFault, which the catch below converts into the
         // result's error.
         if (CollectionUtils.isNotEmpty(result.errors)) {
            throw new MethodFault(_ovfErrorFormatter.format(result.errors));
         }

         data.newContext = new ArrayList<>(result.newContext);
         data.newWorkflowPath =
               ProvisioningServiceUtil.getWorkflowPath(
                     data.newContext,
                     _dataService);
         validationResult.result = data;
         // Runs after data is set as the result, but data.newContext is the same list, so anything
         // added here still shows in the result.
         ProvisioningServiceUtil.addNonConfigurableProperties(result, data.newContext);

      } catch (Exception e) {
         validationResult.error = ErrorTransformUtil.convertError(e);
      }
      return validationResult;
   }

   /**
    * The IP allocation overload runs first and updates the context; the IP pool check only runs
    * when that step reported no error, and a failed check is reported as a MissingIpPool instance
    * in the error field.
    */
   public ValidationResult validate(
         Object target,  NetworkConfigValidationSpec spec) throws Exception {

      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = target;

      ValidationResult ipAllocationValidationResult =
            validate(target, spec.ipAllocationValidationSpec);

      validationResult.result = ipAllocationValidationResult.result;

      if (ipAllocationValidationResult.error != null) {
         validationResult.error = ipAllocationValidationResult.error;
      } else {
         validationResult.error =
               (isIpPoolConfigurationValid(spec)) ? null : new MissingIpPool();
      }

      return validationResult;
   }

   /**
    * Checks if the configured networks for each nic have IP pool, and if this ip pool
    * supports the required ip protocol.
    * @return true if each nic has an IP pool for the required IP protocol.
    * @param spec
    * @throws Exception
    */
   private boolean isIpPoolConfigurationValid(NetworkConfigValidationSpec spec) throws Exception {

      // The check passes at once when any part of the spec is missing, when there are no network
      // mappings, or when the policy is neither STATIC_IPPOOL nor TRANSIENT_IPPOOL.
      if (!(
            spec != null &&
            spec.networkMappingsValidationSpec != null &&
            spec.networkMappingsValidationSpec.mappingSpec != null &&
            !ArrayUtils.isEmpty(spec.networkMappingsValidationSpec.mappingSpec.networkMappings) &&
            spec.ipAllocationValidationSpec != null &&
            spec.ipAllocationValidationSpec.ovfIpAllocationParams != null &&
            (
                  spec.ipAllocationValidationSpec.ovfIpAllocationParams.getIpAllocationPolicy()
                        .equals(IpAllocationParams.IpAllocationPolicy.STATIC_IPPOOL) ||
                  spec.ipAllocationValidationSpec.ovfIpAllocationParams.getIpAllocationPolicy()
                        .equals(IpAllocationParams.IpAllocationPolicy.TRANSIENT_IPPOOL)
                  )
            )) {

         // returns for cases when IP allocation policy does not have ipPool
         return true;
      }

      IpAllocationParams.IpProtocol ipProtocol = spec.ipAllocationValidationSpec
            .ovfIpAllocationParams.getIpProtocol();
      // Duplicate targets are collapsed, so each network is queried only once even when several
      // nics map to it.
      ManagedObjectReference[] uniqueNetworks =
            getUniqueNetworkRefs(spec.networkMappingsValidationSpec.mappingSpec.networkMappings);

      if (!ArrayUtils.isEmpty(uniqueNetworks)) {
         PropertyValue[] networkIpPools =
            QueryUtil.getProperty(_dataService, uniqueNetworks, IP_POOL_PROPERTY);

         if (!ArrayUtils.isEmpty(networkIpPools)) {
            for (PropertyValue pv : networkIpPools) {
               // A single network without an IpPool value fails the whole check.
               if (pv.value == null || !(pv.value instanceof IpPool)) {
                  return false;
               }
               IpPool ipPool = (IpPool) pv.value;
               // Each pool must support the protocol chosen in the IP allocation step; the first
               // pool that does not ends the loop with false.
               if (!ProvisioningNetworkUtil.isProtocolSupportedByIpPool(ipPool, ipProtocol)) {
                  // not matching ip protocol for some nic - result is invalid
                  return false;
               }
            }
         }

      }

      // Also reached when no mapping has a target network or the property query returns nothing,
      // which counts as valid.
      return true;
   }

   /**
    * Skips null mappings and mappings without a target, and loses the input order through the
    * HashSet; for mappings A, A and one with no target, the result is just [A].
    */
   private ManagedObjectReference[] getUniqueNetworkRefs(NetworkMapping[] networkMappings) {

      if (ArrayUtils.isEmpty(networkMappings)) {
         return new ManagedObjectReference[0];
      }

      // get the target networks ids
      Set<ManagedObjectReference> uniqueTargetNetworks = new HashSet<ManagedObjectReference>();
      for (NetworkMapping mapping : networkMappings) {
         if (mapping != null && mapping.targetNetworkRef != null) {
            uniqueTargetNetworks.add(mapping.targetNetworkRef);
         }
      }

      return uniqueTargetNetworks.toArray(
            new ManagedObjectReference[uniqueTargetNetworks.size()]);
   }

   /**
    * Copies protocol and policy from the spec's IpAllocationParams onto the context's instance; a
    * null spec value leaves the context untouched, and a context without IpAllocationParams is
    * returned as is.
    */
   public ValidationResult validate(Object target,
                                    IpAllocationValidationSpec spec) {

      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = target;

      IpAllocationParams ipAllocationParams = (IpAllocationParams) CollectionUtil
            .getObjectByType(spec.commonContext, IpAllocationParams.class);

      if (ipAllocationParams == null) {
         validationResult.result = spec.commonContext;
         return validationResult;
      }

      if (spec.ovfIpAllocationParams != null) {
         ipAllocationParams.setIpProtocol(spec.ovfIpAllocationParams.getIpProtocol());
         ipAllocationParams.setIpAllocationPolicy(spec.ovfIpAllocationParams.getIpAllocationPolicy());
      }

      validationResult.result = spec.commonContext;
      return validationResult;
   }

   /**
    * Replaces the properties in the context's PropertyParams with those in spec.dataToValidate,
    * which is dereferenced here and so must be set whenever the context holds PropertyParams.
    */
   public ValidationResult validate(PropertiesValidationSpec spec) {

      ValidationResult validationResult = new ValidationResult();

      PropertyParams propertyParams  = (PropertyParams) CollectionUtil.getObjectByType(
            spec.commonContext,
            PropertyParams.class);

      if (propertyParams == null) {
         validationResult.result = spec.commonContext;
         return validationResult;
      }

      PropertyParams userInput = spec.dataToValidate;

      propertyParams.setProperties(userInput.getProperties());
      validationResult.result = spec.commonContext;

      return validationResult;
   }

   /**
    * Swaps the ScaleOutParams found in the context for spec.params, appending the new one at the
    * end of the list.
    */
   public ValidationResult validate(ScaleOutValidationSpec spec) {
      // remove previous scale out parameters
      ScaleOutParams params = (ScaleOutParams) CollectionUtil.getObjectByType(
            spec.commonContext, ScaleOutParams.class);
      if (params != null) {
         spec.commonContext.remove(params);
      }

      // add the updated scale out parameters
      spec.commonContext.add(spec.params);

      // prepare the result
      ValidationResult result = new ValidationResult();
      result.result = spec.commonContext;
      return result;
   }

   /**
    * Writes the selected provider keys from the spec into the context's VServiceParams and returns
    * the context.
    */
   public ValidationResult validate(Object objRef, VServiceValidationSpec spec) {

      VServiceParams params = (VServiceParams) CollectionUtil.getObjectByType(
            spec.commonContext, VServiceParams.class);

      applyVServiceProviderChanges(params, spec);

      // prepare the result
      ValidationResult result = new ValidationResult();
      result.result = spec.commonContext;
      return result;
   }

   private void applyVServiceProviderChanges(
         VServiceParams params,
         VServiceValidationSpec spec) {

      // Nothing changes when the context has no VServiceParams or the spec lists no dependencies.
      if (params == null || spec == null || ArrayUtils.isEmpty(spec.dependencies)) {
         // nothing to do
         return;
      }

      // Maps dependency id to chosen provider key; when an id repeats, the last entry wins, so
      // entries (d1,p1) and then (d1,p2) select p2.
      Map<String, String> dependencyToProviderMap = new HashMap<>();
      for (VirtualServiceDependency dependency : spec.dependencies) {
         dependencyToProviderMap.put(
               dependency.id,
               dependency.providerKey);
      }

      List<VServiceDependency> configuredDependencies =
            params.getDependencies();
      // Only configured dependencies whose id appears in the spec get a new key; the others keep
      // theirs, and spec ids with no configured dependency are ignored.
      for (VServiceDependency dependencyParam : configuredDependencies) {
         String dependencyId = dependencyParam.getId();
         if (dependencyToProviderMap.containsKey(dependencyId)) {
            String selectedProviderKey = dependencyToProviderMap.get(dependencyId);
            dependencyParam.setSelectedProviderKey(selectedProviderKey);
         }
      }
   }

   /**
    * A missing session id throws IllegalArgumentException directly, while a failed deletion is
    * logged and returned in result.error.
    */
   public OperationResult apply(URI entity, OvfDeleteSessionSpec spec) {
      OperationResult result = new OperationResult();
      if (spec.sessionId == null) {
         throw new IllegalArgumentException("spec.sessionId does not exist.");
      }
      try {
         result.result = _deployService.deleteSession(spec.sessionId, spec.nodeUuid);
         _logger.info(("Deleted Import Session"));
      } catch (Exception e) {
         _logger.error("Could not delete Import Session", e);
         result.error = ErrorTransformUtil.convertError(e);
      }
      return result;
   }

   /**
    * A null SSL thumbprint is passed to the probe as an empty string; uri and nodeUuid are passed
    * unchanged.
    */
   public ValidationResult validate(Object target,
         ImportSessionProbeValidationSpec spec) {

      ValidationResult result = new ValidationResult();
      if (spec.sslThumbprint != null) {
         result.result = _deployService.probe(
               spec.uri,
               spec.sslThumbprint,
               spec.nodeUuid);
      } else {
         result.result = _deployService.probe(
               spec.uri,
               "",
               spec.nodeUuid);
      }

      return result;
   }
}
