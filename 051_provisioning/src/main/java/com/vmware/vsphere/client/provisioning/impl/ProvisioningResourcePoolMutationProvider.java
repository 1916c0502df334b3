/*
 * Deploys OVF templates onto a resource pool, host or compute resource, and checks each step of
 * the deployment wizard before it runs. The deploy method and the overloaded validate methods each
 * build a fresh result object and pass the OVF work to the deploy service. The context lists that
 * come back from that service are returned to the caller, who sends them in again on the next
 * step. The three injected services are the only state shared between calls, and they are never
 * reassigned. Inside the try blocks, a failure is logged and turned into an error on the returned
 * result instead of being thrown.
 */
package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.vcenter.ovf.DatastoreDiskGroup;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.NameAndProductParams;
import com.vmware.vcenter.ovf.Property;
import com.vmware.vcenter.ovf.PropertyParams;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.error.transform.ErrorTransformUtil;
import com.vmware.vsphere.client.provisioning.ovf.OvfDeployService;
import com.vmware.vsphere.client.provisioning.ovf.OvfErrorFormatter;
import com.vmware.vsphere.client.provisioning.ovf.OvfFileInfoResult;
import com.vmware.vsphere.client.provisioning.ovf.OvfQueryResult;
import com.vmware.vsphere.client.provisioning.ovf.spec.StorageValidationResultData;
import com.vmware.vsphere.client.provisioning.ovf.spec.StorageValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.DeployOnResourcePoolSpec;
import com.vmware.vsphere.client.provisioning.spec.DeployOnResourcePoolValidationData;
import com.vmware.vsphere.client.provisioning.spec.DeployOnResourcePoolValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.FileInfoValidationData;
import com.vmware.vsphere.client.provisioning.spec.FileInfoValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.MessagesValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.OvfReferencesValidationSpec;
import com.vmware.vsphere.client.provisioning.spec.OvfUploadUrlInfo;
import com.vmware.vsphere.client.provisioning.util.ProvisioningResourcePoolUtil;
import com.vmware.vsphere.client.provisioning.util.ProvisioningServiceUtil;
import com.vmware.vsphere.client.provisioning.util.ProvisioningStorageUtil;
import com.vmware.vsphere.client.provisioning.workflow.Workflow;
import com.vmware.vsphere.client.util.collection.CollectionUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the {@link MutationProvider} interface that deploys and validates
 * OVF templates on resource pools.
 */
public class ProvisioningResourcePoolMutationProvider implements MutationProvider
{
   private static final Log _logger = LogFactory.getLog(ProvisioningResourcePoolMutationProvider.class);

   /**
    * Property names requested from the target in one lookup; the validation loop matches each
    * returned PropertyValue against these same constants, so a name used in one place must match
    * the other.
    */
   private static final String COMPUTE_RESOURCE_CONF_PROPERTY = "configurationEx";

   private static final String HOSTS_PROPERTY = "host";

   private static final String RESOURCE_POOL_PROPERTY = "resourcePool";

   /**
    * The injected collaborators below are set once in the constructor and shared by every request
    * this instance handles.
    */
   private final DataService _dataService;

   private final OvfDeployService _ovfDeployService;

   private final OvfErrorFormatter _ovfErrorFormatter;

   public ProvisioningResourcePoolMutationProvider(DataService dataService,
                                                   OvfDeployService ovfDeployService,
                                                   OvfErrorFormatter ovfErrorFormatter)
   {
      _dataService = dataService;
      _ovfDeployService = ovfDeployService;
      _ovfErrorFormatter = ovfErrorFormatter;
      _logger.info("instantiated");
   }

   /**
    * Performs deployment of the given ovf template on a resource pool.
    *
    * @param spec the specification object containing the data needed for the deployment
    * @return the operation result object as a result of the operation.
    */
   public OperationResult add(DeployOnResourcePoolSpec spec) {
      // A null spec is reported as an invalid-entity fault without calling the deploy service.
      OperationResult result = new OperationResult();
      if (spec == null) {
         _logger.error("DeployOnResourcePoolSpec is null");
         result.error = MixedUtil.getInvalidEntityFault();
         return result;
      }

      try {
         List<Object> objects = Arrays.asList(spec.parameters);
         OvfFileInfoResult fileInfoResult = _ovfDeployService.deployOvf(objects);
         // The task is handed back so the caller can follow the deployment, and the upload URLs
         // are returned next to it in result.result.
         result.task = fileInfoResult.task;

         OvfUploadUrlInfo uploadUrlInfo = new OvfUploadUrlInfo();
         uploadUrlInfo.fileByUri = fileInfoResult.fileByUri;
         uploadUrlInfo.inMappedOvaMode = spec.inMappedOvaMode;
         result.result = uploadUrlInfo;
      } catch (Exception e) {
         // Password properties are masked before the spec is pretty-printed into the log; this
         // changes the spec's own parameter objects in place.
         clearPassword(spec);
         _logger.error(
            "Error when deploying a template with spec: " +
               ObjectUtil.prettyPrint(spec), e);
         // The exception is converted into the result's error rather than rethrown, so the caller
         // always gets a result object back from this method.
         result.error = ErrorTransformUtil.convertError(e);
      }
      return result;
   }

   /**
    * Checks if all managed files defined in the ovf specification are provided by the user.
    *
    * @param spec contains the ovf descriptor content and a list with all user selected files
    * @return the validation result containing a list of all missing files.
    */
   public ValidationResult validate(ManagedObjectReference targetResourcePool,
                                    OvfReferencesValidationSpec spec) {
      // Validate.notNull throws NullPointerException when spec is null, and that exception is not
      // caught here; targetResourcePool may be null, because the one-argument overload passes
      // null.
      Validate.notNull(spec);

      ValidationResult result = new ValidationResult();
      result.entity = targetResourcePool;
      result.result = true;

      // An empty list means every file named in the descriptor was among the selected files; the
      // missing names go into result.parameter only when validation fails.
      List<String> missingFiles = _ovfDeployService.checkOvfReferences(
         spec.selectedFiles, spec.descriptorContents);
      if (!missingFiles.isEmpty()) {
         result.parameter = missingFiles;
         result.result = false;
      }
      return result;
   }

   /**
    * Checks if all managed files defined in the ovf specification are provided by the user.
    *
    * @param spec contains the ovf descriptor content and a list with all user selected files
    * @return the validation result containing a list of all missing files.
    */
   public ValidationResult validate(OvfReferencesValidationSpec spec) {
      // Delegates with a null entity, so the returned result has no target attached.
      return this.validate(null, spec);
   }

   /**
    * Validates the selected deployment target.
    *
    * @param targetResourcePool deployment target MoRef can be {@link ComputeResource} or {@link HostSystem}
    * @param spec specification that contains neccessary validation data
    */
   public ValidationResult validate(ManagedObjectReference targetResourcePool,
                                    DeployOnResourcePoolSpec spec) {
      Validate.notNull(targetResourcePool);
      Validate.notNull(spec);

      ValidationResult result = new ValidationResult();
      result.entity = targetResourcePool;
      result.result = true;

      // The resource pool, host list and configuration are fetched together; any of them may come
      // back missing, which leaves its local variable null.
      String[] propToRetrieve = new String[] {
         RESOURCE_POOL_PROPERTY, HOSTS_PROPERTY, COMPUTE_RESOURCE_CONF_PROPERTY
      };
      ManagedObjectReference resPool = null;
      ManagedObjectReference[] hosts = null;
      ComputeResource.ConfigInfo computeResConfig = null;
      String errorMsg = null;
      try {
         // Retrieve the compute resource properties
         PropertyValue[] propValues = ProvisioningResourcePoolUtil.getComputeResourceProperties(
            targetResourcePool, _dataService, propToRetrieve);
         if (propValues != null) {
            for (PropertyValue propValue : propValues) {
               if (propValue != null) {
                  if (RESOURCE_POOL_PROPERTY.equals(propValue.propertyName)) {
                     resPool = (ManagedObjectReference) propValue.value;
                     // The resource pool found for the target is returned to the caller through
                     // result.parameter, even when the validation later fails.
                     result.parameter = resPool;
                  } else if (HOSTS_PROPERTY.equals(propValue.propertyName)) {
                     hosts = (ManagedObjectReference[]) propValue.value;
                  } else if (COMPUTE_RESOURCE_CONF_PROPERTY.equals(propValue.propertyName)) {
                     computeResConfig = (ComputeResource.ConfigInfo) propValue.value;
                  }
               }
            }
         }

         // For a standalone host, the target itself is checked for a connection instead of the
         // host list from the lookup, but the configuration used for the error text still comes
         // from that lookup.
         if (ManagedObjectUtil.isOfType(targetResourcePool, HostSystem.class)) {
            ManagedObjectReference[] host = new ManagedObjectReference[] { targetResourcePool };
            if (!ProvisioningResourcePoolUtil.atLeastOneHostConnected(_dataService, host)) {
               errorMsg = ProvisioningResourcePoolUtil.getHostsNotConnectionError(
                  targetResourcePool, computeResConfig);
            }
         } else {
            if (!ProvisioningResourcePoolUtil.atLeastOneHostConnected(_dataService, hosts)) {
               errorMsg = ProvisioningResourcePoolUtil.getHostsNotConnectionError(
                  targetResourcePool, computeResConfig);
            }
         }
         // The DRS check runs only when the connection check passed and neither OVF mode nor VM
         // mode is set, so a disconnected-host message always takes precedence over the non-DRS
         // message.
         if (errorMsg == null && !spec.inOvfMode && !spec.inVmMode
               && ProvisioningResourcePoolUtil.isDrsDisabled(computeResConfig)) {
            errorMsg = ProvisioningServiceUtil.getLocalizedString("error.nonDrsCluster");
         }
      } catch (Exception e) {
         clearPassword(spec);
         _logger.error(
            "Error when trying to validate the target resource with spec: " +
               ObjectUtil.prettyPrint(spec), e);
         result.error = ErrorTransformUtil.convertError(e);
         // Returns at once, so a lookup failure is never mixed with a connection or DRS message.
         result.result = false;
         return result;
      }
      if (errorMsg != null) {
         _logger.warn("The validation of the resource failed: " + errorMsg);
         // The message is wrapped in an Exception so it passes through the same error conversion
         // as thrown failures.
         result.error = ErrorTransformUtil.convertError(new Exception(errorMsg));
         result.result = false;
      }
      return result;
   }

   /**
    * Fetch file info for a push ovf.
    * The contents of the OVF are returned in order to be used for future processing.
    *
    * @param targetResourcePool the target resource pool
    * @param spec spec that holds the files to be imported and the current context.
    * @return the validation result containing the new context in which the wizard continues.
    */
   public ValidationResult validate(ManagedObjectReference targetResourcePool,
                                    FileInfoValidationSpec spec) {
      // On success only result is filled; on failure only error is, so the caller can tell the two
      // apart.
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = targetResourcePool;

      try {
         // The deployment spec is turned into a fresh context, which fails when no Workflow object
         // is present in its common context.
         List<Object> deploymentContext = buildDeploymentContext(spec.deploymentSpec);

         OvfFileInfoResult fileInfoResult = _ovfDeployService.queryFileInfo(deploymentContext);

         FileInfoValidationData validationData = new FileInfoValidationData();
         validationData.descriptorURI = fileInfoResult.descriptorURI;
         validationData.manifestURI = fileInfoResult.manifestURI;
         validationData.certificateURI = fileInfoResult.certificateURI;
         // The service's context is copied into a new list, and the workflow path is worked out
         // from that copy.
         validationData.newContext = new ArrayList<Object>(fileInfoResult.newContext);
         validationData.newWorkflowPath = ProvisioningServiceUtil.getWorkflowPath(
            validationData.newContext, _dataService);

         validationResult.result = validationData;
      } catch (Exception e) {
         _logger.error(
            "Failed to fetch file info for PUSH import session with spec :"
               + ObjectUtil.prettyPrint(spec), e);
         validationResult.error = ErrorTransformUtil.convertError(e);
      }
      return validationResult;
   }

   /**
    * Queries the OVF for the chosen target and returns the context the wizard continues with, with
    * the user's chosen name set into it.
    */
   public ValidationResult validate(ManagedObjectReference provisioningTarget,
                                    DeployOnResourcePoolValidationSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = provisioningTarget;

      try {
         if (spec.template instanceof String) {
            // The template may arrive as a string; it is replaced on the spec itself with a URI,
            // which the cast in buildDeploymentContext relies on.
            spec.template = URI.create((String) spec.template);
         }
         List<Object> deploymentContext = new ArrayList<Object>();

         // A push source already has a context from the caller and reuses it as is; any other
         // source type gets a newly built context for the target.
         if (spec.sourceType.equals(ImportSessionTypes.SourceType.PUSH_SOURCE)) {
            deploymentContext = Arrays.asList(spec.commonContext);
         } else {
            deploymentContext = this.buildDeploymentContext(spec);
         }

         OvfQueryResult ovfData = _ovfDeployService.queryOvf(deploymentContext);

         // A null or empty context from the query is treated as a parse failure and ends up as the
         // result's error through the catch below.
         if ((ovfData.newContext == null) || (ovfData.newContext.size() == 0)) {
            throw new RuntimeException("Failed to parse OVF.");
         }
         if (CollectionUtils.isNotEmpty(ovfData.errors)) {
            // All errors reported by the query are formatted into one MethodFault message.
            throw new MethodFault(_ovfErrorFormatter.format(ovfData.errors));
         }

         DeployOnResourcePoolValidationData validationData = new DeployOnResourcePoolValidationData();
         // Copied into a mutable list because later steps change objects in it and add to it.
         validationData.newContext = new ArrayList<Object>(ovfData.newContext);
         validationData.newWorkflowPath = ProvisioningServiceUtil.getWorkflowPath(
            validationData.newContext, _dataService);

         NameAndProductParams nameParam = CollectionUtil.getObjectByType(
            validationData.newContext, NameAndProductParams.class);
         if (nameParam == null) {
            throw new RuntimeException("Unable to find NameAndProductParams in context.");
         } else {
            // The name typed by the user overrides whatever name the parsed context carried.
            nameParam.setName(spec.name);
         }

         ProvisioningServiceUtil.addNonConfigurableProperties(ovfData, validationData.newContext);

         validationResult.result = validationData;
      } catch (Exception e) {
         _logger.error(
            "Failed instantiating template with spec: " + ObjectUtil.prettyPrint(spec), e);
         validationResult.error = ErrorTransformUtil.convertError(e);
      }
      return validationResult;
   }

   /**
    * Retrieve the urls to the .msgs files
    *
    * @param provisioningTarget the target for the provisioning operation
    * @param spec spec containing the source type and the current context
    * @return the validation result containing the file info, if any
    */
   public ValidationResult validate(ManagedObjectReference provisioningTarget,
                                    MessagesValidationSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = provisioningTarget;

      List<Object> deploymentContext = new ArrayList<Object>();
      try {
         // Only push sources are checked for .msgs files; any other source type returns a result
         // with neither result nor error set.
         if (spec.sourceType.equals(ImportSessionTypes.SourceType.PUSH_SOURCE)) {
            deploymentContext = Arrays.asList(spec.commonContext);
         } else {
            return validationResult;
         }
         OvfFileInfoResult fileInfoResult = _ovfDeployService.checkOvfForMsg(deploymentContext);

         // A null answer means there are no message files, and it gives the same empty result as a
         // non-push source.
         if (fileInfoResult == null) {
            return validationResult;
         }
         // The result's context is replaced with the caller's unchanged context before it is
         // returned.
         fileInfoResult.newContext = Arrays.asList(spec.commonContext);
         validationResult.result = fileInfoResult;
      } catch (Exception e) {
         // Only the workflow found in the context is logged, not the whole spec.
         Workflow workflow = CollectionUtil.getObjectByType(spec.commonContext,
            Workflow.class);
         _logger.error(
            "Failed to retrieve the URLs for the .msgs files for ovf with workflow data: "
               + ObjectUtil.prettyPrint(workflow), e);
         validationResult.error = ErrorTransformUtil.convertError(e);
      }
      return validationResult;
   }

   /**
    * Builds a new context in which the OVF wizard resumes
    *
    * @param spec containing the data neccessary to build the new context
    * @return the new deployment context
    */
   private List<Object> buildDeploymentContext(DeployOnResourcePoolValidationSpec spec) {
      List<Object> deploymentContext;

      Workflow workflow = CollectionUtil.getObjectByType(spec.commonContext,
         Workflow.class);
      if (workflow == null) {
         // Thrown rather than returned; both callers catch it and report it as the result's error.
         throw new IllegalArgumentException("Unable to find workflow in context.");
      }

      // Repeated here because the file-info validation reaches this method without converting the
      // template first.
      if (spec.template instanceof String) {
         spec.template = URI.create((String) spec.template);
      }

      _logger.info("Initiate deployment of template on resource pool. template = "
         + ((URI) spec.template).toString());

      // The target, host and folder are cast to managed object references, so they must already
      // hold that type; the workflow is passed on as a one-element list.
      deploymentContext = _ovfDeployService.newRpContext((URI) spec.template,
         spec.sourceType, spec.pushContentType, spec.pushOvfOption,
         (ManagedObjectReference) spec.provisioningTarget,
         (ManagedObjectReference) spec.host, (ManagedObjectReference) spec.folder,
         spec.sslThumbprint, Arrays.asList(workflow));

      return deploymentContext;
   }

   /**
    * Copies the user's storage choices into the DatastoreMappingParams held in the context and
    * returns that changed context; unlike the other methods, it has no try block and sets no
    * entity.
    */
   public ValidationResult validate(final ManagedObjectReference resource, StorageValidationSpec spec) {
      ValidationResult result = new ValidationResult();
      DatastoreMappingParams mapping = CollectionUtil.getObjectByType(spec.commonContext,
         DatastoreMappingParams.class);
      // A return of -1 means the request has no system disk group, and the mapping-level settings
      // are then left untouched.
      int systemGroupIndex = ProvisioningStorageUtil.findSystemDiskGroupIndex(spec.diskGroups);
      if (systemGroupIndex != -1) {
         // The system group is removed from spec.diskGroups, so the loop below cannot match it
         // again; its settings go onto the mapping as a whole instead.
         DatastoreDiskGroup systemGroup = spec.diskGroups.remove(systemGroupIndex);
         String targetStorageId = null;
         String uid = systemGroup.getTargetDatastore();
         // An empty or null datastore id leaves targetStorageId null, which clears the mapping's
         // target datastore rather than keeping the old one.
         if (StringUtils.isNotEmpty(uid)) {
            ManagedObjectReference moRef = ManagedObjectUtil.stringToMoref(uid);
            // The string id is parsed into a reference and turned into a global CIS id using that
            // reference's own server GUID.
            targetStorageId = CisIdConverter.toGlobalCisId(moRef, moRef.getServerGuid());
         }
         mapping.setTargetDatastore(targetStorageId);
         mapping.setTargetProvisioningType(systemGroup.getTargetProvisioningType());
         mapping.setTargetProfile(systemGroup.getTargetProfile());
      }
      for (DatastoreDiskGroup diskGroup : CollectionUtil.toSafeList(mapping.getDiskGroups())) {
         // Matching the frontend request with the DatastoreMappingParams object we have.
         DatastoreDiskGroup userChoice = ProvisioningStorageUtil.findDiskGroupById(spec.diskGroups, diskGroup.getId());
         // A disk group the user sent no choice for gets its datastore, profile and provisioning
         // type all set to null; for example, if the mapping holds groups A and B and the request
         // names only A, all three values of B are cleared.
         String targetDatastore = userChoice != null ? userChoice.getTargetDatastore() : null;
         // Convert the datastore reference to a global CIS id.
         if (StringUtils.isNotEmpty(targetDatastore)) {
            ManagedObjectReference moRef = ManagedObjectUtil.stringToMoref(targetDatastore);
            targetDatastore = CisIdConverter.toGlobalCisId(moRef, moRef.getServerGuid());
         }

         diskGroup.setTargetDatastore(targetDatastore);
         diskGroup.setTargetProfile(userChoice != null ? userChoice.getTargetProfile() : null);
         diskGroup.setTargetProvisioningType(userChoice != null ? userChoice.getTargetProvisioningType() : null);
      }
      StorageValidationResultData storageValidationResultData = new StorageValidationResultData();
      // The same context object from the spec, now changed, is what goes back to the caller.
      storageValidationResultData.commonContext = spec.commonContext;
      result.result = storageValidationResultData;
      return result;
   }

   /**
    * Masks the values of password properties in the spec parameters so they
    * are not written to the log.
    */
   private void clearPassword(DeployOnResourcePoolSpec spec) {
      // A spec without parameters has nothing to mask.
      if (spec.parameters == null) {
         return;
      }
      for (Object parameter : spec.parameters) {
         // Matches the exact PropertyParams class, so objects of a subclass are not masked.
         if (parameter.getClass().equals(PropertyParams.class)) {
            List<Property> properties = ((PropertyParams)parameter).getProperties();
            if (properties != null) {
               for (Property property : properties) {
                  // Any property whose type string contains "password" has its value overwritten
                  // in place with asterisks, so the spec keeps the masked value afterwards.
                  if (property.getType().contains("password")) {
                     property.setValue("***");
                  }
               }
            }
         }
      }
   }
}
