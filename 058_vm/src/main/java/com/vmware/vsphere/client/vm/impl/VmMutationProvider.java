/*
 * Carries out virtual machine operations requested by the client: create, clone, register, remove,
 * reconfigure, customize, power changes, fault tolerance, storage recommendations, and pre-checks
 * for several of these. Each public method wraps one request. It resolves the references it needs
 * to live managed objects through ManagedObjectUtil, calls the matching server method, and returns
 * an OperationResult or ValidationResult. In most of them a failure becomes a MethodFault in
 * result.error, but a few let exceptions escape. The "Deferred" variants do not run the operation.
 * They wrap the server method name and its arguments in a MethodAction and either rewrite the
 * scheduled task named in the ScheduledTaskSpec or create a new one. Several paths change the
 * caller's spec objects in place, so a caller that reuses a spec after a call sees those changes.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vim.vApp.VmConfigSpec;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vim.binding.vim.vm.customization.AdapterMapping;
import com.vmware.vim.binding.vim.vm.customization.DhcpIpGenerator;
import com.vmware.vim.binding.vim.vm.customization.DhcpIpV6Generator;
import com.vmware.vim.binding.vim.vm.customization.IPSettings;
import com.vmware.vim.binding.vim.vm.customization.IpV6Generator;
import com.vmware.vim.binding.vim.vm.customization.LinuxPrep;
import com.vmware.vim.binding.vim.vm.customization.NameGenerator;
import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vim.binding.vim.vm.customization.Sysprep;
import com.vmware.vim.binding.vim.vm.customization.SysprepText;
import com.vmware.vim.binding.vim.vm.customization.UnknownIpGenerator;
import com.vmware.vim.binding.vim.vm.customization.UnknownIpV6Generator;
import com.vmware.vim.binding.vim.vm.customization.UnknownNameGenerator;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.VmConvertSpec;
import com.vmware.vsphere.client.vm.VmCreateSpec;
import com.vmware.vsphere.client.vm.VmCustomizationSpecification;
import com.vmware.vsphere.client.vm.VmCustomizationValidationResult;
import com.vmware.vsphere.client.vm.VmDeviceConnectionSpec;
import com.vmware.vsphere.client.vm.VmNotesSpec;
import com.vmware.vsphere.client.vm.VmParentType;
import com.vmware.vsphere.client.vm.VmProvisioningType;
import com.vmware.vsphere.client.vm.VmRefreshSpec;
import com.vmware.vsphere.client.vm.VmRegistrationSpec;
import com.vmware.vsphere.client.vm.VmRemovalSpec;
import com.vmware.vsphere.client.vm.VmTemplateSpec;
import com.vmware.vsphere.client.vm.api.VmQuestionAnswerSpec;
import com.vmware.vsphere.client.vm.config.impl.ConfigSpecBuilder;
import com.vmware.vsphere.client.vm.ft.VmCreateSecondarySpec;
import com.vmware.vsphere.client.vm.ft.VmDisableSecondarySpec;
import com.vmware.vsphere.client.vm.ft.VmEnableSecondarySpec;
import com.vmware.vsphere.client.vm.ft.VmRestartSecondarySpec;
import com.vmware.vsphere.client.vm.ft.VmTestFailoverSpec;
import com.vmware.vsphere.client.vm.ft.VmTurnOffFtSpec;
import com.vmware.vsphere.client.vm.powerops.VmPowerStateSpec;
import com.vmware.vsphere.client.vm.powerops.impl.VmPowerOpManager;
import com.vmware.vsphere.client.vm.storageDrs.VmRecommendationsSpec;
import com.vmware.vsphere.client.vm.storageDrs.impl.StoragePlacementSpecBuilder;
import com.vmware.vsphere.client.vm.storageDrs.impl.StorageRecommendationsValidator;
import com.vmware.vsphere.client.vm.tools.VmToolsInstallerSpec;
import com.vmware.vsphere.client.vm.tools.impl.VmToolsManager;
import com.vmware.vsphere.client.vm.util.CompatibilityCheck;
import com.vmware.vsphere.client.vm.util.Util;
import com.vmware.vsphere.client.vm.util.ValidationResultFormatter;
import com.vmware.vsphere.client.vm.version.VmHwVersionSpec;
import com.vmware.vsphere.client.vm.version.impl.VmHwVersionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Which overload of add, apply, applyDeferred, remove or validate runs is chosen by the spec type
 * passed in. The injected services are only read, so calls carry no state from one to the next.
 */
public class VmMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(VmMutationProvider.class);

   /**
    * Bundle name used by getLocalizedString and by cloneValidation to look up localized error
    * texts with this class's class loader.
    */
   private static final String RESOURCE_BUNDLE_NAME = "vmservice";

   /**
    * Used to read VM and cluster properties, to find a VM's secondary, and as the service through
    * which new scheduled tasks are created.
    */
   private final DataService _dataService;
   /**
    * Only passed on to each VmPowerOpManager built by the power operation methods.
    */
   private final TaskMonitor _taskMonitor;
   /**
    * Like _taskMonitor, only handed to VmPowerOpManager.
    */
   private final LegacyAuthorizationService _authService;
   /**
    * Only passed to Util.populateSpecWithXvcInfo when a clone is prepared.
    */
   private final ServiceLocatorFactory _serviceLocatorFactory;
   /**
    * First stage of validate(ManagedObjectReference, CompatibilityCheck); its messages decide
    * whether clone validation runs at all.
    */
   private final CompatibilityValidator _compatibilityValidator;
   /**
    * Validates clone specs, both directly and as the second stage of the compatibility check.
    */
   private final DrsStorageRecommendationValidator _drsStorageRecommendationValidator;
   /**
    * Used only to fetch host names in one batched query for the per-host compatibility results.
    */
   private QueryExecutor _queryExecutor;

   public VmMutationProvider(DataService dataService,
                             TaskMonitor taskMonitor,
                             LegacyAuthorizationService authService,
                             ServiceLocatorFactory serviceLocatorFactory,
                             CompatibilityValidator compatibilityValidator,
                             DrsStorageRecommendationValidator drsStorageRecommendationValidator,
                             QueryExecutor queryExecutor) {
      // The collaborators are stored as given without null checks, so a missing one only shows up
      // in the method that first uses it.
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _authService = authService;
      _serviceLocatorFactory = serviceLocatorFactory;
      _compatibilityValidator = compatibilityValidator;
      _drsStorageRecommendationValidator = drsStorageRecommendationValidator;
      _queryExecutor = queryExecutor;
   }

   /**
    * Validates the spec in two steps and then creates the VM under a folder or a vApp pool,
    * depending on parentType. On success result.task holds the server task reference and
    * result.entity holds the parent that was used. Any other parent type returns a fault with no
    * entity.
    */
   public OperationResult add(VmCreateSpec spec) {

      // Param check
      OperationResult result = checkSpec(spec);
      if (result.error != null) {
         return result;
      }

      if (spec.parentType == VmParentType.folder) {
         // Spec check
         result = checkSpec(spec, "folder", "pool");
         if (result.error != null) {
            return result;
         }
         result.entity = spec.folder;

         try {
            // ConfigSpecBuilder turns the client's spec into the server ConfigSpec. Only this
            // folder branch escapes the name before the call; the vApp branch sends cs.name as
            // built.
            ConfigSpec cs = ConfigSpecBuilder.createSpec(spec.spec);
            cs.name = MixedUtil.escapeVimEntityNameSpecialChars(cs.name);
            Folder folder = (Folder) ManagedObjectUtil.getManagedObject(spec.folder);
            // createVm returns as soon as the task is started. Completion is followed through
            // result.task, not in this method.
            ManagedObjectReference task = folder.createVm(cs, spec.pool, spec.host);
            result.task = task;
         } catch (Exception e) {
            _logger.error("Could not create VM in folder", e);
            result.error = MixedUtil.getMethodFault(e);
         }
      } else if (spec.parentType == VmParentType.vapp) {
         // Spec check
         // spec.host can be null
         if (spec.pool == null) {
            // spec.host is optional here, so pool is the only field this branch requires.
            _logger.error("VmCreateSpec.pool cannot be null");
            result.entity = spec.pool;
            result.error = Util.getInvalidEntityFault();
            return result;
         }
         result.entity = spec.pool;

         try {
            ConfigSpec cs = ConfigSpecBuilder.createSpec(spec.spec);
            ResourcePool pool = (ResourcePool) ManagedObjectUtil.getManagedObject(spec.pool);
            // The pool form takes no folder, so spec.folder is ignored for vApp parents.
            ManagedObjectReference task = pool.createVm(cs, spec.host);
            result.task = task;
         } catch (Exception e) {
            _logger.error("Could not create VM in resource pool", e);
            result.error = MixedUtil.getMethodFault(e);
         }
      } else {
         // Reached when parentType is neither folder nor vapp, including null.
         result.error = new MethodFault("Unsupported parent type");
      }

      return result;
   }

   /**
    * Uses the same checks as add, but schedules the creation instead of running it. result.entity
    * receives the scheduled task reference returned by SchedulingUtil, not a running task.
    * Exceptions from building or saving the schedule are turned into result.error.
    */
   public OperationResult addDeferred(VmCreateSpec spec, ScheduledTaskSpec scheduleSpec) throws Exception {

      // Param check
      OperationResult result = checkSpec(spec);
      if (result.error != null) {
         return result;
      }

      if (spec.parentType == VmParentType.folder) {
         // Spec check
         result = checkSpec(spec, "folder", "pool");
         if (result.error != null) {
            return result;
         }

         try {
            ConfigSpec cs = ConfigSpecBuilder.createSpec(spec.spec);
            cs.name = MixedUtil.escapeVimEntityNameSpecialChars(cs.name);

            // The server's scheduler ScheduledTaskSpec is written with its full name because the
            // imported ScheduledTaskSpec is the client model type.
            com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
                  SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);
            // The argument array must follow CreateVM_Task's parameter order, which is the same
            // order folder.createVm uses above: config, pool, host.
            vcTaskSpec.action = SchedulingUtil.newMethodAction("CreateVM_Task",
                                    new Object[] { cs, spec.pool, spec.host });

            // A non-null scheduledTask means the user is editing an existing schedule, which is
            // rewritten in place. Otherwise a new one is created.
            if (scheduleSpec.scheduledTask != null) {
               result.entity = SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
            } else {
               // The new scheduled task is attached to the folder, so CreateVM_Task will be
               // invoked on that folder when it fires.
               result.entity = SchedulingUtil.createVcScheduledTask(_dataService, spec.folder, vcTaskSpec);
            }
         } catch (Exception e) {
            _logger.error("addDeffered", e);
            result.error = MixedUtil.getMethodFault(e);
         }
      } else if (spec.parentType == VmParentType.vapp) {
         // Spec check
         // spec.host can be null
         result = checkSpec(spec, "pool");
         if (result.error != null) {
            return result;
         }

         try {
            ConfigSpec cs = ConfigSpecBuilder.createSpec(spec.spec);

            com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
                  SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);
            vcTaskSpec.action = SchedulingUtil.newMethodAction("CreateChildVM_Task",
                                    new Object[] { cs, spec.host });

            if (scheduleSpec.scheduledTask != null) {
               result.entity = SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
            } else {
               result.entity = SchedulingUtil.createVcScheduledTask(_dataService, spec.pool, vcTaskSpec);
            }
         } catch (Exception e) {
            _logger.error("Could not create VM in resource pool", e);
            result.error = MixedUtil.getMethodFault(e);
         }
      } else {
         result.error = new MethodFault("Unsupported parent type");
      }

      return result;
   }

   /**
    * Requires both the source vm and the target folder, and reports only the first missing one.
    * cloneSpec itself is not checked here; add and addDeferred dereference it inside their try
    * blocks, so a null one comes back as a fault from there.
    */
   private OperationResult checkSpec(VmCloneSpec vmCloneSpec) {
      OperationResult result = new OperationResult();

      if (vmCloneSpec.vm == null) {
         _logger.error("VmCloneSpec.vm cannot be null");
         result.error = Util.getInvalidEntityFault("VmCloneSpec.vm");
         return result;
      }

      if (vmCloneSpec.folder == null) {
         _logger.error("VmCloneSpec.folder cannot be null");
         result.error = Util.getInvalidEntityFault("VmCloneSpec.folder");
         return result;
      }

      return result;
   }

   /**
    * Only the property names "folder" and "pool" are recognized; any other name is ignored. Checks
    * run in argument order and stop at the first miss, so checkSpec(spec, "folder", "pool") with
    * both fields null reports the folder. A null properties array is only possible if a caller
    * passes one explicitly.
    */
   private OperationResult checkSpec(VmCreateSpec spec, String...properties) {
      OperationResult result = new OperationResult();

      if (spec == null) {
         _logger.error("VmCreateSpec cannot be null");
         result.error = Util.getInvalidEntityFault("VmCreateSpec");
         return result;
      }

      if (properties == null) {
         return result;
      }

      for (String property : properties) {
         if (property.equals("folder") && spec.folder == null) {
            _logger.error("VmCreateSpec.folder cannot be null");
            result.error = Util.getInvalidEntityFault("VmCreateSpec.folder");
            return result;
         }
         if (property.equals("pool") && spec.pool == null) {
            _logger.error("VmCreateSpec.pool cannot be null");
            result.error = Util.getInvalidEntityFault("VmCreateSpec.pool");
            return result;
         }
      }
      return result;
   }

   /**
    * Prepares the clone spec in a fixed order and then starts the clone of vmCloneSpec.vm. The
    * steps are: keep the caller's vAppConfig, rebuild the config from vmSpec, restore vAppConfig,
    * add cross-server data, escape the name, and expand the customization NICs. result.entity is
    * the source VM and result.task is the clone task.
    */
   public OperationResult add(VmCloneSpec vmCloneSpec) {
      OperationResult result = checkSpec(vmCloneSpec);
      if (result.error != null) {
         return result;
      }
      result.entity = vmCloneSpec.vm;

      try {
         VmConfigSpec vAppConfig = null;
         if (vmCloneSpec.cloneSpec != null && vmCloneSpec.cloneSpec.config != null) {
            // clone can contain vmSpec and VppConfigSpec at the same time
            vAppConfig = vmCloneSpec.cloneSpec.config.vAppConfig;
         }

         if (vmCloneSpec.vmSpec != null) {
            // vmSpec
            vmCloneSpec.cloneSpec.config = ConfigSpecBuilder.buildSpec(vmCloneSpec.vmSpec);
            // System should provide default vm location for clone operations.
            vmCloneSpec.cloneSpec.config.files = null;
         }

         // If vAppConfig was not null, apply it to the final created config spec
         if (vAppConfig != null) {
            // If vmSpec was null the original config, which held vAppConfig, is still in place.
            // This guard only creates a new ConfigSpec if the config is missing at this point.
            if (vmCloneSpec.cloneSpec.config == null) {
               vmCloneSpec.cloneSpec.config = new ConfigSpec();
            }
            vmCloneSpec.cloneSpec.config.vAppConfig = vAppConfig;
         }

         // Check for Clone Over Cross Vc-Vc
         Util.populateSpecWithXvcInfo(vmCloneSpec, true, _dataService, _serviceLocatorFactory);

         String name = MixedUtil.escapeVimEntityNameSpecialChars(vmCloneSpec.name);

         // A customization counts as typical when it has no NIC mappings, or exactly one DHCP-only
         // mapping. It is then expanded to one DHCP mapping per card of the source VM. For
         // example, a source VM with 3 ethernet cards and one DHCP-only mapping is sent with 3
         // mappings, each using DHCP for both IPv4 and IPv6.
         if (vmCloneSpec.cloneSpec.customization != null
               && checkTypicalNetworkSettings(vmCloneSpec.cloneSpec.customization)) {
            // The card count is read from the source VM's current config through _dataService, not
            // from the new config built from vmSpec.
            int nicCount = countNics(vmCloneSpec.vm);
            updateCustomizationToUseStandardNetworkSettings(vmCloneSpec.cloneSpec.customization, nicCount);
         }

         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmCloneSpec.vm);
         // The escaped name is passed as its own argument; CloneSpec carries only the placement,
         // config and customization.
         ManagedObjectReference task = vm.clone(vmCloneSpec.folder, name, vmCloneSpec.cloneSpec);
         result.task = task;

         return result;
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }
   }

   /**
    * Schedules a clone. It builds the config from vmSpec and adds the cross-server data as add
    * does, but it sends the customization and any vAppConfig exactly as they are in cloneSpec.
    * result.entity first holds the source VM and is replaced by the scheduled task reference on
    * success.
    */
   public OperationResult addDeferred(VmCloneSpec vmCloneSpec, ScheduledTaskSpec schedulingSpec) {

      OperationResult result = checkSpec(vmCloneSpec);
      if (result.error != null) {
         return result;
      }
      result.entity = vmCloneSpec.vm;

      try {
         if (vmCloneSpec.vmSpec != null) {
            // vmSpec
            vmCloneSpec.cloneSpec.config = ConfigSpecBuilder.buildSpec(vmCloneSpec.vmSpec);
            vmCloneSpec.cloneSpec.config.files = null;
         }

         // Check for Clone Over Cross Vc-Vc
         Util.populateSpecWithXvcInfo(vmCloneSpec, true, _dataService, _serviceLocatorFactory);

         String name = MixedUtil.escapeVimEntityNameSpecialChars(vmCloneSpec.name);

         ManagedObjectReference entity = null;
         // Chooses between rewriting the scheduled task the user is editing and creating a new one
         // bound to the source VM.
         if (schedulingSpec.scheduledTask != null) {
            entity = addDeferredExisting(vmCloneSpec.vm, name, vmCloneSpec.folder, vmCloneSpec.cloneSpec,
                  schedulingSpec);
         } else {
            entity = addDeferredNew(vmCloneSpec.vm, name, vmCloneSpec.folder, vmCloneSpec.cloneSpec,
                  schedulingSpec);
         }
         result.entity = entity;
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Rewrites the scheduled task recorded in scheduleSpec.scheduledTask with a CloneVM_Task
    * action. The action's arguments are folder, name and cloneSpec, in the same order as vm.clone.
    * The entity the task runs on is whatever that existing scheduled task already has.
    */
   private ManagedObjectReference addDeferredExisting(ManagedObjectReference vm, String name,
         ManagedObjectReference folder, CloneSpec cloneSpec, ScheduledTaskSpec scheduleSpec)
               throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);
      MethodAction action = SchedulingUtil.newMethodAction("CloneVM_Task",
            new Object[] { folder, name, cloneSpec });
      vcTaskSpec.action = action;

      return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
   }

   /**
    * Creates a new scheduled task on the source vm, so CloneVM_Task is invoked on that VM with
    * folder, name and cloneSpec when the schedule fires.
    */
   private ManagedObjectReference addDeferredNew(ManagedObjectReference vm, String name,
         ManagedObjectReference folder, CloneSpec cloneSpec, ScheduledTaskSpec scheduleSpec) throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);
      MethodAction action = SchedulingUtil.newMethodAction("CloneVM_Task",
            new Object[] { folder, name, cloneSpec });
      vcTaskSpec.action = action;

      return SchedulingUtil.createVcScheduledTask(_dataService, vm, vcTaskSpec);
   }


   /**
    * Applies Storage DRS recommendations. A null spec or an empty recommendations array is
    * rejected before any server call. result.entity is left unset; only task or error is filled.
    */
   public OperationResult add(VmRecommendationsSpec spec) {
      OperationResult result = new OperationResult();
      if (spec == null) {
         _logger.error("VmRecommendationsSpec cannot be null.");
         result.error = Util.getInvalidEntityFault();
         return result;
      }

      if (spec.recommendations == null || spec.recommendations.length == 0) {
         _logger.error("VmRecommendationsSpec.recommendations cannot be null or empty.");
         result.error = Util.getInvalidEntityFault();
         return result;
      }

      try {
         // spec.moRef is only used to pick the server whose StorageResourceManager applies the
         // recommendations.
         StorageResourceManager storageManager = getStorageResourceManager(spec.moRef);
         ManagedObjectReference task = storageManager.applyRecommendation(spec.recommendations);
         result.task = task;
      } catch (Exception e) {
         _logger.error(e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Registers an existing VM file under a folder, or under a vApp pool when the pool is a vApp or
    * sits below one. A pool or host reference that does not resolve to an object is turned into an
    * IllegalArgumentException with a localized message. Like every other failure here, it ends up
    * as opResult.error.
    */
   public OperationResult add(VmRegistrationSpec spec) {
      OperationResult opResult = new OperationResult();
      ResourcePool rp = null;
      String errorMessage = null;
      try {
         Folder folder = (Folder)ManagedObjectUtil.getManagedObject(spec.folder);

         if (spec.pool != null) {
            rp = (ResourcePool) ManagedObjectUtil.getManagedObject(spec.pool);
            if (rp == null) {
               // The message comes from the resource bundle, so the fault that the catch block
               // builds carries localized text.
               errorMessage = this.getLocalizedString("error.badresourcePool");
               throw new IllegalArgumentException(errorMessage);
            }
         }

         if (spec.host != null) {
            HostSystem host = (HostSystem)ManagedObjectUtil.getManagedObject(spec.host);
            if (host == null) {
               errorMessage = this.getLocalizedString("error.badHost");
               throw new IllegalArgumentException(errorMessage);
            }
         }

         // The name is escaped once here and used by both registration forms.
         String name = MixedUtil.escapeVimEntityNameSpecialChars(spec.name);

         // isVAppRelated returns false for a null pool, so a request without a pool always
         // registers through the folder.
         if (isVAppRelated(spec.pool)) {
            ResourcePool pool = (ResourcePool)ManagedObjectUtil.getManagedObject(spec.pool);
            // The pool form takes no template flag, so spec.asTemplate has no effect when
            // registering into a vApp.
            opResult.task = pool.registerVm(spec.path, name, spec.host);
         } else {
            opResult.task = folder.registerVm(spec.path, name, spec.asTemplate, spec.pool, spec.host);
         }
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Creates the fault tolerance secondary of vm. The Ex form, which takes spec.configSpec, is
    * used only when useCptFt is set and the VM's server passes is2014VcOrLater. Otherwise only the
    * host is sent and configSpec is ignored.
    */
   public OperationResult apply(ManagedObjectReference vm, VmCreateSecondarySpec spec) {
      OperationResult result = new OperationResult();
      result.entity = vm;

      try {
         VirtualMachine primaryVm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vm);
         boolean isVc60_OrLater = VcServiceUtil.is2014VcOrLater(vm.getServerGuid());
         if (spec.useCptFt && isVc60_OrLater) {
            result.task = primaryVm.createSecondaryEx(spec.host, spec.configSpec);
         } else {
            result.task = primaryVm.createSecondary(spec.host);
         }
      } catch (Exception e) {
         _logger.error("Could not create secondary VM", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Turns fault tolerance off on the VM passed in, with no secondary lookup; the spec carries
    * nothing that is used.
    */
   public OperationResult apply(ManagedObjectReference vm, VmTurnOffFtSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = vm;

      try {
         VirtualMachine primaryVm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vm);
         result.task = primaryVm.turnOffFaultTolerance();
      } catch (Exception e) {
         _logger.error("Could not turn off fault tolerance for virtual machine.", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * The secondary is found from the primary through _dataService and passed to enableSecondary,
    * together with a null host argument.
    */
   public OperationResult apply(ManagedObjectReference vm, VmEnableSecondarySpec spec) {
      OperationResult result = new OperationResult();
      result.entity = vm;

      try {
         VirtualMachine primaryVm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vm);
         ManagedObjectReference secondaryVmRef = Util.getSecondaryVmRef(_dataService, vm);
         result.task = primaryVm.enableSecondary(secondaryVmRef, null);
      } catch (Exception e) {
         _logger.error("Could not disable secondary virtual machine.", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Same secondary lookup as enabling, then disableSecondary is called on the primary with that
    * reference.
    */
   public OperationResult apply(ManagedObjectReference vm, VmDisableSecondarySpec spec) {
      OperationResult result = new OperationResult();
      result.entity = vm;

      try {
         VirtualMachine primaryVm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vm);
         ManagedObjectReference secondaryVmRef = Util.getSecondaryVmRef(_dataService, vm);
         result.task = primaryVm.disableSecondary(secondaryVmRef);
      } catch (Exception e) {
         _logger.error("Could not disable secondary virtual machine.", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * makePrimary is called with the secondary, so the failover test promotes it. Like the restart
    * below, this sets a delayed OperationEffect, which the immediate enable and disable calls do
    * not.
    */
   public OperationResult apply(ManagedObjectReference vm, VmTestFailoverSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = vm;

      try {
         VirtualMachine primaryVm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vm);
         ManagedObjectReference secondaryVmRef = Util.getSecondaryVmRef(_dataService, vm);
         result.task = primaryVm.makePrimary(secondaryVmRef);

         OperationEffect effect = new OperationEffect();
         effect.isDelayed = true;
         result.effect = effect;
      } catch (Exception e) {
         _logger.error("Could not test fault tolerance for virtual machine.", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * terminateFaultTolerantVM is given the secondary reference, so the secondary is the VM that is
    * terminated; the result is also marked as a delayed effect.
    */
   public OperationResult apply(ManagedObjectReference vm, VmRestartSecondarySpec spec) {
      OperationResult result = new OperationResult();
      result.entity = vm;

      try {
         VirtualMachine primaryVm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vm);
         ManagedObjectReference secondaryVmRef = Util.getSecondaryVmRef(_dataService, vm);
         result.task = primaryVm.terminateFaultTolerantVM(secondaryVmRef);

         OperationEffect effect = new OperationEffect();
         effect.isDelayed = true;
         result.effect = effect;
      } catch (Exception e) {
         _logger.error("Could not restart secondary virtual machine.", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Builds a new VmPowerOpManager on each call and hands it the whole entity array, so the
    * per-entity results come entirely from that manager.
    */
   public OperationResult[] applyOnMultiEntity(ManagedObjectReference[] entities,
         VmPowerStateSpec spec) {
      VmPowerOpManager powerOpManager = new VmPowerOpManager(_dataService, _taskMonitor,
            _authService);
      return powerOpManager.applyPowerOp(entities, spec);
   }

   /**
    * Schedules one power task per entity. The spec is first checked and mapped to a server method
    * name. An invalid spec returns a single-element array holding the fault, not one result per
    * entity. Exceptions thrown by the manager inside the loop are not caught here and leave the
    * method.
    */
   public OperationResult[] applyOnMultiEntityDeferred(ManagedObjectReference[] entities,
                                                       VmPowerStateSpec spec,
                                                       ScheduledTaskSpec scheduleSpec)
                                                             throws Exception {

      String operationId = null;
      try {
         Util.validatePowerStateSpec(spec);
         operationId = getMethodName(spec);

      } catch (IllegalArgumentException ex) {
         _logger.error("Invalid parameters to applyOnMultiEntityDeferred", ex);
         OperationResult result = new OperationResult();
         result.error = MixedUtil.getMethodFault(ex);
         return new OperationResult[] {result};
      }

      OperationResult[] result = new OperationResult[entities.length];

      VmPowerOpManager powerOpManager = new VmPowerOpManager(_dataService, _taskMonitor, _authService);

      // Each pass formats the name from this saved original, not from the previous pass's result.
      // After the loop, scheduleSpec.name still holds the last formatted name.
      String origTaskName = scheduleSpec.name;
      for (int i = 0; i < result.length; i++) {
         OperationResult currentResult = new OperationResult();

         // The index and total are passed so that each scheduled task gets its own name within the
         // batch.
         scheduleSpec.name = SchedulingUtil.formatTaskNameForBatch(origTaskName, i,
                  result.length);

         ManagedObjectReference scheduledTaskRef = null;
         // The same existing-versus-new choice is made for every entity, because scheduleSpec is
         // shared across the loop.
         if (scheduleSpec.scheduledTask != null) {
            scheduledTaskRef = powerOpManager.applyEntityDeferredExisting(
                     entities[i], spec, scheduleSpec, operationId);
         } else {
            scheduledTaskRef = powerOpManager.applyEntityDeferredNew(
                     entities[i], spec, scheduleSpec, operationId);
         }
         currentResult.entity = scheduledTaskRef;
         result[i] = currentResult;
      }

      return result;
   }

   /**
    * Maps the power spec to a server method name. poweredOff gives PowerOffVM_Task for hard and
    * ShutdownGuest otherwise. poweredOn with reset gives ResetVM_Task for hard and RebootGuest
    * otherwise. poweredOn without reset gives PowerOnVM_Task for any type, and suspended gives
    * SuspendVM_Task, also for any type.
    */
   private String getMethodName(VmPowerStateSpec spec) {
      String operationId = null;
      switch (spec.powerState) {
         case poweredOff:
            if (spec.powerOpType == VmPowerStateSpec.PowerOpType.hard) {
               operationId = "PowerOffVM_Task";
            } else {
               operationId = "ShutdownGuest";
            }
            break;
         case poweredOn:
            if (spec.reset) {
               if (spec.powerOpType == VmPowerStateSpec.PowerOpType.hard) {
                  operationId = "ResetVM_Task";
               } else {
                  operationId = "RebootGuest";
               }
            } else {
               operationId = "PowerOnVM_Task";
            }
            break;
         case suspended:
            operationId = "SuspendVM_Task";
            break;
         default:
            // Any other state throws IllegalArgumentException, which applyOnMultiEntityDeferred
            // catches and turns into a single fault result.
            throw new IllegalArgumentException(Util.getLocalizedString("error.unrecognizedPowerOp"));
      }
      return operationId;
   }

   public OperationResult apply(ManagedObjectReference vmRef, VmToolsInstallerSpec spec) {
      // Delegates entirely; no fault conversion is done here.
      return VmToolsManager.apply(vmRef, spec);
   }

   public OperationResult apply(ManagedObjectReference entity, VmHwVersionSpec spec) {
      // Delegates entirely to the static version manager, which decides the result and how errors
      // are reported.
      return VmHwVersionManager.apply(entity, spec);
   }

   public OperationResult apply(ManagedObjectReference vmRef, VmNotesSpec spec) {
      // These asserts only run when assertions are enabled; without them, a null spec fails inside
      // the try and comes back as a fault.
      assert (vmRef != null);
      assert (spec != null);
      OperationResult result = new OperationResult();
      result.entity = vmRef;

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         // Only annotation is set on an otherwise empty ConfigSpec, so this reconfigure carries
         // nothing but the notes.
         ConfigSpec config = new ConfigSpec();
         config.annotation = spec.notes;
         ManagedObjectReference task = vm.reconfigure(config);
         result.task = task;
         return result;
      } catch (Exception e) {
         _logger.error("Could not reconfigure VM " + ManagedObjectUtil.morefToString(vmRef), e);
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }
   }

   public OperationResult apply(ManagedObjectReference vmRef, VmTemplateSpec spec) {
      assert (vmRef != null);
      assert (spec != null);
      OperationResult result = new OperationResult();
      result.entity = vmRef;

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         // No task reference is returned here, so result.task stays null and success is shown only
         // by the absence of an error.
         vm.markAsTemplate();
         return result;
      } catch (Exception e) {
         _logger.error("Could not convert VM " + ManagedObjectUtil.morefToString(vmRef) + " to template.", e);
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }
   }

   /**
    * Makes no server call. It only returns the VM as entity with a delayed effect.
    */
   public OperationResult apply(ManagedObjectReference vmRef, VmRefreshSpec spec) {
      assert (vmRef != null);
      assert (spec != null);
      OperationResult result = new OperationResult();
      result.entity = vmRef;
      OperationEffect effect = new OperationEffect();
      effect.isDelayed = true;
      result.effect = effect;
      return result;
   }

   public OperationResult apply(ManagedObjectReference vmRef, VmConvertSpec spec) {
      assert (vmRef != null);
      assert (spec != null);
      OperationResult result = new OperationResult();
      result.entity = vmRef;

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         // Converts the template back to a VM placed in spec.pool, optionally on spec.host. As
         // with marking a template, no task is set.
         vm.markAsVirtualMachine(spec.pool, spec.host);
         return result;
      } catch (Exception e) {
         _logger.error("Could not convert template " + ManagedObjectUtil.morefToString(vmRef) + " to virtual machine.", e);
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }
   }

   public OperationResult apply(ManagedObjectReference vmRef,
                                com.vmware.vsphere.client.vm.VmConfigSpec spec) {
      assert (vmRef != null);
      assert (spec != null);
      OperationResult result = new OperationResult();
      result.entity = vmRef;

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         ConfigSpec cs = ConfigSpecBuilder.buildSpec(spec);
         // crypto is assigned after building, so spec.cryptoSpec replaces whatever cs.crypto held
         // when the builder returned.
         cs.crypto = spec.cryptoSpec;
         ManagedObjectReference task = vm.reconfigure(cs);
         result.task = task;
         return result;
      } catch (Exception e) {
         _logger.error("Could not reconfigure VM " + ManagedObjectUtil.morefToString(vmRef), e);
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }
   }

   /**
    * Applies recommendations through the StorageResourceManager of vmRef's server. Unlike
    * add(VmRecommendationsSpec), it does not check that the recommendations array is non-empty.
    */
   public OperationResult apply(ManagedObjectReference vmRef, VmRecommendationsSpec spec) {
      assert (vmRef != null);
      assert (spec != null);
      OperationResult result = new OperationResult();
      result.entity = vmRef;

      try {
         StorageResourceManager storageManager = getStorageResourceManager(vmRef);
         ManagedObjectReference task = storageManager.applyRecommendation(spec.recommendations);
         result.task = task;
       } catch (Exception e) {
          _logger.error("Could not reconfigure VM " + ManagedObjectUtil.morefToString(vmRef), e);
          result.error = MixedUtil.getMethodFault(e);
       }

       return result;
   }

   public OperationResult apply(ManagedObjectReference vmRef,
         VmQuestionAnswerSpec spec) {
      assert (vmRef != null);
      assert (spec != null);
      OperationResult result = new OperationResult();
      result.entity = vmRef;

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         // Answers the pending question identified by questionId with the chosen answer. No task
         // is returned.
         vm.answer(spec.questionId, spec.answerChoice);
         return result;
      } catch (Exception e) {
         _logger.error("Could not answer VM question " + ManagedObjectUtil.morefToString(vmRef), e);
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }
   }

   public OperationResult apply(ManagedObjectReference vmRef,
                                VmDeviceConnectionSpec spec) {
      assert (vmRef != null);
      assert (spec != null);
      OperationResult result = new OperationResult();
      result.entity = vmRef;

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil
               .getManagedObject(vmRef);
         // The change is sent as a one-element deviceChange array, so the operation and device
         // inside spec.deviceSpec decide what is connected or disconnected.
         ConfigSpec cs = new ConfigSpec();
         cs.deviceChange = new VirtualDeviceSpec[1];
         cs.deviceChange[0] = spec.deviceSpec;
         ManagedObjectReference task = vm.reconfigure(cs);
         result.task = task;
         return result;
      } catch (Exception e) {
         _logger.error("Could not reconfigure VM " + ManagedObjectUtil.morefToString(vmRef), e);
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }
   }

   /**
    * Runs guest customization on an existing VM, first expanding a typical network setup to one
    * DHCP mapping per NIC. The expansion rewrites spec.spec.nicSettingMap in place, so the
    * caller's object also holds the new mappings.
    */
   public OperationResult apply(ManagedObjectReference vmRef, VmCustomizationSpecification spec) {
      assert (vmRef != null);
      assert (spec != null);
      assert (spec.spec != null);
      OperationResult result = new OperationResult();
      result.entity = vmRef;

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);

         // Check if the IP address generator is set to DHCP and typical network settings.
         // Then replace these settings with DHCP settings for every network card of the VM.
         if (checkTypicalNetworkSettings(spec.spec)) {
            // The count is taken from the VM being customized, so a VM with 0 cards receives an
            // empty mapping array.
            int nicCount = countNics(vmRef);
            updateCustomizationToUseStandardNetworkSettings(spec.spec, nicCount);
         }

         ManagedObjectReference task = vm.customize(spec.spec);
         result.task = task;
         return result;
      } catch (Exception e) {
         _logger.error("Could not customize VM " + ManagedObjectUtil.morefToString(vmRef), e);
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }
   }

   /**
    * Schedules a reconfigure of vmRef, either by rewriting the scheduled task being edited or by
    * creating a new one. result.entity is the scheduled task reference; any exception becomes the
    * fault.
    */
   public OperationResult applyDeferred(ManagedObjectReference vmRef,
                                        com.vmware.vsphere.client.vm.VmConfigSpec spec,
                                        ScheduledTaskSpec scheduleSpec) {

      OperationResult result = new OperationResult();
      try {
         ManagedObjectReference entity = null;
         if (scheduleSpec.scheduledTask != null) {
            entity = applyDeferredExisting(vmRef, spec, scheduleSpec);
         } else {
            entity = applyDeferredNew(vmRef, spec, scheduleSpec);
         }
         result.entity = entity;
         return result;
      } catch (Exception ex) {
         _logger.error("Could not update the scheduled task of the virtual machine", ex);
         result.error = MixedUtil.getMethodFault(ex);
         return result;
      }
   }

   /**
    * The first parameter is not read; the scheduled task named in scheduleSpec keeps the entity it
    * already has. Only its schedule fields and its ReconfigVM_Task action with the built
    * ConfigSpec are replaced.
    */
   private ManagedObjectReference applyDeferredExisting(ManagedObjectReference rp,
         com.vmware.vsphere.client.vm.VmConfigSpec spec, ScheduledTaskSpec scheduleSpec) throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);

      ConfigSpec cs = ConfigSpecBuilder.buildSpec(spec);
      MethodAction action = SchedulingUtil.newMethodAction("ReconfigVM_Task", new Object[] { cs });
      vcTaskSpec.action = action;

      return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
   }

   /**
    * Creates a scheduled task bound to vm that will call ReconfigVM_Task with the ConfigSpec built
    * now, so later changes to spec have no effect on it.
    */
   private ManagedObjectReference applyDeferredNew(ManagedObjectReference vm,
         com.vmware.vsphere.client.vm.VmConfigSpec spec, ScheduledTaskSpec scheduleSpec) throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);

      ConfigSpec cs = ConfigSpecBuilder.buildSpec(spec);
      MethodAction action = SchedulingUtil.newMethodAction("ReconfigVM_Task", new Object[] { cs });
      vcTaskSpec.action = action;

      return SchedulingUtil.createVcScheduledTask(_dataService, vm, vcTaskSpec);
   }

   /**
    * Either deletes the VM with its files or only unregisters it. deleteFromDisk is a Boolean, and
    * null counts as false. Only destroy returns a task; unregister leaves opResult.task null.
    */
   public OperationResult remove(ManagedObjectReference vmRef, VmRemovalSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = vmRef;

      _logger.info("Removing VirtualMachine: " + vmRef);
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);

         if(spec.deleteFromDisk != null && spec.deleteFromDisk) {
            opResult.task = vm.destroy();
         } else {
            vm.unregister();
         }

         // For destroy this is logged once the task has started, not when the files are gone.
         _logger.info("Removed VirtualMachine: " + vmRef);
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   public ValidationResult validate(ManagedObjectReference vm, VmCloneSpec vmCloneSpec) throws Exception {
      // Delegates clone checks, including storage placement, to the injected validator.
      return _drsStorageRecommendationValidator.validate(vm, vmCloneSpec);
   }

   public ValidationResult validate(ManagedObjectReference managedObjectRef, VmCreateSpec createSpec) throws Exception {
      // A storage placement spec is derived from the create spec and checked for Storage DRS
      // recommendations against managedObjectRef.
      StoragePlacementSpec spec = StoragePlacementSpecBuilder.createSpec(createSpec);
      StorageRecommendationsValidator validator = new StorageRecommendationsValidator(managedObjectRef, spec);
      ValidationResult result = validator.getValidationResult();
      return result;
   }

   public ValidationResult validate(ManagedObjectReference vm,
         com.vmware.vsphere.client.vm.VmConfigSpec vmConfigSpec) throws Exception {
      // Same placement check as for creation, but built from the existing VM and the requested
      // reconfiguration.
      StoragePlacementSpec spec = StoragePlacementSpecBuilder.createSpec(vm, vmConfigSpec);
      StorageRecommendationsValidator validator = new StorageRecommendationsValidator(vm, spec);
      ValidationResult result = validator.getValidationResult();
      return result;
   }

   /**
    * Looks up a saved customization spec by name on the VM's server and reports how well it fits
    * that VM. The report covers whether the encryption key matches, whether typical network
    * settings are used or the NIC counts match, and whether any name or IP generator is of the
    * Unknown kind. Lookup failures are not caught and propagate to the caller.
    */
   public ValidationResult validate(ManagedObjectReference vmRef, String specInfoName)
         throws Exception {
      ValidationResult result = new ValidationResult();

      VcService service = VimSessionUtil.getService(vmRef.getServerGuid());
      CustomizationSpecManager cstManager = (CustomizationSpecManager)
            ManagedObjectUtil.getManagedObject(service.getServiceInstanceContent().customizationSpecManager);
      CustomizationSpecItem specItem = cstManager.get(specInfoName);

      VmCustomizationValidationResult resultSpec = new VmCustomizationValidationResult();
      resultSpec.specInfoName = specInfoName;
      resultSpec.isPublicKeyTheSame = checkPublicKey(cstManager, specItem);

      // Check if the IP address generator is set to DHCP and typical network settings.
      if (checkTypicalNetworkSettings(specItem.spec)) {
         // When the settings are typical, only this flag is set and isNetworkCardsCountTheSame is
         // left unset, because such a spec is later expanded to match the VM's cards.
         resultSpec.areTypicalNetworkingSettingsUsed = true;
      } else {
         boolean isNicCountMatching = true;
         int vmNetworkCardCount = countNics(vmRef);
         if (specItem.spec.nicSettingMap == null) {
            if (vmNetworkCardCount > 0) {
               isNicCountMatching = false;
            }
         } else {
            // Reaching this branch means the spec has at least one mapping and is not typical. For
            // example, 2 static mappings against a VM with 3 cards gives false, and 2 against 2
            // gives true.
            isNicCountMatching = (vmNetworkCardCount == specItem.spec.nicSettingMap.length);
         }
         resultSpec.isNetworkCardsCountTheSame = isNicCountMatching;
      }

      // The full spec is returned so the client can show or edit it along with the flags.
      resultSpec.spec = specItem.spec;

      NameGenerator nameSpec = null;
      // Only LinuxPrep and Sysprep identities supply a name generator; any other identity leaves
      // nameSpec null.
      if (specItem.spec.identity instanceof LinuxPrep) {
         nameSpec = ((LinuxPrep) specItem.spec.identity).hostName;
      } else if (specItem.spec.identity instanceof Sysprep) {
         nameSpec = ((Sysprep) specItem.spec.identity).userData.computerName;
      }

      if (nameSpec != null) {
         resultSpec.hasUnknownNameTypeGen = nameSpec instanceof UnknownNameGenerator;
      } else {
         //It's SysprepText and names are not used
         resultSpec.hasUnknownNameTypeGen = false;
      }

      // Both flags start false and can only be switched on by the loop below.
      resultSpec.hasUnknownIpv4TypeGen = false;
      resultSpec.hasUnknownIpv6TypeGen = false;

      if (specItem.spec.nicSettingMap != null) {
         for (int i = 0; i < specItem.spec.nicSettingMap.length; i++) {
            // Each flag is set at most once and null mappings are skipped. Every NIC is examined
            // for both IPv4 and IPv6 on each pass. Only the first
            // IPv6 generator of each NIC is looked at.
            if (specItem.spec.nicSettingMap[i] != null &&
                !resultSpec.hasUnknownIpv4TypeGen &&
                specItem.spec.nicSettingMap[i].adapter != null &&
                specItem.spec.nicSettingMap[i].adapter.ip instanceof UnknownIpGenerator) {
               resultSpec.hasUnknownIpv4TypeGen = true;
            }
            if (specItem.spec.nicSettingMap[i] != null &&
                       !resultSpec.hasUnknownIpv6TypeGen &&
                       specItem.spec.nicSettingMap[i].adapter != null &&
                       specItem.spec.nicSettingMap[i].adapter.ipV6Spec != null &&
                       specItem.spec.nicSettingMap[i].adapter.ipV6Spec.ip != null &&
                       specItem.spec.nicSettingMap[i].adapter.ipV6Spec.ip.length > 0 &&
                       specItem.spec.nicSettingMap[i].adapter.ipV6Spec.ip[0] instanceof UnknownIpV6Generator) {
               resultSpec.hasUnknownIpv6TypeGen = true;
            }
         }
      }

      result.result = resultSpec;
      result.entity = vmRef;
      return result;
   }

   public ValidationResult validate(ManagedObjectReference vmRef, VmCreateSecondarySpec spec)
         throws Exception {
      // A null argument fails here, before the try, so it is thrown to the caller instead of being
      // returned as a fault.
      ValidationUtil.paramsNotNull(vmRef, spec);

      ValidationResult result = new ValidationResult();

      try {
         // The VM's cluster comes from its "cluster" property, because the fault tolerance config
         // check is a cluster method.
         ManagedObjectReference clusterRef = (ManagedObjectReference) QueryUtil.getProperty(
               _dataService, vmRef, "cluster");
         ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil
               .getManagedObject(clusterRef);

         ClusterComputeResource.FtConfigSpecVerificationResult verificationResult =
               cluster.verifyFaultToleranceConfigSpec(vmRef, spec.host, spec.configSpec);
         // The verification result is returned as is in result.result; this method adds no
         // interpretation of it.
         result.result = verificationResult;
      } catch (Exception e) {
         _logger.error(e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Runs the general compatibility check first. Non-empty messages end the check with a single
    * result. Otherwise clone provisioning types go on to clone validation. Any other type returns
    * a ValidationResult whose result is null.
    */
   public ValidationResult validate(ManagedObjectReference objRef, CompatibilityCheck preCheckSpec) throws Exception {
      ValidationUtil.paramsNotNull(objRef);
      ValidationUtil.paramsNotNull(preCheckSpec);
      CompatibilityResult generalCompatibilityResult = _compatibilityValidator.validate(objRef, preCheckSpec);
      ValidationResult validationResult = new ValidationResult();

      // if there are already issues with the spec, do not continue with further validation.
      if (generalCompatibilityResult.messages.size() != 0) {
         // The clone spec is removed from the result that is sent back; only the messages are
         // returned.
         generalCompatibilityResult.vmCloneSpec = null;
         validationResult.result = new CompatibilityResult[] {generalCompatibilityResult};
      } else if (provisioningTypeIsClone(preCheckSpec.vmProvisioningType)) {
         validationResult = cloneValidation(objRef, generalCompatibilityResult);
      }
      return validationResult;
   }

   /**
    * Validates the clone spec carried in the general result. An error becomes one localized
    * message on that general result, returned alone. Otherwise there is one result per host, and
    * the general result is not included.
    */
   private ValidationResult cloneValidation(ManagedObjectReference objRef,
                                            CompatibilityResult generalCompatibilityResult) throws Exception {
      ValidationResult validationResult = new ValidationResult();
      List<CompatibilityResult> compatibilityResultsList = new ArrayList<CompatibilityResult>();
      ValidationResult validate = _drsStorageRecommendationValidator.validate(objRef,
                                                                              generalCompatibilityResult.vmCloneSpec);
      // If there are any problems with the vm clone specification - provide failure message.
      if (validate.error != null) {
         // The validator's error text is placed into the bundle message as its single argument.
         String errorStr =
            ResourceUtil.getString(RESOURCE_BUNDLE_NAME,
                                   "compatibilityError.VmValidationError",
                                   new String[] {validate.error.getMessage()},
                                   getClass().getClassLoader());
         generalCompatibilityResult.addErrorMessage(errorStr);
         generalCompatibilityResult.vmCloneSpec = null;
         compatibilityResultsList.add(generalCompatibilityResult);
         validationResult.result =
               compatibilityResultsList.toArray(new CompatibilityResult[compatibilityResultsList.size()]);
      }
      // If the clone specification passed validation performs further steps
      else {
         Map<ManagedObjectReference, CompatibilityResult> compatibilityResults =
               createHostCompatibilityResults((Result[]) validate.result);
         compatibilityResultsList = addHostNameToCompatibilityResult(compatibilityResults);
         validationResult.result =
               compatibilityResultsList.toArray(new CompatibilityResult[compatibilityResultsList.size()]);
      }
      return validationResult;
   }

   /**
    * Null input or null entries give no results. A Result with an error or warning is formatted
    * into messages; one with neither gets an empty CompatibilityResult. Entries are keyed by host,
    * so two Results for the same host leave only the later one.
    */
   private Map<ManagedObjectReference, CompatibilityResult>
         createHostCompatibilityResults(Result[] results) {
      Map<ManagedObjectReference, CompatibilityResult> compatibilityResults =
            new HashMap<ManagedObjectReference, CompatibilityResult>();
      if (results != null) {
         for (Result result : results) {
            if (result != null) {
               CompatibilityResult tempCompatibilityResult = new CompatibilityResult();
               if (result.getError() != null || result.getWarning() != null) {
                  tempCompatibilityResult = ValidationResultFormatter.format(result);
               }
               tempCompatibilityResult.host = result.getHost();
               compatibilityResults.put(result.getHost(), tempCompatibilityResult);
            }
         }
      }
      return compatibilityResults;
   }

   private List<CompatibilityResult>
         addHostNameToCompatibilityResult(Map<ManagedObjectReference, CompatibilityResult> compatibilityResults)
               throws Exception {
      Set<ManagedObjectReference> hosts = compatibilityResults.keySet();
      // All host names are fetched in one query. The query is skipped for an empty map, and then
      // an empty list is returned.
      if (compatibilityResults.size() > 0) {
         PropertyValue[] hostsProperties = _queryExecutor.getProperties(hosts.toArray(new Object[hosts.size()]),
                                                                        new String[] {"name"});
         for (PropertyValue property : hostsProperties) {
            // Each returned value is matched back to its result through resourceObject, which is
            // the host reference used as the map key.
            compatibilityResults.get(property.resourceObject).hostName = (String) property.value;
         }
      }
      // The list follows HashMap iteration order, not the order of the original results.
      return new ArrayList<CompatibilityResult>(compatibilityResults.values());
   }

   private boolean provisioningTypeIsClone(VmProvisioningType provisioningType) {
      // These four provisioning types are the only ones that trigger clone validation.
      return (provisioningType == VmProvisioningType.cloneTemplateToVm ||
              provisioningType == VmProvisioningType.cloneVmToVm ||
              provisioningType == VmProvisioningType.cloneVmToTemplate ||
              provisioningType == VmProvisioningType.cloneTemplateToTemplate);
   }

   /**
    * Checks if public key is set for required types of guest operation systems and
    * the given {@link CustomizationSpecManager}
    * @param cstManager CustomizationSpecManager
    * @param specItem {@link CustomizationSpecItem}
    */
   private boolean checkPublicKey(CustomizationSpecManager cstManager, CustomizationSpecItem specItem) {
      // Only Windows specs that don't use SysprepText are compared against the manager's encryption key.
      if ("Windows".equalsIgnoreCase(specItem.info.type) && !(specItem.spec.identity instanceof SysprepText)) {
         // Arrays.equals treats two null keys as equal and a single null key as different, so an
         // unset key on both sides passes.
         byte[] key = cstManager.getEncryptionKey();
         if (!Arrays.equals(key, specItem.spec.encryptionKey)) {
            return false;
         }
      }
      return true;
   }

   /**
    * @param spec - The customization Specification that is being checked for typical network setting.
    *
    * Checks if the customization specification has any particular network setting, or only DHCP.
    */
   private boolean checkTypicalNetworkSettings(Specification spec) {
      // Check if no nic set.
      if (ArrayUtil.isNullOrEmpty(spec.nicSettingMap)) {
         // A spec with no NIC mappings counts as typical, so it gets expanded to DHCP for every
         // card.
         return true;
      }

      // Check if there is more than one nic.
      if (spec.nicSettingMap.length > 1) {
         // More than one mapping is never typical, even if every one of them only uses DHCP.
         return false;
      }

      // Check the conditions for only one adapter.
      IPSettings adapter = spec.nicSettingMap[0].adapter;

      // A single mapping whose adapter is null is not typical, so the method returns false.
      if (adapter != null) {
         // DHCP is set and no other adapter settings are set.
         if (adapter.ip != null &&
             adapter.ip instanceof DhcpIpGenerator &&
             (ArrayUtil.isNullOrEmpty(adapter.dnsServerList)) &&
             ArrayUtil.isNullOrEmpty(adapter.gateway) &&
             StringUtil.isNullOrEmpty(adapter.primaryWINS) &&
             StringUtil.isNullOrEmpty(adapter.secondaryWINS) &&
             StringUtil.isNullOrEmpty(adapter.subnetMask))
         {
            // One DHCP mapping with no DNS, gateway, WINS or subnet values is treated the same as
            // having no mapping at all.
            return true;
         }
      }
      return false;
   }

   /**
    * @param vmRef
    *           - The VirtualMachine corresponding to this ManagedObjectReference is checked for ether cards.
    *
    * @return The number ether cards that belong to the VirtualMachine.
    */
   private int countNics(ManagedObjectReference vmRef) throws Exception {
      int count = 0;

      // The whole config is read through _dataService; a VM with no config counts as having 0
      // cards.
      ConfigInfo config = (ConfigInfo) QueryUtil.getProperty(_dataService, vmRef, "config");
      if (config == null) {
         return 0;
      }

      VirtualDevice[] devices = config.hardware.device;
      if (devices == null) {
         return 0;
      }

      for (VirtualDevice device : devices) {
         // instanceof also counts every subclass of VirtualEthernetCard. For example, devices made
         // of a disk, a controller and two network adapters give 2.
         if (device instanceof VirtualEthernetCard) {
            ++count;
         }
      }

      return count;
   }

   /**
    * @param spec - The customization Specification that must be changed.
    * @param nicCount - The number of ether cards that corresponds to this customization specification.
    *
    *
    * Changes the IpGeneratorType to DHCP and IPV6 DHCP for every ether card.
    * In this way is guaranteed that if there is no ether card specific setting in the customization specification,
    * they will be set to default DHCP and IPV6 DHCP.
    */
   private void updateCustomizationToUseStandardNetworkSettings (Specification spec, int nicCount) {
      // The old mapping array is discarded and replaced. For example, a nicCount of 2 yields two
      // fresh mappings, each with DHCP for IPv4 and a one-element IPv6 generator array holding
      // DHCP; a count of 0 yields an empty array.
      spec.nicSettingMap = new AdapterMapping[nicCount];
      for (int i = 0; i < nicCount; i++) {
         spec.nicSettingMap[i] = new AdapterMapping();
         spec.nicSettingMap[i].adapter = new IPSettings();
         spec.nicSettingMap[i].adapter.ip = new DhcpIpGenerator();
         spec.nicSettingMap[i].adapter.ipV6Spec = new IPSettings.IpV6AddressSpec();
         spec.nicSettingMap[i].adapter.ipV6Spec.ip = new IpV6Generator[1];
         spec.nicSettingMap[i].adapter.ipV6Spec.ip[0] = new DhcpIpV6Generator();
      }
   }

   /**
    * Checks whether the given entity is a vApp or has a vApp among its ancestors.
    * @param testObject
    * @return true if the entity or one of its ancestors is a vApp
    */
   private static boolean isVAppRelated(ManagedObjectReference testObject) {
      try {
         // The walk stops at a null parent, which is reached above the top of the inventory, and
         // there it returns false.
         if(testObject == null) {
            return false;
         }

         ManagedEntity entity = (ManagedEntity) ManagedObjectUtil.getManagedObject(testObject);
         if (VirtualApp.class.isInstance(entity)) {
            return true;
         }

         // Recurses one level per ancestor. For example, a pool whose parent is a vApp returns
         // true on the second call.
         return isVAppRelated(entity.getParent());
      } catch(Exception exc) {
         // A lookup failure is logged and treated as not vApp related, which sends registration
         // down the folder path.
         _logger.error("Error encountered in checking for related vApp.", exc);
      }
      return false;
   }

   /**
    * Gets the StorageResourceManager
    *
    * @param managedObjectRef
    */
   private StorageResourceManager getStorageResourceManager(ManagedObjectReference managedObjectRef)
         throws Exception {
      // The manager is taken from the server that owns the reference, found through its server
      // GUID, so recommendations go to the right server.
      String serverGuid = managedObjectRef.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serverGuid);
      ServiceInstanceContent content = vcService.getServiceInstanceContent();

      StorageResourceManager storageManager = (StorageResourceManager)
            ManagedObjectUtil.getManagedObject(content.storageResourceManager);
      return storageManager;
   }

   /**
    * Localizes a string
    *
    * @param key
    * @return The corresponding locale-specific string
    */
   private String getLocalizedString(String key) {
      // Looks up the key in the class's bundle with this class's loader, the same way
      // cloneValidation builds its error text.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME,
                                    key,
                                    this.getClass().getClassLoader());
   }
}
