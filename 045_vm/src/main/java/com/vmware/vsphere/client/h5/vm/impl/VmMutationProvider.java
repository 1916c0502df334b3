/*
 * Serves VM mutation and validation requests. It answers pending VM questions, unlocks, re-keys,
 * terminates and registers VMs, applies EVC masks, cancels storage recommendations, and validates
 * new names, moves and register targets. Most mutations fetch the managed object, call one vSphere
 * method, and put the returned task on an OperationResult; where they catch exceptions, the fault
 * goes in the result's error field instead of being thrown. Validation reads inventory properties
 * through the single `_queryService` created in the constructor. The register pre-checks run a
 * fixed sequence of tests and stop at the first failure, which they report as a localization key.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.encryption.CryptoKeyResult;
import com.vmware.vim.binding.vim.encryption.CryptoManagerKmip;
import com.vmware.vim.binding.vim.encryption.CryptoSpecShallowRecrypt;
import com.vmware.vim.binding.vim.encryption.KeyProviderId;
import com.vmware.vim.binding.vim.encryption.KmipClusterInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.core.model.mutation.EntitySpecPair;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.commonservice.util.NameValidationUtil;
import com.vmware.vsphere.client.h5.vm.MoveEntityInfo;
import com.vmware.vsphere.client.h5.vm.MultipleVmQuestionAnswerSpec;
import com.vmware.vsphere.client.h5.vm.NameValidationResult;
import com.vmware.vsphere.client.h5.vm.ValidateNameSpec;
import com.vmware.vsphere.client.h5.vm.data.CompatibilityCheckResult;
import com.vmware.vsphere.client.h5.vm.data.RegisterVmCompatibilityCheckSpec;
import com.vmware.vsphere.client.h5.vm.data.RegisterVmSpec;
import com.vmware.vsphere.client.h5.vm.data.ValidateMoveVmSpec;
import com.vmware.vsphere.client.h5.vm.data.VmCryptoUnlockSpec;
import com.vmware.vsphere.client.h5.vm.data.VmEvcSpec;
import com.vmware.vsphere.client.h5.vm.data.VmKillSpec;
import com.vmware.vsphere.client.h5.vm.data.VmReEncryptSpec;
import com.vmware.vsphere.client.h5.vm.model.VmMoveEntityData;
import com.vmware.vsphere.client.h5.vm.model.migration.VmMigrationCancelRecommendationsSpec;
import com.vmware.vsphere.client.h5.vm.util.VmCryptoUtil;
import com.vmware.vsphere.client.h5.vm.util.VmStringUtil;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.vm.api.VmQuestionAnswerSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Public overloads are told apart only by their spec parameter type. Each builds and returns a
 * fresh result object, and no per-request state is kept in fields, so calls do not depend on one
 * another.
 */
public class VmMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(VmMutationProvider.class);

   /**
    * Path of the pending question's id. In the multi-answer query it is the second selected
    * column, which is why it is read by position 1.
    */
   private static final String VM_QUESTION_ID_PROP_NAME = "runtime/question/id";
   /**
    * Property compared with the spec's firstMessageId, so that only VMs whose pending question
    * matches the source VM's are answered together.
    */
   private static final String VM_QUESTION_FIRST_MESSAGE_ID_PROP_NAME = "vmQuestionId";
   private static final String NAME_PROPERTY = "name";
   private static final String PARENT_PROPERTY = "parent";
   private static final String PARENT_FOLDER_PROPERTY = "parentFolder";
   /**
    * Privilege ids are matched exactly against `grantedPrivileges` arrays. They also form
    * display-text keys when prefixed with PRIVILEGE.
    */
   private static final String PRIVILEGE_ASSIGN_VM_TO_POOL = "Resource.AssignVMToPool";
   private static final String PRIVILEGE_ASSIGN_VM_TO_VAPP = "VApp.AssignVM";
   private static final String PRIVILEGE_ASSIGN_VM_INVENTORY_MOVE = "VirtualMachine.Inventory.Move";
   private static final String PRIVILEGE_SYSTEM_READ = "System.Read";
   /**
    * Read in the cluster pre-check. When false, registration needs a specific host instead of the
    * cluster.
    */
   private static final String CLUSTER_DRS_ENABLED_PROP_NAME = "configurationEx/drsConfig/enabled";
   private static final String RP_PROP_NAME = "resourcePool";
   private static final String GRANTED_PRIVS_PROP_NAME = "grantedPrivileges";
   /**
    * Together with RP_IS_ROOT_RP_PROP_NAME, this selects the root resource pool of a single host.
    */
   private static final String RP_ALL_HOSTS_PROP_NAME = "allHosts";
   private static final String RP_IS_ROOT_RP_PROP_NAME = "isRootRP";
   /**
    * Host count of a cluster; zero triggers the empty-cluster error before any host-state query is
    * run.
    */
   private static final String HOST_COUNT_PROP_NAME = "host/length";
   private static final String HOST_PROP_NAME = "host";
   private static final String CLUSTER_PROP_NAME = "cluster";
   private static final String HOST_CONNECTION_STATE_PROP_NAME =
      "runtime/connectionState";
   private static final String HOST_MAINTENANCE_MODE_PROP_NAME =
      "runtime/inMaintenanceMode";
   /**
    * Names of methods currently disabled on a host. Host connectivity checks use it to detect a
    * maintenance-mode transition.
    */
   private static final String HOST_DISABLED_METHOD_PROP_NAME = "disabledMethod";
   private static final String DATASTORE_PROP_NAME = "datastore";
   private static final String IS_RP_IN_VAPP_PROP_NAME = "isInVApp";
   private static final String VM_FOLDER_PROP_NAME = "vmFolder";
   /**
    * One shared key for every missing-privilege outcome. Callers pair it with two arguments: the
    * privilege display text and the target type text.
    */
   private static final String SELECT_RES_POOL_NO_PERMISSION_LOCALIZATION_KEY =
      "SelectResourcePoolProvisioningPage.NoPermission";
   /**
    * When a host's disabled methods include both of these tasks, the host is treated as in
    * transition and not usable.
    */
   private static final String ENTER_MAINTENANCE_MODE_TASK = "EnterMaintenanceMode_Task";
   private static final String EXIT_MAINTENANCE_MODE_TASK = "ExitMaintenanceMode_Task";
   /**
    * Prefix for the localization key of a privilege's display name, e.g. "Privilege.System.Read".
    */
   private static final String PRIVILEGE = "Privilege.";

   private final LegacyAuthorizationService _authorizationService;
   public final MutationService _mutationService;
   public final QueryServiceFactory _queryServiceFactory;
   public final QueryBindingServiceFactory _queryBindingServiceFactory;
   private final ThreadPoolExecutor _threadPoolExecutor;
   private final PbmServiceFactory _pbmServiceFactory;
   /**
    * Obtained once at construction and shared by every method, including the worker threads
    * started by name validation.
    */
   private final QueryService _queryService;

   /**
    * Fetches the query service eagerly, so the factory must be non-null and able to create a
    * service at construction time.
    */
   public VmMutationProvider(MutationService mutationService,
      QueryServiceFactory queryServiceFactory,
      LegacyAuthorizationService authorizationService,
      QueryBindingServiceFactory queryBindingServiceFactory,
      ThreadPoolExecutor threadPoolExecutor,
      PbmServiceFactory pbmServiceFactory) {
      _mutationService = mutationService;
      _queryServiceFactory = queryServiceFactory;
      _authorizationService = authorizationService;
      _queryBindingServiceFactory = queryBindingServiceFactory;
      _threadPoolExecutor = threadPoolExecutor;
      _pbmServiceFactory = pbmServiceFactory;
      _queryService = _queryServiceFactory.getQueryService();
   }

   /**
    * Answers the source VM's question using the spec's question id. It also answers any other
    * listed VM whose pending question has the same first message id, each with its own question id
    * but the same answer choice. When `otherVmRefs` is null or empty, only the source VM is
    * answered. All answers go in one `applyMulti` call. The result names the source VM as entity
    * and lists every answered VM as affected, source first.
    */
   public OperationResult apply(ManagedObjectReference vmRef,
      MultipleVmQuestionAnswerSpec multipleVmsAnswerSpec) {
      final String logMessagePrefix =
         "apply(ManagedObjectReference, MultipleVmQuestionAnswerSpec): ";

      VmQuestionAnswerSpec sourceVmAnswerSpec = new VmQuestionAnswerSpec();
      sourceVmAnswerSpec.questionId = multipleVmsAnswerSpec.questionId;
      sourceVmAnswerSpec.answerChoice = multipleVmsAnswerSpec.answerChoice;

      // Seeded with the source VM so it is the first affected entity whatever the query returns.
      List<ManagedObjectReference> vmsToAnswer = new ArrayList<>();
      vmsToAnswer.add(vmRef);
      EntitySpecPair[] specPairs;
      _logger.info("apply(ManagedObjectReference, MultipleVmQuestionAnswerSpec): "
            + "Source VM MoRef=" +  vmRef);
      if (ArrayUtils.isEmpty(multipleVmsAnswerSpec.otherVmRefs)) {
         _logger.info("apply(ManagedObjectReference, MultipleVmQuestionAnswerSpec): "
               + "There are no other VMs");
         EntitySpecPair specPair = getSpecPair(vmRef, sourceVmAnswerSpec);
         specPairs = new EntitySpecPair[] {specPair};

      } else {
         _logger.info("apply(ManagedObjectReference, MultipleVmQuestionAnswerSpec): "
               + "Other VM MoRefs are: " + Arrays.toString(multipleVmsAnswerSpec.otherVmRefs));
         // Only the other VMs whose question has the same first message id are answered
         ResultSet vmQuestionIds = _queryService
               .select("@modelKey",
                  VM_QUESTION_ID_PROP_NAME)
               .from(VirtualMachine.class.getSimpleName())
               .where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.IN,
                  Arrays.asList(multipleVmsAnswerSpec.otherVmRefs)),
                  new PropertyPredicate(VM_QUESTION_FIRST_MESSAGE_ID_PROP_NAME,
                     PropertyPredicate.ComparisonOperator.EQUAL,
                     multipleVmsAnswerSpec.firstMessageId))
               .fetch();
         // Only VMs that pass both predicates are counted, so listed VMs with a different or no
         // pending question are left out. Example: three other refs with two matches gives a count
         // of 2.
         Integer otherVmsCount = vmQuestionIds.getItems().size();
         _logger.info(String.format("apply(ManagedObjectReference, MultipleVmQuestionAnswerSpec): "
               + "otherVmsCount=%d", otherVmsCount));

         // One extra slot holds the source VM at index 0. Continuing the example, the array has 3
         // entries and the loop fills indexes 1 and 2.
         specPairs = new EntitySpecPair[otherVmsCount + 1];
         specPairs[0] = getSpecPair(vmRef, sourceVmAnswerSpec);

         Integer index = 1;
         for (ResourceItem vmQuestionIdItem : vmQuestionIds.getItems()) {
            ManagedObjectReference otherVmRef =
               (ManagedObjectReference) vmQuestionIdItem.getKey();
            vmsToAnswer.add(otherVmRef);
            // Read by position, so this depends on the select listing `@modelKey` first and the
            // question id second.
            String otherVmQuestionId = vmQuestionIdItem.getPropertyValues().get(1).toString();
            VmQuestionAnswerSpec otherVmAnswerSpec = new VmQuestionAnswerSpec();
            otherVmAnswerSpec.questionId = otherVmQuestionId;
            // Only the answer choice is shared. The question id must be each VM's own, because it
            // identifies the question pending on that VM.
            otherVmAnswerSpec.answerChoice = sourceVmAnswerSpec.answerChoice;
            specPairs[index++] = getSpecPair(otherVmRef, otherVmAnswerSpec);
         }
      }

      // The return value of `applyMulti` is not inspected. Per-VM outcomes do not appear on the
      // returned result.
      _mutationService.applyMulti(specPairs);
      _logger.info(String.format("apply(ManagedObjectReference, MultipleVmQuestionAnswerSpec): "
            + "Mutation operation applied to %d specPairs", specPairs.length));

      OperationResult result = new OperationResult();
      result.entity = vmRef;
      result.effect = new OperationEffect();
      // Holds every VM that was sent an answer, in the same order as the spec pairs.
      result.effect.affectedEntites = vmsToAnswer.toArray(new ManagedObjectReference[0]);
      return result;
   }

   /**
    * Starts a crypto unlock on the VM and returns its task. On failure the error is logged and
    * returned as a method fault, with no task set.
    */
   public OperationResult apply(ManagedObjectReference vmRef, VmCryptoUnlockSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = vmRef;
      try {
         VirtualMachine vm = ManagedObjectUtil.getManagedObject(vmRef);
         result.task = vm.cryptoUnlock();
      } catch (Exception e) {
         _logger.error("Could not unlock encrypted VM "
            + ManagedObjectUtil.morefToString(vmRef), e);
         // The exception is converted to a vSphere method fault so the caller gets a structured
         // error instead of an exception.
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Re-keys each VM in turn, returning one result per input ref in the same order.
    * `doReEncryptVm` catches its own failures, so one bad VM does not stop the rest. A null array
    * or spec is rejected by `Validate.notNull` with a NullPointerException before any work is
    * done.
    */
   public OperationResult[] applyOnMultiEntity(ManagedObjectReference[] vmRefs,
                                               VmReEncryptSpec opSpec) throws Exception {
      Validate.notNull(vmRefs);
      Validate.notNull(opSpec);

      _logger.debug("Apply VM rekey operation on " + vmRefs.length + " VMs");

      List<OperationResult> results = new ArrayList<>(vmRefs.length);
      for (ManagedObjectReference vmRef : vmRefs) {
         results.add(doReEncryptVm(vmRef));
      }
      return results.toArray(new OperationResult[results.size()]);
   }

   /**
    * Terminates the VM directly. No task is put on the result, so success is a result with only
    * the entity set, and failure adds the method fault.
    */
   public OperationResult apply(ManagedObjectReference vmRef, VmKillSpec vmKillSpec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = vmRef;
      try {
         _logger.debug("Apply kill VM operation on a VM");
         VirtualMachine vm = ManagedObjectUtil.getManagedObject(vmRef);
         vm.terminate();
      } catch (Exception ex) {
         operationResult.error = MixedUtil.getMethodFault(ex);
         _logger.error("Unable to kill the VM " + ex);
      }
      return operationResult;
   }

   /**
    * Shallow re-encrypts one VM with a new key from its default key provider. The VM config and
    * every encrypted disk with a supported backing get the new key in a single reconfigure task. A
    * VM without a key id is skipped and its result has neither a task nor an error. Any failure,
    * including a missing provider or a failed key generation, becomes the result's error.
    */
   private OperationResult doReEncryptVm(ManagedObjectReference vmRef) {
      OperationResult result = new OperationResult();
      result.entity = vmRef;
      try {
         VirtualMachine vm = ManagedObjectUtil.getManagedObject(vmRef);
         ConfigInfo vmConfigInfo = vm.getConfig();
         // The VM-level key id is the only sign of encryption checked here. A null value ends the
         // work before the crypto manager is contacted.
         if (vmConfigInfo.getKeyId() == null) {
            // VM is not encrypted
            return result;
         }

         CryptoManagerKmip cryptoManager = VmCryptoUtil.getCryptoManager(vmRef);
         // The default key provider is looked up for this VM. Without one, the exception below is
         // caught at the end of the method and returned as an error.
         KeyProviderId newKeyProvider = cryptoManager.getDefaultKmsCluster(vmRef, true);
         if (newKeyProvider == null) {
            // there is no default kms cluster. VM cannot be protected
            throw new Exception("No default key provider for VM: " + vmRef);
         }

         CryptoKeyId newKey;
         boolean isVc68orLater =
            VcServiceUtil.is68VcOrLaterByServerGuid(vmRef.getServerGuid(), true);
         // A freshly generated key is used when the server is older than 6.8 or the provider's
         // management type is vCenter. Only a 6.8-or-later server with a provider managed
         // elsewhere takes the empty-key-id branch.
         if (!isVc68orLater || KmipClusterInfo.KmsManagementType.vCenter.toString().equals(
               VmCryptoUtil.getKeyProviderManagementType(newKeyProvider, cryptoManager))) {
            // generate a new key with the default key provider
            CryptoKeyResult keyResult = cryptoManager.generateKey(newKeyProvider, null);
            // A failed generation throws, so the reconfigure is never issued and the result
            // carries the fault.
            if (!keyResult.success) {
               throw new Exception("Could generate new key for provider: " + newKeyProvider);
            }

            newKey = keyResult.keyId;
         } else {
            // VC 6.8 or later with a key provider not managed by vCenter:
            // use an empty key id with the default key provider
            newKey = new CryptoKeyId("", newKeyProvider);
         }

         ConfigSpec vmConfigSpec = new ConfigSpec();
         // The VM-level spec always carries the shallow recrypt, even when no disk qualifies, so
         // the VM's own key is still replaced.
         vmConfigSpec.crypto =
            new CryptoSpecShallowRecrypt(newKey);

         List<VirtualDeviceSpec> diskChanges = new ArrayList<>();
         // Only virtual disks are considered. Other devices leave `diskCryptoKey` unassigned and
         // fall through to the empty-list check.
         for (VirtualDevice device : vmConfigInfo.getHardware().getDevice()) {
            CryptoKeyId diskCryptoKey;
            if (device instanceof VirtualDisk) {
               VirtualDisk diskDevice = (VirtualDisk) device;
               // The three supported backing types each expose a `keyId`. The disk's current key
               // is read from whichever one matches.
               if (diskDevice.getBacking() instanceof VirtualDisk.FlatVer2BackingInfo) {
                  diskCryptoKey =
                     ((VirtualDisk.FlatVer2BackingInfo) diskDevice.getBacking()).keyId;
               } else if (diskDevice.getBacking() instanceof VirtualDisk.SeSparseBackingInfo) {
                  diskCryptoKey =
                     ((VirtualDisk.SeSparseBackingInfo) diskDevice.getBacking()).keyId;
               } else if (diskDevice.getBacking() instanceof VirtualDisk.SparseVer2BackingInfo) {
                  diskCryptoKey =
                     ((VirtualDisk.SparseVer2BackingInfo) diskDevice.getBacking()).keyId;
               } else {
                  // oops. we've got a disk that is not encryptable. We need to avoid this one.
                  _logger.warn(String.format(
                     "Virtual disk %d can not be encrypted", diskDevice.key));
                  // Disks with any other backing are skipped with a warning and keep their current
                  // state.
                  continue;
               }
               // A disk backing without a key id is unencrypted and gets no edit entry.
               if (diskCryptoKey == null) {
                  // disk is not encrypted
                  continue;
               }

               VirtualDeviceSpec diskChange = new VirtualDeviceSpec();
               diskChange.device = diskDevice;
               // An edit of the existing device that changes only the backing crypto, using the
               // same new key as the VM-level spec.
               diskChange.operation = VirtualDeviceSpec.Operation.edit;
               diskChange.backing = new VirtualDeviceSpec.BackingSpec();
               diskChange.backing.crypto =
                  new com.vmware.vim.binding.vim.encryption.CryptoSpecShallowRecrypt(newKey);

               diskChanges.add(diskChange);
            }

            // note that if there are no disk changes this is a NOP
            if (!diskChanges.isEmpty()) {
               // This runs on every device pass, so the array is rebuilt each time. The last pass
               // leaves all collected disk edits on the spec.
               vmConfigSpec.setDeviceChange(diskChanges.toArray(new VirtualDeviceSpec[diskChanges.size()]));
            }
         }

         // A single reconfigure covers the VM and all collected disks; its task is what the caller
         // tracks.
         result.task = vm.reconfigure(vmConfigSpec);
      } catch (Exception e) {
         _logger.error("Could not re-encrypt VM "
            + ManagedObjectUtil.morefToString(vmRef), e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Cancels storage placement recommendations on the vCenter that owns `rootFolder`. `spec.keys`
    * must be non-null and non-empty, or `Validate.notEmpty` throws. An InvalidArgument from the
    * server is only logged; any other exception propagates. On success the result names
    * `rootFolder` and carries no task.
    */
   public OperationResult apply(ManagedObjectReference rootFolder,
         VmMigrationCancelRecommendationsSpec spec) throws Exception {
      Validate.notEmpty(spec.keys, "recommendations keys cannot be empty");

      // The server guid of the passed ref selects which vCenter session, and so which storage
      // resource manager, receives the call.
      VcService vcService = VimSessionUtil.getService(rootFolder.getServerGuid());
      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      StorageResourceManager storageManager =
            ManagedObjectUtil.getManagedObject(content.storageResourceManager);
      try {
         storageManager.cancelRecommendation(spec.keys);
      } catch (InvalidArgument e) {
         // Keys of non-existent or already executed recommendations are only logged
         _logger.debug("Failed to cancel recommendations. The specified keys refers to a "
               + "non-existent or an already executed recommendation. Fault:  " + e.getMessage());
      }

      OperationResult result = new OperationResult();
      result.entity = rootFolder;
      return result;
   }

   /**
    * Rejects the name if its syntax check fails, then checks the target VM folder for a VM or vApp
    * with the same name. When only a datacenter is given, the target folder is that datacenter's
    * VM folder. The resolved folder is returned in the result whether or not the name is valid. A
    * null error field means the name is acceptable.
    */
   public ValidationResult validate(final ValidateNameSpec nameSpec) {

      ValidationResult result = new ValidationResult();
      final NameValidationResult validationResult = new NameValidationResult();
      result.result = validationResult;

      // The syntax check comes first; a name that fails it is rejected without any inventory
      // query.
      if (!NameValidationUtil.validate(nameSpec.name)) {
         validationResult.error = VmStringUtil.getString("NameValidator.nameTooLongSpecialChars");

         return result;
      }

      ManagedObjectReference vmFolderRef = nameSpec.folderRef;
      // A non-null `folderRef` takes precedence over the datacenter. If both are null, the folder
      // stays null and the duplicate queries compare against null.
      if (nameSpec.datacenterRef != null && nameSpec.folderRef == null) {
         ResultSet vmFolderQuery = _queryService
               .select("@modelKey", VM_FOLDER_PROP_NAME)
               .from(Datacenter.class.getSimpleName())
               .where(new PropertyPredicate("@modelKey",
                     PropertyPredicate.ComparisonOperator.EQUAL,
                     nameSpec.datacenterRef))
               .fetch();
         // This assumes the datacenter ref matches a row. This lookup sits outside the try below,
         // so an empty result throws to the caller.
         vmFolderRef = (ManagedObjectReference)
               vmFolderQuery.getItems().get(0).get(VM_FOLDER_PROP_NAME);
      }
      // Set before the callables run, because they read the folder through this field.
      validationResult.vmFolderRef = vmFolderRef;

      int matchingNamesCount = 0;

      try {
         List<Callable<Integer>> dsRequests = new ArrayList<>();
         // Captured on the calling thread and installed on each worker thread, so both queries run
         // under the caller's session.
         final HttpServletRequest httpRequest = SessionUtil.getHttpRequest(); // main thread session
         dsRequests.add(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
               SessionUtil.setHttpRequest(httpRequest);

               // VMs are matched on their `parent` property, vApps on `parentFolder`. The two
               // queries differ only in entity type and that property.
               ResultSet vmsInFolder = _queryService
                     .select("@modelKey")
                     .from(VirtualMachine.class.getSimpleName())
                     .where(new PropertyPredicate(PARENT_PROPERTY,
                                 PropertyPredicate.ComparisonOperator.EQUAL,
                                 validationResult.vmFolderRef),
                            new PropertyPredicate(NAME_PROPERTY,
                                 PropertyPredicate.ComparisonOperator.EQUAL,
                                 nameSpec.name))
                     .fetch();

               return vmsInFolder.getItems().size();
            }
         });

         dsRequests.add(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
               SessionUtil.setHttpRequest(httpRequest);

               ResultSet vAppsInFolder = _queryService
                     .select("@modelKey")
                     .from(VirtualApp.class.getSimpleName())
                     .where(new PropertyPredicate(PARENT_FOLDER_PROPERTY,
                                 PropertyPredicate.ComparisonOperator.EQUAL,
                                 validationResult.vmFolderRef),
                             new PropertyPredicate(NAME_PROPERTY,
                                 PropertyPredicate.ComparisonOperator.EQUAL,
                                 nameSpec.name))
                     .fetch();

               return vAppsInFolder.getItems().size();
            }
         });
         // `invokeAll` blocks until both queries finish, so the counts below are complete unless a
         // query failed.
         List<Future<Integer>> responses = _threadPoolExecutor.invokeAll(dsRequests);

         for (Future<Integer> response : responses) {
            // Example: one matching VM and no matching vApp gives a sum of 1, which is reported as
            // a duplicate. If a `get` throws, the counts added so far are kept.
            matchingNamesCount += response.get();
         }
      } catch (ExecutionException | InterruptedException ex) {
         _logger.debug(String.format("Failed to check if a VM or vApp with the same name already exists in the selected folder. Fault: %s %s ",
                             ex.getMessage(), ex));
         // on failure the name is not reported as a duplicate
      }

      // Any positive total, from either entity type, marks the name as a duplicate.
      if (matchingNamesCount > 0) {
         // not valid
         validationResult.error =
            VmStringUtil.getString("SelectNameFolderProvisioningPage.DuplicateName");
      }

      return result;
   }

   /**
    * Checks, in order, the user's privilege on the move target, vApp membership when the target is
    * a VM folder, and whether each selected entity can move to the target. The first failing check
    * sets `result.result` to a localized message and ends validation. A null result means the move
    * is valid.
    */
   public ValidationResult validate(ManagedObjectReference moRef, ValidateMoveVmSpec moveSpec)
         throws Exception {
      final QueryBindingService queryBindingService =
         _queryBindingServiceFactory.getQueryBindingService();

      ValidationResult result = new ValidationResult();

      // Validating the target
      boolean isTargetValid = true;
      String targetErrorMessage = VmStringUtil.getString("MoveValidation.targetPrivilegeError");
      // If no privilege entry is returned for the target, `isTargetValid` stays true and the
      // privilege check is skipped.
      PropertyValue[] targetPrivileges =
         _authorizationService.getPrivileges(new ManagedObjectReference[] { moRef });
      if (targetPrivileges != null
         && targetPrivileges.length > 0
         && targetPrivileges[0] != null) {
         String[] privileges = (String[]) targetPrivileges[0].value;
         // A plain inventory move is the default. Resource pool and vApp targets need their assign
         // privilege instead; the vApp check is second, so it wins if both type tests match.
         String reqPrivilege = PRIVILEGE_ASSIGN_VM_INVENTORY_MOVE;
         if (ManagedObjectUtil.isOfType(moRef, ResourcePool.class)) {
            reqPrivilege = PRIVILEGE_ASSIGN_VM_TO_POOL;
            targetErrorMessage =
               VmStringUtil.getString("MoveValidation.targetResourcePoolPrivilegeError");
         }
         if (ManagedObjectUtil.isOfType(moRef, VirtualApp.class)) {
            reqPrivilege = PRIVILEGE_ASSIGN_VM_TO_VAPP;
            targetErrorMessage =
               VmStringUtil.getString("MoveValidation.targetVAppPrivilegeError");
         }
         isTargetValid =
            AuthorizationUtil.isPrivilegeGranted(new String[] { reqPrivilege }, privileges);
      }
      if (!isTargetValid) {
         result.result = targetErrorMessage;
         return result;
      }

      // Validating the selected entities
      List<ManagedObjectReference> list =
            new ArrayList<ManagedObjectReference>(Arrays.asList(moveSpec.entities));
      // Loads the per-entity move data for every selected ref in one bound query.
      Collection<VmMoveEntityData> moveEntitiesData =
            queryBindingService.prepare(VmMoveEntityData.class).fetch(list);

      // If target is a folder, validate the selected entities for having parent vApp
      if (ManagedObjectUtil.isVmFolder(moRef)) {
         // Selected VMs with parent vApp
         int parentVAppCount = 0;
         for (VmMoveEntityData entity : moveEntitiesData) {
            if (entity.parentVApp != null) {
               parentVAppCount++;
            }
         }
         // Example: with three selected VMs, three in a vApp gives the "all" message and one gives
         // the "some" message. An empty data collection also equals zero and takes the "all"
         // branch.
         if (parentVAppCount == moveEntitiesData.size()) {
            // All selected VMs have parent vApp
            result.result =
                  VmStringUtil.getString("MoveValidation.allVmsAreInVappAndTargetIsFolderError");
         } else if (parentVAppCount > 0) {
            // Some of the selected VMs have parent vApp
            result.result =
                  VmStringUtil.getString("MoveValidation.someVmsAreInVappAndTargetIsFolderError");
         }
         // Only a vApp conflict ends validation here; otherwise the per-entity check below still
         // runs.
         if (result.result != null) {
            return result;
         }
      }

      // Report when all or some of the selected VMs cannot be moved to the target
      List<MoveEntityInfo> moveEntities =
            MoveEntityInfo.buildMoveEntityInfo(moveEntitiesData, moRef);
      // Compares the number of movable entries with the number selected. Example: four selected
      // and two entries gives the partial message; none gives the full failure; equal counts leave
      // the result null.
      if (moveEntities.isEmpty()) {
         result.result = VmStringUtil.getString("MoveValidation.targetValidationError");
      } else if (moveEntities.size() != moveSpec.entities.length) {
         result.result = VmStringUtil.getString("MoveValidation.targetValidationErrorSome");
      }

      return result;
   }

   /**
    * Routes to the pre-check for the target's type: cluster, host, resource pool or vApp. Types
    * are tested in this order and the first match wins. Any other type gets a result that asks for
    * a resource pool selection. `spec.targetRef` and `spec.datastoreRef` must be non-null. Routing
    * uses the `targetRef` parameter, not `spec.targetRef`.
    */
   public ValidationResult validate(ManagedObjectReference targetRef,
      RegisterVmCompatibilityCheckSpec spec) {
      Validate.notNull(spec.targetRef, "The validated object is null");
      Validate.notNull(spec.datastoreRef, "The validated object is null");

      if (ManagedObjectUtil.isOfType(targetRef, ClusterComputeResource.class)) {
         return runRegisterVmOnClusterPreCheck(targetRef, spec);
      } else if (ManagedObjectUtil.isOfType(targetRef, HostSystem.class)) {
         return runRegisterVmOnHostPreCheck(targetRef, spec);
      } else if (ManagedObjectUtil.isOfType(targetRef, ResourcePool.class)) {
         return runRegisterVmOnRpOrVappPreCheck(true, targetRef, spec);
      } else if (ManagedObjectUtil.isOfType(targetRef, VirtualApp.class)) {
         return runRegisterVmOnRpOrVappPreCheck(false, targetRef, spec);
      }

      ValidationResult valRes = new ValidationResult();
      CompatibilityCheckResult checkRes = new CompatibilityCheckResult();
      checkRes.localizationKey = "SelectResourcePoolProvisioningPage.SelectRPOnly";
      valRes.result = checkRes;

      return valRes;
   }

   /**
    * Registers a VM or template from `vmPath`. The target decides the call used: a vApp, or a
    * non-template target resource pool inside a vApp, registers through that pool. Other targets
    * register through `spec.folderRef`, with a resource pool and/or host taken from the target.
    * Any failure becomes the result's error; no entity is set on the result.
    */
   public OperationResult add(RegisterVmSpec spec) {
      OperationResult opResult = new OperationResult();

      try {
         boolean isVappRelated = false;
         if (ManagedObjectUtil.isOfType(spec.targetRef, VirtualApp.class)) {
            isVappRelated = true;
         } else if (!spec.isVmTemplate
            && ManagedObjectUtil.isOfType(spec.targetRef, ResourcePool.class)) {
            // Only non-template targets that are resource pools are looked up, to learn whether
            // the pool lies inside a vApp. This assumes the pool ref returns a row.
            ResultSet result = _queryService.select(IS_RP_IN_VAPP_PROP_NAME)
               .from(ResourcePool.class.getSimpleName())
               .where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL, spec.targetRef))
               .fetch();
            isVappRelated =
               (boolean) result.getItems().get(0).get(IS_RP_IN_VAPP_PROP_NAME);
         }
         // The display name is escaped before it is passed to vSphere, so special characters in
         // the user's name survive registration.
         String vmName = MixedUtil.escapeVimEntityNameSpecialChars(spec.vmName);

         // The task for registering a VM from inside a vApp is not on Folder
         // but on the ResourcePool directly
         if (isVappRelated) {
            ResourcePool pool = ManagedObjectUtil.getManagedObject(spec.targetRef);
            // The host argument is null, so the pool alone decides placement.
            opResult.task = pool.registerVm(spec.vmPath, vmName, null);
            return opResult;
         }

         Folder folder = ManagedObjectUtil.getManagedObject(spec.folderRef);

         ManagedObjectReference poolRef = null;
         ManagedObjectReference hostRef = null;
         // Reached by templates targeting any resource pool, and by VMs targeting a pool outside a
         // vApp. The pool is passed with no host.
         if (ManagedObjectUtil.isOfType(spec.targetRef, ResourcePool.class)) {
            poolRef = spec.targetRef;
            opResult.task =
               folder.registerVm(spec.vmPath, vmName, spec.isVmTemplate, poolRef, hostRef);
            return opResult;
         }

         if (ManagedObjectUtil.isOfType(spec.targetRef, HostSystem.class)) {
            hostRef = spec.targetRef;
         }

         // Cluster targets, and non-template host targets, use the target's own `resourcePool`
         // property. A template on a host keeps a null pool and passes only the host. A cluster
         // passes its pool and a null host.
         if (ManagedObjectUtil.isOfType(spec.targetRef, ClusterComputeResource.class)
            || spec.isVmTemplate == false) {
            ResultSet result = _queryService.select(RP_PROP_NAME)
               .from(spec.targetRef.getType())
               .where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL, spec.targetRef))
               .fetch();


            poolRef = (ManagedObjectReference)
               result.getItems().get(0).get(RP_PROP_NAME);
         }

         opResult.task = folder.registerVm(spec.vmPath, vmName,
            spec.isVmTemplate, poolRef, hostRef);
      } catch (Exception e) {
         // Exceptions from the lookups or the register call are converted to a method fault
         // instead of being thrown.
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Applies the spec's EVC feature masks to the VM and returns the task. Failures are returned as
    * a method fault even though the signature allows throwing.
    */
   public OperationResult apply(ManagedObjectReference vmRef, VmEvcSpec spec)
      throws Exception {
      OperationResult result = new OperationResult();
      result.entity = vmRef;

      try {
         VirtualMachine vm = ManagedObjectUtil.getManagedObject(vmRef);
         result.task = vm.applyEvcMode(spec.featureMasks, true);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Pairs a VM ref with its answer spec for `applyMulti`; the spec object is stored as given, not
    * copied.
    */
   private EntitySpecPair getSpecPair(ManagedObjectReference ref, VmQuestionAnswerSpec spec) {
      EntitySpecPair pairSpec = new EntitySpecPair();
      pairSpec.entity = ref;
      pairSpec.spec = spec;

      return pairSpec;
   }

   /**
    * Runs cluster checks in this order: template support on the server version, System.Read, a
    * non-empty cluster, at least one usable host, datastore access, DRS enabled, and the
    * assign-to-pool privilege on the root pool. The first failure sets a localization key and
    * returns. A result whose key is still null means the cluster passed.
    */
   private ValidationResult runRegisterVmOnClusterPreCheck(ManagedObjectReference clusterRef,
      RegisterVmCompatibilityCheckSpec spec) {
      ValidationResult valRes = new ValidationResult();
      CompatibilityCheckResult checkResult = new CompatibilityCheckResult();
      valRes.result = checkResult;

      // Templates on servers older than 6.6 must target a specific host. The version is read from
      // `spec.targetRef`'s server, not from `clusterRef`.
      if (spec.isTemplate && !VcServiceUtil.is66VcOrLaterByServerGuid(spec.targetRef.getServerGuid())) {
         checkResult.localizationKey = "regVmHostCluster.selectSpecificHost";
         return valRes;
      }

      ResultSet clusterPropsResult = _queryService.select(
         GRANTED_PRIVS_PROP_NAME, HOST_PROP_NAME,
         HOST_COUNT_PROP_NAME, CLUSTER_DRS_ENABLED_PROP_NAME, RP_PROP_NAME)
         .from(ClusterComputeResource.class.getSimpleName())
         .where(new PropertyPredicate("@modelKey",
            PropertyPredicate.ComparisonOperator.EQUAL, clusterRef))
         .fetch();
      // The first row is read without a size check, so the cluster ref must resolve to an existing
      // cluster.
      ResourceItem clusterPropsItem = clusterPropsResult.getItems().get(0);

      // Check for System.Read privilege
      String[] grantedPrivs = clusterPropsItem.get(GRANTED_PRIVS_PROP_NAME);
      CompatibilityCheckResult systemReadCheckResult =
         buildSystemReadCheckResult(grantedPrivs, clusterRef);
      if (systemReadCheckResult.localizationKey != null) {
         // The System.Read result replaces the empty check result, so its key and arguments reach
         // the caller.
         valRes.result = systemReadCheckResult;
         return valRes;
      }

      // Check for a cluster empty of hosts
      Integer clusterHostCont = clusterPropsItem.get(HOST_COUNT_PROP_NAME);
      // The count is unboxed here, so a missing value would throw instead of being treated as
      // zero.
      if (clusterHostCont == 0) {
         checkResult.localizationKey = "regVmHostCluster.emptyClusterError";
         return valRes;
      }

      // Check for a cluster with no connected hosts found
      ManagedObjectReference[] clusterHosts =
               clusterPropsItem.get(HOST_PROP_NAME);
      // This issues a second query for the member hosts' states; the cluster row holds only their
      // refs.
      boolean hasClusterConnectedHosts =
               isAtLeastOneHostConnected(clusterHosts);
      if (!hasClusterConnectedHosts) {
         checkResult.localizationKey = "regVmHostCluster.NoConnectedHostsFound";
         return valRes;
      }

      // Check if the cluster can be connected to datastores
      boolean isClusterReachableByDs = isObjectReachableByDs(clusterRef, spec.datastoreRef);
      if (!isClusterReachableByDs) {
         checkResult.localizationKey = "regVm.ClusterNotReachable";
         return valRes;
      }

      // Check if a specific host was not selected and DRS is disabled
      boolean clusterDrsEnabled =
         clusterPropsItem.get(CLUSTER_DRS_ENABLED_PROP_NAME);
      // Without DRS the cluster cannot pick a host for the VM, so the user is asked to choose one.
      if (!clusterDrsEnabled) {
         checkResult.localizationKey = "regVmHostCluster.noSpecificHostSelected";
         return valRes;
      }

      // Check for the assign privilege on the cluster's root resource pool
      ManagedObjectReference clusterRootRpRef =
         clusterPropsItem.get(RP_PROP_NAME);
      // Checked on the cluster's root resource pool, whose granted privileges come from a separate
      // query.
      boolean isPrivToClusterRpGranted =
         isPrivilegeGranted(clusterRootRpRef, PRIVILEGE_ASSIGN_VM_TO_POOL);
      if (!isPrivToClusterRpGranted) {
         String privText = VmStringUtil.getString(PRIVILEGE + PRIVILEGE_ASSIGN_VM_TO_POOL);
         checkResult.localizationKey =
            SELECT_RES_POOL_NO_PERMISSION_LOCALIZATION_KEY;
         checkResult.localizationArgs =
            new String[] {privText, getComputeResourceTypeText(clusterRef)};
         return valRes;
      }

      // All checks passed; the result still holds a check result whose localization key is null.
      return valRes;
   }

   /**
    * Runs host checks in this order: System.Read, connection state, datastore access, and the
    * assign-to-pool privilege on the host's root resource pool. Each failure returns at once with
    * its localization key.
    */
   private ValidationResult runRegisterVmOnHostPreCheck(ManagedObjectReference hostRef,
      RegisterVmCompatibilityCheckSpec spec) {
      ValidationResult valRes = new ValidationResult();
      CompatibilityCheckResult checkResult = new CompatibilityCheckResult();
      valRes.result = checkResult;

      // Query the host's privileges and connection state
      ResultSet result = _queryService
         .select(GRANTED_PRIVS_PROP_NAME, HOST_CONNECTION_STATE_PROP_NAME,
            HOST_MAINTENANCE_MODE_PROP_NAME, HOST_DISABLED_METHOD_PROP_NAME)
         .from(HostSystem.class.getSimpleName())
         .where(new PropertyPredicate("@modelKey",
            PropertyPredicate.ComparisonOperator.EQUAL, hostRef))
         .fetch();

      // A list is kept so the single host row can be passed to the list-based connectivity check.
      List<ResourceItem> items = result.getItems();

      // Check for System.Read privilege
      String[] grantedPrivs = items.get(0).get(GRANTED_PRIVS_PROP_NAME);
      CompatibilityCheckResult systemReadCheckResult =
         buildSystemReadCheckResult(grantedPrivs, hostRef);
      if (systemReadCheckResult.localizationKey != null) {
         valRes.result = systemReadCheckResult;
         return valRes;
      }

      // Check if the host is not connected
      boolean isHostConnected = isAtLeastOneHostConnected(items);
      // Covers a disconnected host, a host in maintenance mode, and a host in transition, all
      // under one key.
      if (!isHostConnected) {
         checkResult.localizationKey = "regVmHostCluster.hostNotConnected";
         return valRes;
      }

      // Check if the host can be connected to datastores
      boolean hostIsMountedToDs = isObjectReachableByDs(hostRef, spec.datastoreRef);
      if (!hostIsMountedToDs) {
         checkResult.localizationKey = "regVm.HostNotReachable";
         return valRes;
      }

      // Check for the assign privilege on the host's root resource pool
      result = _queryService
         .select(GRANTED_PRIVS_PROP_NAME)
         .from(ResourcePool.class.getSimpleName())
         .where(new PropertyPredicate(RP_ALL_HOSTS_PROP_NAME,
            PropertyPredicate.ComparisonOperator.EQUAL, hostRef),
            new PropertyPredicate(RP_IS_ROOT_RP_PROP_NAME,
               PropertyPredicate.ComparisonOperator.EQUAL, true))
         .fetch();

      // The host's root pool is the pool whose `allHosts` matches this host and whose root flag is
      // true. The first such row is used.
      ResourceItem rpGrantedPrivsItem = result.getItems().get(0);
      grantedPrivs = rpGrantedPrivsItem.get(GRANTED_PRIVS_PROP_NAME);
      boolean isPrivToHostRpGranted =
         isPrivilegeGranted(PRIVILEGE_ASSIGN_VM_TO_POOL, grantedPrivs);
      if (!isPrivToHostRpGranted) {
         String privText = VmStringUtil.getString(PRIVILEGE + PRIVILEGE_ASSIGN_VM_TO_POOL);
         checkResult.localizationKey =
            SELECT_RES_POOL_NO_PERMISSION_LOCALIZATION_KEY;
         checkResult.localizationArgs =
            new String[] {privText, getComputeResourceTypeText(hostRef)};
         return valRes;
      }

      return valRes;
   }

   /**
    * Checks a resource pool or vApp: its hosts' usability, its datastore access, then the pool or
    * vApp assign privilege. `isRp` picks the resource-pool or vApp keys and privilege. Only hosts
    * on which the user has System.Read are judged. If there are no hosts, or none are readable,
    * the host check passes.
    */
   private ValidationResult runRegisterVmOnRpOrVappPreCheck(boolean isRp,
      ManagedObjectReference vAppOrRpRef,
      RegisterVmCompatibilityCheckSpec spec) {
      ValidationResult valRes = new ValidationResult();
      CompatibilityCheckResult checkResult = new CompatibilityCheckResult();
      valRes.result = checkResult;

      String[] properties = { CLUSTER_PROP_NAME, RP_ALL_HOSTS_PROP_NAME };
      ResultSet clusterPropsResult = _queryService.select(properties)
         .from(vAppOrRpRef.getType())
         .where(new PropertyPredicate("@modelKey",
            PropertyPredicate.ComparisonOperator.EQUAL, vAppOrRpRef))
         .fetch();
      ResourceItem rpProperties = clusterPropsResult.getItems().get(0);

      ManagedObjectReference[] hosts =
         rpProperties.get(RP_ALL_HOSTS_PROP_NAME);
      ManagedObjectReference cluster = rpProperties.get(CLUSTER_PROP_NAME);

      boolean hasValidHosts = true;
      // A null or empty host list skips the query and leaves `hasValidHosts` true.
      if (!ArrayUtils.isEmpty(hosts)) {
         ResultSet result = _queryService
            .select(GRANTED_PRIVS_PROP_NAME,
               HOST_CONNECTION_STATE_PROP_NAME,
               HOST_MAINTENANCE_MODE_PROP_NAME, HOST_DISABLED_METHOD_PROP_NAME)
            .from(HostSystem.class.getSimpleName())
            .where(new PropertyPredicate("@modelKey",
               PropertyPredicate.ComparisonOperator.IN, Arrays.asList(hosts)))
            .fetch();

         List<ResourceItem> items = result.getItems();
         List<ResourceItem> filteredItems = new ArrayList<>();
         for (ResourceItem item : items) {
            String[] privileges = item.get(GRANTED_PRIVS_PROP_NAME);
            if (isPrivilegeGranted(PRIVILEGE_SYSTEM_READ, privileges)) {
               filteredItems.add(item);
            }
         }

         // The connectivity check only runs on readable hosts; unreadable ones are neither counted
         // nor held against the target.
         if (!filteredItems.isEmpty()) {
            hasValidHosts = isAtLeastOneHostConnected(filteredItems);
         }
      }

      if (!hasValidHosts) {
         // Example: a resource pool with no parent cluster produces
         // "regVmHostCluster.ResourcePool.ParentHostNotConnected"; a vApp in a cluster produces
         // "regVmHostCluster.VApp.ParentClusterNoConnectedHostsFound".
         checkResult.localizationKey =
            String.format("regVmHostCluster.%s.%s",
               (isRp ? "ResourcePool" : "VApp"),
               (cluster != null
                  ? "ParentClusterNoConnectedHostsFound" : "ParentHostNotConnected"));
         return valRes;
      }

      boolean isVappOrRpReachableByDs =
         isObjectReachableByDs(vAppOrRpRef, spec.datastoreRef, "computeResourceDatastore");
      if (!isVappOrRpReachableByDs) {
         checkResult.localizationKey =
            isRp ? "regVmHostCluster.rpNotReachable" : "regVmHostCluster.vAppNotReachable";
         return valRes;
      }

      String privToCheck =
         isRp ? PRIVILEGE_ASSIGN_VM_TO_POOL : PRIVILEGE_ASSIGN_VM_TO_VAPP;
      boolean isPrivToRpOrVappGranted = isPrivilegeGranted(vAppOrRpRef, privToCheck);
      if (!isPrivToRpOrVappGranted) {
         String privText = VmStringUtil.getString(PRIVILEGE + privToCheck);
         checkResult.localizationKey =
            SELECT_RES_POOL_NO_PERMISSION_LOCALIZATION_KEY;
         checkResult.localizationArgs =
            new String[] {privText, getComputeResourceTypeText(vAppOrRpRef)};
         return valRes;
      }

      return valRes;
   }

   /**
    * Selects no columns and only tests whether a row comes back. A row is returned only when the
    * object also matches the datastore predicate on `storagePropName`.
    */
   private boolean isObjectReachableByDs(ManagedObjectReference objRef,
      ManagedObjectReference dsRef, String storagePropName) {
      ResultSet result = _queryService.select()
         .from(objRef.getType())
         .where(new PropertyPredicate("@modelKey",
            PropertyPredicate.ComparisonOperator.EQUAL, objRef),
            new PropertyPredicate(storagePropName,
               PropertyPredicate.ComparisonOperator.EQUAL, dsRef))
         .fetch();

      boolean isReachable = !result.getItems().isEmpty();

      return isReachable;
   }

   /**
    * Hosts and clusters are matched against the datastore through their `datastore` property.
    */
   private boolean isObjectReachableByDs(ManagedObjectReference objRef,
      ManagedObjectReference dsRef) {
      return isObjectReachableByDs(objRef, dsRef, DATASTORE_PROP_NAME);
   }

   /**
    * Fetches every host's state in one IN query, then applies the same rule as the list overload.
    */
   private boolean isAtLeastOneHostConnected(ManagedObjectReference[] hostRefs) {
      ResultSet result = _queryService.select(GRANTED_PRIVS_PROP_NAME,
         HOST_CONNECTION_STATE_PROP_NAME,
         HOST_MAINTENANCE_MODE_PROP_NAME, HOST_DISABLED_METHOD_PROP_NAME)
         .from(HostSystem.class.getSimpleName())
         .where(new PropertyPredicate("@modelKey",
            PropertyPredicate.ComparisonOperator.IN, Arrays.asList(hostRefs)))
         .fetch();
      List<ResourceItem> items = result.getItems();

      return isAtLeastOneHostConnected(items);
   }

   /**
    * A host counts as usable only if it is connected, not in maintenance mode, and not disabling
    * both maintenance-mode tasks. Returns true at the first usable host, and false for an empty
    * list. Each row must carry a non-null disabled-method array, or `Arrays.asList` fails on it.
    */
   private boolean isAtLeastOneHostConnected(List<ResourceItem> items) {
      for (ResourceItem item : items) {
         boolean isHostConnected =
            item.get(HOST_CONNECTION_STATE_PROP_NAME) ==
               HostSystem.ConnectionState.connected;
         // The value is unboxed, so the row must carry a non-null maintenance flag.
         boolean isHostInMaintenanceMode = item.get(HOST_MAINTENANCE_MODE_PROP_NAME);
         String[] disabledMethods = item.get(HOST_DISABLED_METHOD_PROP_NAME);
         List<String> arrayList = Arrays.asList(disabledMethods);
         // Both tasks must be disabled to count as a transition; a host disabling only one is
         // still usable.
         boolean isHostInTransition =
            arrayList.contains(ENTER_MAINTENANCE_MODE_TASK)
            && arrayList.contains(EXIT_MAINTENANCE_MODE_TASK);
         if (isHostConnected && !isHostInMaintenanceMode && !isHostInTransition) {
            return true;
         }
      }

      return false;
   }

   /**
    * Queries the object's granted privileges, then applies the exact-match check.
    */
   private boolean isPrivilegeGranted(ManagedObjectReference objRef, String privilegeToCheck) {
      String[] grantedPrivs = getPrivileges(objRef);
      return isPrivilegeGranted(privilegeToCheck, grantedPrivs);
   }

   private String[] getPrivileges(ManagedObjectReference objRef) {
      ResultSet result = _queryService.select(GRANTED_PRIVS_PROP_NAME)
         .from(objRef.getType())
         .where(new PropertyPredicate("@modelKey",
            PropertyPredicate.ComparisonOperator.EQUAL, objRef))
         .fetch();
      // The first row is read without a size check, so the ref must resolve to an existing object.
      ResourceItem item = result.getItems().get(0);
      String[] grantedPrivs = item.get(GRANTED_PRIVS_PROP_NAME);
      return grantedPrivs;
   }

   /**
    * Linear, case-sensitive scan; it needs a non-null array and returns false for an empty one.
    */
   private boolean isPrivilegeGranted(String privilegeToCheck, String[] grantedPrivs) {
      for (String privilege : grantedPrivs) {
         if (privilege.equals(privilegeToCheck)) {
            return true;
         }
      }

      return false;
   }

   private String getComputeResourceTypeText(ManagedObjectReference computeResource) {
      // Example: a HostSystem ref looks up "compatibilityError.HostSystem".
      return VmStringUtil.getString("compatibilityError." + computeResource.getType());
   }

   /**
    * Returns a result with a null key when System.Read is granted. Otherwise it carries the shared
    * no-permission key, the privilege's display text, and the target type text. Callers test the
    * key for null to decide.
    */
   private CompatibilityCheckResult buildSystemReadCheckResult(String[] grantedPrivs,
      ManagedObjectReference targetRef) {
      CompatibilityCheckResult checkResult = new CompatibilityCheckResult();
      boolean hasSystemRead = isPrivilegeGranted(PRIVILEGE_SYSTEM_READ, grantedPrivs);
      if (!hasSystemRead) {
         String privText = VmStringUtil.getString(PRIVILEGE + PRIVILEGE_SYSTEM_READ);
         checkResult.localizationKey =
            SELECT_RES_POOL_NO_PERMISSION_LOCALIZATION_KEY;
         checkResult.localizationArgs =
            new String[] {privText, getComputeResourceTypeText(targetRef)};
      }

      return checkResult;
   }
}
