/*
 * Carries out virtual machine changes and checks, each picked by the type of its spec argument
 * through overloaded add, apply, remove and validate methods. Each change becomes a direct call on
 * a vCenter managed object, a scheduled task, or a vAPI call. Immediate operations store the
 * returned task reference on an OperationResult. The Deferred variants build a scheduler
 * MethodAction naming a server method and either update the scheduled task the caller names or
 * create a new one. Most operations catch failures and return them as the result's error instead
 * of throwing. Clone and customize share helpers that widen a single DHCP adapter setting to one
 * DHCP adapter per NIC and encrypt Sysprep passwords, and the clone checks build per-host
 * compatibility results with host names resolved.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.content.library.item.ChangesTypes;
import com.vmware.vcenter.vm_template.library_items.Versions;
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
import com.vmware.vim.binding.vim.fault.CannotAccessNetwork;
import com.vmware.vim.binding.vim.fault.CannotAccessVmDevice;
import com.vmware.vim.binding.vim.fault.CannotUseNetwork;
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
import com.vmware.vim.binding.vim.vm.customization.Password;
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
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vsphere.client.vapi.tasks.VapiAsyncCallback;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;
import com.vmware.vsphere.client.vm.CompatibilityCheck;
import com.vmware.vsphere.client.vm.TemplateDeleteSpec;
import com.vmware.vsphere.client.vm.VmCloneGOScSpec;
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
import com.vmware.vsphere.client.vm.customizations.VmCustomizationPasswordEncryptionSpec;
import com.vmware.vsphere.client.vm.customizations.impl.VmCustomizationPasswordService;
import com.vmware.vsphere.client.vm.customizations.impl.VmCustomizationSpecService;
import com.vmware.vsphere.client.vm.ft.VmCreateSecondarySpec;
import com.vmware.vsphere.client.vm.ft.VmDisableSecondarySpec;
import com.vmware.vsphere.client.vm.ft.VmEnableSecondarySpec;
import com.vmware.vsphere.client.vm.ft.VmRestartSecondarySpec;
import com.vmware.vsphere.client.vm.ft.VmTestFailoverSpec;
import com.vmware.vsphere.client.vm.ft.VmTurnOffFtSpec;
import com.vmware.vsphere.client.vm.model.VappStorageSpecPair;
import com.vmware.vsphere.client.vm.powerops.VmPowerStateSpec;
import com.vmware.vsphere.client.vm.powerops.impl.VmPowerOpManager;
import com.vmware.vsphere.client.vm.storageDrs.VmRecommendationsSpec;
import com.vmware.vsphere.client.vm.storageDrs.impl.StoragePlacementSpecBuilder;
import com.vmware.vsphere.client.vm.storageDrs.impl.StorageRecommendationsValidator;
import com.vmware.vsphere.client.vm.tools.VmToolsInstallerSpec;
import com.vmware.vsphere.client.vm.tools.impl.VmToolsManager;
import com.vmware.vsphere.client.vm.util.Util;
import com.vmware.vsphere.client.vm.version.VmHwVersionSpec;
import com.vmware.vsphere.client.vm.version.impl.VmHwVersionManager;
import com.vmware.vsphere.client.vmui.provisioning.ComputeResourceCompatibilityCheckSpec;
import com.vmware.vsphere.client.vmui.provisioning.ComputeResourceCompatibilityResult;
import com.vmware.vsphere.client.vmui.provisioning.ComputeResourceCompatibilityValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Implements several mutation operations on VirtualMachines.</p>
 */
public class VmMutationProvider implements MutationProvider {
    /**
     * Bundle that getLocalizedString reads from; only the registration errors for a bad resource
     * pool or host use it.
     */
    private static final String RESOURCE_BUNDLE_NAME = "vmservice";
    private final static Log _logger = LogFactory.getLog(VmMutationProvider.class);

    /**
     * Property path on the content library change info type, compared against the template's
     * global id to find the library item that backs a VM template.
     */
    private static final String VM_TEMPLATE_PROP = "com.vmware.content.library.item.ChangesTypes.Info/vmTemplateId";
    /**
     * Fetched by the template removal query and read back in deleteVersion as the version to
     * delete.
     */
    private static final String VERSION_PROP = "com.vmware.content.library.item.ChangesTypes.Info/version";
    /**
     * Fetched together with the version property and read back in deleteVersion as the library
     * item id passed to the vAPI delete.
     */
    private static final String LIBRARY_ITEM_PROP = "com.vmware.content.library.item.ChangesTypes.Info/libraryItemId";

    /**
     * Used for property lookups on VMs, such as config and cluster, and passed to the scheduling
     * helper when a new scheduled task is created.
     */
    private final DataService _dataService;
    /**
     * Given to each VmPowerOpManager, and used directly only to watch the task returned by
     * enableSecondary.
     */
    private final TaskMonitor _taskMonitor;
    /**
     * Not used here except to build each VmPowerOpManager.
     */
    private final LegacyAuthorizationService _authService;
    private final ServiceLocatorFactory _serviceLocatorFactory;
    private final ComputeResourceCompatibilityValidator _computeResourceCompatibilityValidator;
    /**
     * Gives the per-host clone compatibility results, used by validate for a VmCloneSpec and by
     * cloneValidation.
     */
    private final DrsStorageRecommendationValidator _drsStorageRecommendationValidator;
    /**
     * Runs the template lookup query in remove(TemplateDeleteSpec) and the batched host name
     * lookup in addHostNameToCompatibilityResult.
     */
    private QueryExecutor _queryExecutor;
    private QuerySpecBuilder _querySpecBuilder;
    /**
     * vAPI service used by deleteVersion to delete a template version from its library item.
     */
    private Versions _versionsService;
    private final VmCustomizationPasswordService _vmCustomizationPasswordService;
    private final VmCustomizationSpecService _vmCustomizationSpecService;
    /**
     * Set through setVapiTaskMonitor rather than the constructor, so deleteVersion depends on that
     * setter having run first; it backs the callback that yields the delete task.
     */
    private VapiTaskMonitor _vapiTaskMonitor;

    /**
     * Stores every collaborator except the vAPI task monitor, which has its own setter.
     */
    public VmMutationProvider(DataService dataService,
            TaskMonitor taskMonitor,
            LegacyAuthorizationService authService,
            ServiceLocatorFactory serviceLocatorFactory,
            ComputeResourceCompatibilityValidator computeResourceCompatibilityValidator,
            DrsStorageRecommendationValidator drsStorageRecommendationValidator,
            QueryExecutor queryExecutor,
            QuerySpecBuilder querySpecBuilder,
            Versions versionsService,
            VmCustomizationPasswordService vmCustomizationPasswordService,
            VmCustomizationSpecService vmCustomizationSpecService) {
        _dataService = dataService;
        _taskMonitor = taskMonitor;
        _authService = authService;
        _serviceLocatorFactory = serviceLocatorFactory;
        _computeResourceCompatibilityValidator = computeResourceCompatibilityValidator;
        _drsStorageRecommendationValidator = drsStorageRecommendationValidator;
        _queryExecutor = queryExecutor;
        _querySpecBuilder = querySpecBuilder;
        _versionsService = versionsService;
        _vmCustomizationPasswordService = vmCustomizationPasswordService;
        _vmCustomizationSpecService = vmCustomizationSpecService;
    }

    public void setVapiTaskMonitor(VapiTaskMonitor vapiTaskMonitor) {
        _vapiTaskMonitor = vapiTaskMonitor;
    }

    /**
     * Runs a shared null check on the spec first, then sends the create to the folder or to the
     * vApp resource pool, depending on parentType. The folder branch needs both folder and pool
     * and calls Folder.createVm with pool and host. The vApp branch needs only pool and calls
     * ResourcePool.createVm with host. In both branches the result entity is the parent and the
     * task is the server's create task. Any parentType other than the two handled, including null,
     * ends with an unsupported parent type fault.
     */
    public OperationResult add(VmCreateSpec spec) {
        // Called with no property names, so only the null spec case can fail here.
        OperationResult result = checkSpec(spec);
        if (result.error != null) {
            return result;
        }
        if (spec.parentType == VmParentType.folder) {
            // Swaps in a new result object, which is why the entity is set only after this check
            // passes.
            result = checkSpec(spec, "folder", "pool");
            if (result.error != null) {
                return result;
            }

            result.entity = spec.folder;
            try {
                ConfigSpec cs = ConfigSpecBuilder.createSpec(spec.spec);
                // The escaped name is written back into the built ConfigSpec, so the server gets
                // the escaped form, not the caller's raw name.
                cs.name = MixedUtil.escapeVimEntityNameSpecialChars(cs.name);
                Folder folder = (Folder)ManagedObjectUtil.getManagedObject(spec.folder);
                ManagedObjectReference task = folder.createVm(cs, spec.pool, spec.host);
                result.task = task;
            } catch (Exception e) {
                _logger.error("Could not create VM in folder", e);
                result.error = MixedUtil.getMethodFault(e);
            }

            return result;
        } else if (spec.parentType == VmParentType.vapp) {
            // The pool is checked inline here; the entity is set to that null pool, so the fault
            // comes back with no entity.
            if (spec.pool == null) {
                _logger.error("VmCreateSpec.pool cannot be null");

                result.entity = spec.pool;
                result.error = Util.getInvalidEntityFault();
                return result;
            }

            result.entity = spec.pool;
            try {
                ConfigSpec cs = ConfigSpecBuilder.createSpec(spec.spec);
                ResourcePool pool = (ResourcePool)ManagedObjectUtil.getManagedObject(spec.pool);
                ManagedObjectReference task = pool.createVm(cs, spec.host);
                result.task = task;
            } catch (Exception e) {
                _logger.error("Could not create VM in resource pool", e);
                result.error = MixedUtil.getMethodFault(e);
            }
            return result;
        }

        // Reached for any parentType the two branches above do not handle.
        result.error = new MethodFault("Unsupported parent type");
        return result;
    }

    /**
     * Scheduled form of add(VmCreateSpec). Instead of calling the server now, it wraps the built
     * ConfigSpec in a MethodAction naming the server method and stores it in a scheduler task.
     * When scheduleSpec.scheduledTask is set, that scheduled task is updated. Otherwise a new one
     * is created on the folder or pool. The result entity is the scheduled task reference, and no
     * task is returned.
     */
    public OperationResult addDeferred(VmCreateSpec spec, ScheduledTaskSpec scheduleSpec)
            throws Exception {
        OperationResult result = checkSpec(spec);
        if (result.error != null) {
            return result;
        }
        if (spec.parentType == VmParentType.folder) {
            result = checkSpec(spec, "folder", "pool");
            if (result.error != null) {
                return result;
            }

            try {
                ConfigSpec cs = ConfigSpecBuilder.createSpec(spec.spec);
                cs.name = MixedUtil.escapeVimEntityNameSpecialChars(cs.name);
                com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
                        SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);

                // The argument array follows the server method's parameter order (config, pool,
                // host); a different order would be stored as given and break when the task runs.
                vcTaskSpec.action = SchedulingUtil.newMethodAction("CreateVM_Task", new Object[] { cs,
                        spec.pool, spec.host });

                // A non-null scheduledTask means the caller is editing an existing schedule, so
                // its spec is replaced instead of adding a second task.
                if (scheduleSpec.scheduledTask != null) {
                    result.entity = SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
                } else {
                    result.entity = SchedulingUtil.createVcScheduledTask(_dataService,
                            spec.folder, vcTaskSpec);
                }
            } catch (Exception e) {
                _logger.error("addDeffered", e);
                result.error = MixedUtil.getMethodFault(e);
            }

            return result;
        } else if (spec.parentType == VmParentType.vapp) {
            // Unlike the immediate vApp path, the pool check here goes through checkSpec, so a
            // missing pool gets the VmCreateSpec.pool fault.
            result = checkSpec(spec, "pool");
            if (result.error != null) {
                return result;
            }

            try {
                ConfigSpec cs = ConfigSpecBuilder.createSpec(spec.spec);
                com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
                        SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);

                // The child VM method takes only the config and host, because the resource pool
                // that owns the scheduled task is the parent.
                vcTaskSpec.action = SchedulingUtil.newMethodAction("CreateChildVM_Task", new Object[] {
                        cs, spec.host });

                if (scheduleSpec.scheduledTask != null) {
                    result.entity = SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
                } else {
                    result.entity = SchedulingUtil.createVcScheduledTask(_dataService,
                            spec.pool, vcTaskSpec);
                }
            } catch (Exception e) {
                _logger.error("Could not create VM in resource pool", e);
                result.error = MixedUtil.getMethodFault(e);
            }

            return result;
        }

        result.error = new MethodFault("Unsupported parent type");
        return result;
    }

    /**
     * The checks run in order (source VM, no storage profile on vmSpec, target folder) and the
     * first failure returns a result with only an invalid entity fault. A passing spec gets an
     * empty result that the caller goes on to fill.
     */
    private OperationResult checkSpec(VmCloneSpec vmCloneSpec) {
        OperationResult result = new OperationResult();

        if (vmCloneSpec.vm == null) {
            _logger.error("VmCloneSpec.vm cannot be null");
            result.error = Util.getInvalidEntityFault("VmCloneSpec.vm");
            return result;
        }

        if (vmCloneSpec.vmSpec != null && vmCloneSpec.vmSpec.profile != null) {
            _logger.error("VmCloneSpec.vmSpec.profile cannot be set");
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
     * A null spec always fails first. Each property name given is then checked in order, and the
     * first missing field returns its fault. With no names the varargs array is empty, not null,
     * so only the null spec check applies. Names other than "folder" and "pool" are ignored.
     */
    private OperationResult checkSpec(VmCreateSpec spec, String... properties) {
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
     * Clones the source VM into the target folder under the escaped name. When vmSpec is set, its
     * built ConfigSpec replaces cloneSpec.config, so cloneSpec must be non-null in that case. Any
     * vApp config the caller put in the original config is carried over into the new one. A
     * customization spec is adjusted before the call: simple DHCP networking is widened to one
     * adapter per source NIC, and Sysprep passwords are encrypted on request. The result entity is
     * the source VM and the task is the clone task.
     */
    public OperationResult add(VmCloneSpec vmCloneSpec) {
        OperationResult result = checkSpec(vmCloneSpec);
        if (result.error != null) {
            return result;
        }

        result.entity = vmCloneSpec.vm;

        try {
            // The vApp config is saved before the next step, which replaces the whole config
            // object and would otherwise drop it.
            VmConfigSpec vAppConfig = null;
            if ((vmCloneSpec.cloneSpec != null) && (vmCloneSpec.cloneSpec.config != null)) {
                vAppConfig = vmCloneSpec.cloneSpec.config.vAppConfig;
            }

            if (vmCloneSpec.vmSpec != null) {
                vmCloneSpec.cloneSpec.config = ConfigSpecBuilder.buildSpec(vmCloneSpec.vmSpec);

                // the file locations are not passed on to the clone
                vmCloneSpec.cloneSpec.config.files = null;
            }

            if (vAppConfig != null) {
                // Creates a config object to hold the vApp config if none is present at this
                // point.
                if (vmCloneSpec.cloneSpec.config == null) {
                    vmCloneSpec.cloneSpec.config = new ConfigSpec();
                }
                vmCloneSpec.cloneSpec.config.vAppConfig = vAppConfig;
            }

            // Runs after the config is final, so whatever this helper writes into the spec is part
            // of what the clone call sends.
            Util.populateSpecWithXvcInfo(vmCloneSpec, true, _dataService, _serviceLocatorFactory);

            String name = MixedUtil.escapeVimEntityNameSpecialChars(vmCloneSpec.name);
            if (vmCloneSpec.cloneSpec.customization != null) {
              // Example: a customization with one DHCP adapter and no DNS, gateway or subnet, for
              // a source VM with three NICs, becomes three DHCP adapter mappings before cloning.
              if (checkTypicalNetworkSettings(vmCloneSpec.cloneSpec.customization)) {
                  int nicCount = countNics(vmCloneSpec.vm);
                  updateCustomizationToUseStandardNetworkSettings(vmCloneSpec.cloneSpec.customization, nicCount);
              }

              // The encryption key comes from the customization spec manager of the source VM's
              // server, so the encrypted passwords match that server.
              encryptCustomizationPasswordIfNecessary(
                      (CustomizationSpecManager) _vmCustomizationSpecService
                              .getCustomizationSpecManager(vmCloneSpec.vm.getServerGuid()).getManagedObject(),
                      vmCloneSpec.cloneSpec.customization,
                      vmCloneSpec.passwordEncryption);
            }

            VirtualMachine vm =
                    (VirtualMachine)ManagedObjectUtil.getManagedObject(vmCloneSpec.vm);
            ManagedObjectReference task = vm.clone(
                    vmCloneSpec.folder,
                    name,
                    vmCloneSpec.cloneSpec);

            result.task = task;
        } catch (Exception e) {
            result.error = MixedUtil.getMethodFault(e);
        }
        return result;
    }

    /**
     * Scheduled form of the clone. The vmSpec config is built and stripped of file locations as in
     * add, and the name is escaped. The spec is then stored in a CloneVM_Task action, either
     * replacing an existing scheduled task or creating a new one on the source VM. The result
     * entity ends up being the scheduled task reference, not the source VM set first.
     */
    public OperationResult addDeferred(VmCloneSpec vmCloneSpec, ScheduledTaskSpec schedulingSpec) {
        OperationResult result = checkSpec(vmCloneSpec);
        if (result.error != null) {
            return result;
        }

        result.entity = vmCloneSpec.vm;

        try {
            if (vmCloneSpec.vmSpec != null) {
                vmCloneSpec.cloneSpec.config = ConfigSpecBuilder.buildSpec(vmCloneSpec.vmSpec);

                // the file locations are not passed on to the clone
                vmCloneSpec.cloneSpec.config.files = null;
            }

            Util.populateSpecWithXvcInfo(vmCloneSpec, true, _dataService, _serviceLocatorFactory);

            String name = MixedUtil.escapeVimEntityNameSpecialChars(vmCloneSpec.name);

            ManagedObjectReference entity = null;
            // Existing schedules are updated in place; otherwise a new scheduled task is created
            // on the source VM.
            if (schedulingSpec.scheduledTask != null) {
                entity = addDeferredExisting(vmCloneSpec.vm,
                        name,
                        vmCloneSpec.folder,
                        vmCloneSpec.cloneSpec,
                        schedulingSpec);
            } else {
                entity = addDeferredNew(vmCloneSpec.vm,
                        name,
                        vmCloneSpec.folder,
                        vmCloneSpec.cloneSpec,
                        schedulingSpec);
            }
            result.entity = entity;

        } catch (Exception e) {
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

    /**
     * Builds the server-side scheduler spec from the client schedule and replaces the action of
     * the scheduled task named in scheduleSpec with a CloneVM_Task action whose arguments are
     * folder, name and clone spec, in that order. Returns the scheduled task reference from the
     * update call.
     */
    private ManagedObjectReference addDeferredExisting(ManagedObjectReference vm,
            String name,
            ManagedObjectReference folder,
            CloneSpec cloneSpec,
            ScheduledTaskSpec scheduleSpec)
            throws Exception {
        com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
                SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);

        MethodAction action = SchedulingUtil.newMethodAction(
                "CloneVM_Task",
                new Object[] { folder, name, cloneSpec });
        vcTaskSpec.action = action;

        return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
    }

    /**
     * Same CloneVM_Task action as for an existing schedule, but a new scheduled task is created
     * with the source VM as the entity it runs against. That VM receives the clone call when the
     * task fires.
     */
    private ManagedObjectReference addDeferredNew(ManagedObjectReference vm,
            String name,
            ManagedObjectReference folder,
            CloneSpec cloneSpec,
            ScheduledTaskSpec scheduleSpec)
            throws Exception {
        com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
                SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);

        MethodAction action = SchedulingUtil.newMethodAction(
                "CloneVM_Task",
                new Object[] { folder, name, cloneSpec });
        vcTaskSpec.action = action;

        return SchedulingUtil.createVcScheduledTask(_dataService,
                vm, vcTaskSpec);
    }

    /**
     * Applies storage placement recommendations through the storage resource manager of the server
     * that owns spec.moRef. A null spec, or a null or empty recommendation list, is refused before
     * any server call. The result carries the apply task and no entity.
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
     * Registers an existing VM file at spec.path under the escaped name. The pool and host, when
     * given, must resolve to managed objects; otherwise an IllegalArgumentException with a
     * localized message is thrown and caught, and becomes the result's fault. When the pool is a
     * vApp or lies inside one, registration goes through that pool and asTemplate is not passed.
     * Otherwise it goes through the folder. No entity is set on the result.
     */
    public OperationResult add(VmRegistrationSpec spec) {
        OperationResult opResult = new OperationResult();
        ResourcePool rp = null;
        String errorMessage = null;

        try {
            Folder folder = (Folder)ManagedObjectUtil.getManagedObject(
                    spec.folder);

            // A null pool skips this check and, in the isVAppRelated call below, counts as not
            // part of a vApp.
            if (spec.pool != null) {
                rp = (ResourcePool)ManagedObjectUtil.getManagedObject(spec.pool);
                if (rp == null) {
                    errorMessage = getLocalizedString("error.badresourcePool");
                    throw new IllegalArgumentException(errorMessage);
                }
            }

            if (spec.host != null) {
                HostSystem host = (HostSystem)ManagedObjectUtil
                        .getManagedObject(spec.host);
                if (host == null) {
                    errorMessage = getLocalizedString("error.badHost");
                    throw new IllegalArgumentException(errorMessage);
                }
            }
            String name = MixedUtil.escapeVimEntityNameSpecialChars(spec.name);

            // isVAppRelated walks up from the pool through its parents, so a plain resource pool
            // nested under a vApp also takes this path.
            if (isVAppRelated(spec.pool)) {
                ResourcePool pool = (ResourcePool)ManagedObjectUtil.getManagedObject(spec.pool);
                opResult.task = pool.registerVm(spec.path, name, spec.host);
            } else {
                opResult.task = folder.registerVm(
                        spec.path, name, spec.asTemplate, spec.pool, spec.host);
            }
        } catch (Exception e) {
            opResult.error = MixedUtil.getMethodFault(e);
        }
        return opResult;
    }

    /**
     * Asks the primary VM to create its fault tolerance secondary on spec.host using
     * spec.configSpec, and returns that task with the primary as entity.
     */
    public OperationResult apply(ManagedObjectReference vm, VmCreateSecondarySpec spec) {
        OperationResult result = new OperationResult();
        result.entity = vm;
        try {
            VirtualMachine primaryVm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vm);
            result.task = primaryVm.createSecondaryEx(spec.host, spec.configSpec);
        } catch (Exception e) {
            _logger.error("Could not create secondary VM", e);
            result.error = MixedUtil.getMethodFault(e);
        }
        return result;
    }

    public OperationResult apply(ManagedObjectReference vm, VmTurnOffFtSpec spec) {
        OperationResult result = new OperationResult();
        result.entity = vm;
        try {
            VirtualMachine primaryVm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vm);
            // The spec carries no fields that are used; the call needs only the VM.
            result.task = primaryVm.turnOffFaultTolerance();
        } catch (Exception e) {
            _logger.error("Could not turn off fault tolerance for virtual machine.", e);
            result.error = MixedUtil.getMethodFault(e);
        }
        return result;
    }

    /**
     * Finds the VM's secondary through Util.getSecondaryVmRef and asks the primary to enable it,
     * passing null as the second argument. Unlike the other fault tolerance operations here, the
     * task is also handed to _taskMonitor before it is returned.
     */
    public OperationResult apply(ManagedObjectReference vm, VmEnableSecondarySpec spec) {
        OperationResult result = new OperationResult();
        result.entity = vm;
        try {
            VirtualMachine primaryVm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vm);
            ManagedObjectReference secondaryVmRef = Util.getSecondaryVmRef(_dataService, vm);

            ManagedObjectReference task = primaryVm.enableSecondary(secondaryVmRef, null);
            _taskMonitor.monitorTask(task);
            result.task = task;
        } catch (Exception e) {
            _logger.error("Could not enable secondary virtual machine.", e);
            result.error = MixedUtil.getMethodFault(e);
        }
        return result;
    }

    /**
     * Finds the secondary the same way as enable and asks the primary to disable it; the task goes
     * back unmonitored.
     */
    public OperationResult apply(ManagedObjectReference vm, VmDisableSecondarySpec spec) {
        OperationResult result = new OperationResult();
        result.entity = vm;

        try {
            VirtualMachine primaryVm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vm);
            ManagedObjectReference secondaryVmRef = Util.getSecondaryVmRef(_dataService, vm);

            result.task = primaryVm.disableSecondary(secondaryVmRef);
        } catch (Exception e) {
            _logger.error("Could not disable secondary virtual machine.", e);
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

    /**
     * Runs makePrimary on the VM's secondary and marks the effect as delayed, so the result
     * reports that the change does not show at once.
     */
    public OperationResult apply(ManagedObjectReference vm, VmTestFailoverSpec spec) {
        OperationResult result = new OperationResult();

        result.entity = vm;

        try {
            VirtualMachine primaryVm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vm);
            ManagedObjectReference secondaryVmRef = Util.getSecondaryVmRef(_dataService, vm);

            result.task = primaryVm.makePrimary(secondaryVmRef);

            result.effect = new OperationEffect();
            result.effect.isDelayed = true;
        } catch (Exception e) {
            _logger.error("Could not test fault tolerance for virtual machine.", e);
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

    /**
     * Runs terminateFaultTolerantVM on the VM's secondary and marks the effect as delayed, as the
     * failover test does.
     */
    public OperationResult apply(ManagedObjectReference vm, VmRestartSecondarySpec spec) {
        OperationResult result = new OperationResult();
        result.entity = vm;

        try {
            VirtualMachine primaryVm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vm);
            ManagedObjectReference secondaryVmRef = Util.getSecondaryVmRef(_dataService, vm);

            result.task = primaryVm.terminateFaultTolerantVM(secondaryVmRef);

            result.effect = new OperationEffect();
            result.effect.isDelayed = true;
        } catch (Exception e) {
            _logger.error("Could not restart secondary virtual machine.", e);
            result.error = MixedUtil.getMethodFault(e);
        }
        return result;
    }

    /**
     * A new VmPowerOpManager is built on each call from the shared services; all per-entity work
     * and results come from it.
     */
    public OperationResult[] applyOnMultiEntity(ManagedObjectReference[] entities,
            VmPowerStateSpec spec) {
        VmPowerOpManager powerOpManager =
                new VmPowerOpManager(_dataService, _taskMonitor, _authService);
        return powerOpManager.applyPowerOp(entities, spec);
    }

    /**
     * Schedules one power operation task per entity. The spec is checked and mapped to a server
     * method name first. If it is invalid, a single result with the fault comes back however many
     * entities were given. Each entity then gets its own task, named from the original task name,
     * its index and the total, and placed at the same index of the result. Exceptions from the
     * power op manager are not caught here, so they stop the loop and leave this method.
     */
    public OperationResult[] applyOnMultiEntityDeferred(ManagedObjectReference[] entities,
            VmPowerStateSpec spec, ScheduledTaskSpec scheduleSpec)
            throws Exception {
        String operationId = null;
        try {
            Util.validatePowerStateSpec(spec);
            operationId = getMethodName(spec);
        } catch (IllegalArgumentException ex) {
            _logger.error("Invalid parameters to applyOnMultiEntityDeferred", ex);
            OperationResult result = new OperationResult();
            result.error = MixedUtil.getMethodFault(ex);
            return new OperationResult[] { result };
        }

        OperationResult[] result = new OperationResult[entities.length];
        VmPowerOpManager powerOpManager =
                new VmPowerOpManager(_dataService, _taskMonitor, _authService);

        // scheduleSpec.name is overwritten on each pass below, so the caller's name is kept to
        // build every batch name from; after the loop the spec holds the last formatted name.
        String origTaskName = scheduleSpec.name; // Maintain original name in case of Batch operation
        for (int i = 0; i < result.length; i++) {
            OperationResult currentResult = new OperationResult();

            scheduleSpec.name = SchedulingUtil.formatTaskNameForBatch(origTaskName, i, result.length);

            ManagedObjectReference scheduledTaskRef = null;
            // Whether an existing task is edited or new tasks are created is decided once per
            // batch by the shared scheduleSpec.
            if (scheduleSpec.scheduledTask != null) {
                scheduledTaskRef =
                        powerOpManager.applyEntityDeferredExisting(entities[i],
                                spec,
                                scheduleSpec,
                                operationId);
            } else {
                scheduledTaskRef =
                        powerOpManager.applyEntityDeferredNew(entities[i],
                                spec,
                                scheduleSpec,
                                operationId);
            }

            currentResult.entity = scheduledTaskRef;

            result[i] = currentResult;
        }
        return result;
    }

    /**
     * Maps the desired power state to a server method name. poweredOn with reset gives
     * ResetVM_Task for a hard op and RebootGuest otherwise; poweredOn without reset gives
     * PowerOnVM_Task. poweredOff gives PowerOffVM_Task for hard and ShutdownGuest otherwise;
     * suspended gives SuspendVM_Task. A powerOpType other than hard, including null, takes the
     * guest path. Any other state throws IllegalArgumentException, which the caller turns into a
     * fault.
     */
    private String getMethodName(VmPowerStateSpec spec) {
        String operationId = null;
        switch (spec.powerState) {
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
        case poweredOff:
            if (spec.powerOpType == VmPowerStateSpec.PowerOpType.hard) {
                operationId = "PowerOffVM_Task";
            } else {
                operationId = "ShutdownGuest";
            }
            break;
        case suspended:
            operationId = "SuspendVM_Task";
            break;
        default:
            throw new IllegalArgumentException(
                    Util.getLocalizedString("error.unrecognizedPowerOp"));
        }

        return operationId;
    }

    public OperationResult apply(ManagedObjectReference vmRef, VmToolsInstallerSpec spec) {
        return VmToolsManager.apply(vmRef, spec);
    }

    public OperationResult apply(ManagedObjectReference entity, VmHwVersionSpec spec) {
        return VmHwVersionManager.apply(entity, spec);
    }

    /**
     * Reconfigures with a ConfigSpec that sets only annotation, so no other VM setting is sent.
     * The asserts act only when assertions are enabled; otherwise a null argument fails inside the
     * try and becomes a fault.
     */
    public OperationResult apply(ManagedObjectReference vmRef, VmNotesSpec spec) {
        assert (vmRef != null);
        assert (spec != null);

        OperationResult result = new OperationResult();
        result.entity = vmRef;

        try {
            VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);
            ConfigSpec config = new ConfigSpec();
            config.annotation = spec.notes;
            ManagedObjectReference task = vm.reconfigure(config);
            result.task = task;
        } catch (Exception e) {
            _logger.error("Could not reconfigure VM " + ManagedObjectUtil.morefToString(vmRef), e);
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

    /**
     * markAsTemplate returns no task, so on success the result has only its entity, and the
     * template conversion is done when the call returns.
     */
    public OperationResult apply(ManagedObjectReference vmRef, VmTemplateSpec spec) {
        assert (vmRef != null);
        assert (spec != null);

        OperationResult result = new OperationResult();
        result.entity = vmRef;

        try {
            VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);
            vm.markAsTemplate();
        } catch (Exception e) {
            _logger.error("Could not convert VM " + ManagedObjectUtil.morefToString(vmRef)
                    + " to template.", e);
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

    public OperationResult apply(ManagedObjectReference vmRef, VmRefreshSpec spec) {
        assert (vmRef != null);
        assert (spec != null);

        // Nothing is done on the server; only a delayed effect is reported to the client.

        OperationResult result = new OperationResult();
        result.entity = vmRef;

        OperationEffect effect = new OperationEffect();
        effect.isDelayed = true;
        result.effect = effect;

        return result;
    }

    /**
     * Turns a template back into a VM placed in spec.pool and spec.host; like the template
     * conversion, no task is returned.
     */
    public OperationResult apply(ManagedObjectReference vmRef, VmConvertSpec spec) {
        assert (vmRef != null);
        assert (spec != null);

        OperationResult result = new OperationResult();
        result.entity = vmRef;

        try {
            VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);
            vm.markAsVirtualMachine(spec.pool, spec.host);
        } catch (Exception e) {
            _logger.error("Could not convert template " + ManagedObjectUtil.morefToString(vmRef)
                    + " to virtual machine.", e);
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

    /**
     * Builds the full reconfigure spec from the client spec, then sets crypto straight from
     * spec.cryptoSpec, so a null cryptoSpec leaves crypto null whatever the builder set. The SGX
     * launch control mode and public key hash are copied from spec.config only when both the built
     * spec and the input have sgxInfo.
     */
    public OperationResult apply(ManagedObjectReference vmRef, com.vmware.vsphere.client.vm.VmConfigSpec spec) {
        assert (vmRef != null);
        assert (spec != null);

        OperationResult result = new OperationResult();
        result.entity = vmRef;

        try {
            VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);
            ConfigSpec cs = ConfigSpecBuilder.buildSpec(spec);
            cs.crypto = spec.cryptoSpec;
            if (cs.sgxInfo != null && spec.config.sgxInfo != null) {
                cs.sgxInfo.flcMode = spec.config.sgxInfo.flcMode;
                cs.sgxInfo.lePubKeyHash = spec.config.sgxInfo.lePubKeyHash;
            }

            ManagedObjectReference task = vm.reconfigure(cs);
            result.task = task;
        } catch (Exception e) {
            _logger.error("Could not reconfigure VM " + ManagedObjectUtil.morefToString(vmRef), e);
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

    /**
     * Applies the recommendations through the storage resource manager of the VM's own server.
     * Unlike add(VmRecommendationsSpec), an empty list is not refused here.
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



    /**
     * answer returns no task; the question id and chosen answer are sent as given.
     */
    public OperationResult apply(ManagedObjectReference vmRef, VmQuestionAnswerSpec spec) {
        assert (vmRef != null);
        assert (spec != null);

        OperationResult result = new OperationResult();
        result.entity = vmRef;

        try {
            VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);
            vm.answer(spec.questionId, spec.answerChoice);
        } catch (Exception e) {
            _logger.error("Could not answer VM question " + ManagedObjectUtil.morefToString(vmRef), e);
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

    /**
     * Sends the caller's single device change as the only entry of the reconfigure spec, so the
     * connect or disconnect is the only change made.
     */
    public OperationResult apply(ManagedObjectReference vmRef, VmDeviceConnectionSpec spec) {
        assert (vmRef != null);
        assert (spec != null);

        OperationResult result = new OperationResult();
        result.entity = vmRef;

        try {
            VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);
            ConfigSpec cs = new ConfigSpec();
            cs.deviceChange = new VirtualDeviceSpec[1];
            cs.deviceChange[0] = spec.deviceSpec;

            ManagedObjectReference task = vm.reconfigure(cs);
            result.task = task;
        } catch (Exception e) {
            _logger.error("Could not reconfigure VM " + ManagedObjectUtil.morefToString(vmRef), e);
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

    /**
     * Customizes the guest of an existing VM. spec.spec is changed in place: simple DHCP
     * networking is widened to one DHCP adapter per NIC the VM has, and Sysprep passwords are
     * encrypted with the key of the VM's server when requested. The changed spec is then sent to
     * customize, and its task is returned.
     */
    public OperationResult apply(ManagedObjectReference vmRef, VmCustomizationSpecification spec) {
        assert (vmRef != null);
        assert (spec != null);
        assert (spec.spec != null);

        OperationResult result = new OperationResult();
        result.entity = vmRef;
        try {
            VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);
            if (checkTypicalNetworkSettings(spec.spec)) {
                int nicCount = countNics(vmRef);
                updateCustomizationToUseStandardNetworkSettings(spec.spec, nicCount);
            }

            encryptCustomizationPasswordIfNecessary(
                    (CustomizationSpecManager) _vmCustomizationSpecService
                            .getCustomizationSpecManager(vmRef.getServerGuid()).getManagedObject(),
                    spec.spec,
                    spec.passwordEncryption);

            ManagedObjectReference task = vm.customize(spec.spec);
            result.task = task;
        } catch (Exception e) {
            _logger.error("Could not customize VM " + ManagedObjectUtil.morefToString(vmRef), e);
            result.error = MixedUtil.getMethodFault(e);
        }
        return result;
    }

    /**
     * Scheduled form of reconfigure. It edits the named scheduled task or creates one on the VM,
     * and returns the scheduled task reference as entity. Unlike the immediate apply, the crypto
     * and SGX values are not copied into the built spec.
     */
    public OperationResult applyDeferred(ManagedObjectReference vmRef, com.vmware.vsphere.client.vm.VmConfigSpec spec,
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
        } catch (Exception ex) {
            _logger.error("Could not update the scheduled task of the virtual machine", ex);
            result.error = MixedUtil.getMethodFault(ex);
        }
        return result;
    }

    /**
     * Replaces the action of the scheduled task named in scheduleSpec with a ReconfigVM_Task
     * action whose only argument is the built ConfigSpec.
     */
    private ManagedObjectReference applyDeferredExisting(ManagedObjectReference rp,
            com.vmware.vsphere.client.vm.VmConfigSpec spec,
            ScheduledTaskSpec scheduleSpec)
            throws Exception {
        com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
                SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);

        ConfigSpec cs = ConfigSpecBuilder.buildSpec(spec);

        MethodAction action = SchedulingUtil.newMethodAction(
                "ReconfigVM_Task",
                new Object[] { cs });
        vcTaskSpec.action = action;

        return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
    }

    /**
     * Creates a new scheduled task on the VM that runs ReconfigVM_Task with the built ConfigSpec.
     */
    private ManagedObjectReference applyDeferredNew(ManagedObjectReference vm,
            com.vmware.vsphere.client.vm.VmConfigSpec spec,
            ScheduledTaskSpec scheduleSpec)
            throws Exception {
        com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
                SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);

        ConfigSpec cs = ConfigSpecBuilder.buildSpec(spec);

        MethodAction action = SchedulingUtil.newMethodAction(
                "ReconfigVM_Task",
                new Object[] { cs });
        vcTaskSpec.action = action;

        return SchedulingUtil.createVcScheduledTask(_dataService, vm, vcTaskSpec);
    }

    /**
     * deleteFromDisk is a Boolean; only an explicit true destroys the VM and its files and returns
     * a task. Null or false only unregisters it, which returns no task and leaves the files in
     * place.
     */
    public OperationResult remove(ManagedObjectReference vmRef, VmRemovalSpec spec) {
        OperationResult opResult = new OperationResult();
        opResult.entity = vmRef;

        _logger.info("Removing VirtualMachine: " + vmRef);

        try {
            VirtualMachine vm = (VirtualMachine)ManagedObjectUtil.getManagedObject(vmRef);
            if (spec.deleteFromDisk != null && spec.deleteFromDisk) {
                opResult.task = vm.destroy();
            } else {
                vm.unregister();
            }

            _logger.info("Removed VirtualMachine: " + vmRef);
        } catch (Exception e) {
            opResult.error = MixedUtil.getMethodFault(e);
        }
        return opResult;
    }

    /**
     * Removes a template. If no content library change info refers to it, it is destroyed like a
     * VM. If one does, the template is treated as a version of a library item and deleteVersion
     * removes it through the vAPI versions service. The lookup matches the global CIS id of the
     * reference against the template id property and fetches the version and library item id.
     */
    public OperationResult remove(ManagedObjectReference vmRef, TemplateDeleteSpec spec) {
        OperationResult opResult = new OperationResult();
        opResult.entity = vmRef;

        _logger.info("Removing VirtualMachine: " + vmRef);
        // define constraint to get the version associated with the VM reference.
        String vmTemplateId = CisIdConverter.toGlobalCisId(vmRef, vmRef.getServerGuid());
        Constraint templateConstraint = _querySpecBuilder.createPropertyConstraint(
                ChangesTypes.Info.class.getSimpleName(), VM_TEMPLATE_PROP, Comparator.EQUALS, vmTemplateId);
        // build the query spec
        QuerySpec querySpec = _querySpecBuilder
                .buildQuerySpec(templateConstraint, new String[] { VERSION_PROP, LIBRARY_ITEM_PROP });

        try {
            ResultSet resultSet = _queryExecutor.getData(querySpec);
            // Both a null result set and one with no items mean the template is not in a library.
            if (resultSet == null || ArrayUtils.isEmpty(resultSet.items)) {
                VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
                opResult.task = vm.destroy();
                _logger.info("Removed Template: " + vmRef);
            } else {
                // The version path builds its own result, and its failures are logged there, not
                // by the handler below.
                return deleteVersion(vmRef, resultSet.items);
            }
        } catch (Exception e) {
            _logger.error(String.format("Failed to delete the VM with ref %s", vmRef), e);
            opResult.error = MixedUtil.getMethodFault(e);
        }
        return opResult;
    }

    /**
     * Reads the version and library item ids from the query items, then deletes that version
     * through the vAPI service. The ids stay at their initial values when no item carries the
     * property. If several items carry one, the last one read wins. The delete runs asynchronously
     * through a callback bound to the vAPI task monitor and the VM's server. waitForActivationTask
     * gives the task reference to return. A failure is stored as the raw exception, not a
     * MethodFault.
     */
    private OperationResult deleteVersion(ManagedObjectReference vmRef, ResultItem[] items) {

        OperationResult opResult = new OperationResult();
        opResult.entity = vmRef;
        String templateId = "";
        String versionId = "";
        // get the template id and version id from result item.
        for (ResultItem resultItem : items) {
            if (resultItem.properties != null) {
                for (PropertyValue propValue : resultItem.properties) {
                    if (VERSION_PROP.equals(propValue.propertyName)) {
                        versionId = (String) propValue.value;
                    }
                    if (LIBRARY_ITEM_PROP.equals(propValue.propertyName)) {
                        templateId = (String) propValue.value;
                    }
                }
            }
        }
        try {
            String nodeUid = vmRef.getServerGuid();
            VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<>(
                    _vapiTaskMonitor,
                    nodeUid
            );
            _versionsService.delete(templateId, versionId, asyncCallback, asyncCallback.getInvocationConfig());
            opResult.task = asyncCallback.waitForActivationTask();
        } catch (Exception e) {
            opResult.error = e;
            _logger.error(String.format("Failed to delete template with version %s", versionId), e);
        }
        return opResult;
    }

    public ValidationResult validate(ManagedObjectReference vm, VmCloneSpec vmCloneSpec) throws Exception {
        return _drsStorageRecommendationValidator.validate(vm, vmCloneSpec);
    }

    /**
     * Builds a storage placement spec from the create spec and returns the recommendations
     * validator's result for it; exceptions propagate to the caller.
     */
    public ValidationResult validate(ManagedObjectReference managedObjectRef, VmCreateSpec createSpec)
            throws Exception {
        StoragePlacementSpec spec = StoragePlacementSpecBuilder.createSpec(createSpec);
        StorageRecommendationsValidator validator = new StorageRecommendationsValidator(managedObjectRef, spec);
        ValidationResult result = validator.getValidationResult();
        return result;
    }

    /**
     * Same storage placement check as for create, but the placement spec is built from the VM and
     * its reconfigure spec.
     */
    public ValidationResult validate(ManagedObjectReference vm, com.vmware.vsphere.client.vm.VmConfigSpec vmConfigSpec)
            throws Exception {
        StoragePlacementSpec spec = StoragePlacementSpecBuilder.createSpec(vm, vmConfigSpec);
        StorageRecommendationsValidator validator = new StorageRecommendationsValidator(vm, spec);
        ValidationResult result = validator.getValidationResult();
        return result;
    }

    /**
     * Looks up the stored customization spec by name on the VM's server and runs the shared
     * customization check on it.
     */
    public ValidationResult validate(ManagedObjectReference vmRef, String specInfoName) throws Exception {
        VcService service = VimSessionUtil.getService(vmRef.getServerGuid());

        CustomizationSpecManager cstManager = (CustomizationSpecManager)ManagedObjectUtil
                .getManagedObject(service.getServiceInstanceContent().customizationSpecManager);
        // get original XML specification from vCenter
        CustomizationSpecItem specItem = cstManager.get(specInfoName);

        return validate(vmRef, specItem, cstManager);
    }

    /**
     * The server is taken from the GOSc spec rather than from vmRef. When an overridden spec item
     * is supplied it is checked instead of the stored one, and the stored spec is not read.
     */
    public ValidationResult validate(ManagedObjectReference vmRef, VmCloneGOScSpec vmGOScSpec) throws Exception {
        VcService service = VimSessionUtil.getService(vmGOScSpec.serverGuid);
        CustomizationSpecManager cstManager = (CustomizationSpecManager)ManagedObjectUtil.
                getManagedObject(service.getServiceInstanceContent().customizationSpecManager);

        CustomizationSpecItem specItem;

        if (vmGOScSpec.overriddenGoscSpec == null) {
            // get original XML specification from vCenter
            specItem = cstManager.get(vmGOScSpec.name);
        } else {
            // used overridden spec info
            specItem = vmGOScSpec.overriddenGoscSpec;
        }

        return validate(vmRef, specItem, cstManager);
    }

    public ValidationResult validate(ManagedObjectReference vmRef, CustomizationSpecItem specItem) throws Exception {
        VcService service = VimSessionUtil.getService(vmRef.getServerGuid());

        CustomizationSpecManager cstManager = (CustomizationSpecManager)ManagedObjectUtil
                .getManagedObject(service.getServiceInstanceContent().customizationSpecManager);

        return validate(vmRef, specItem, cstManager);
    }

    /**
     * Asks the VM's cluster whether the proposed secondary host and config spec would be valid for
     * fault tolerance, and returns the cluster's verification result. Null arguments fail in
     * Validate.notNull before the try, so they throw instead of becoming a result error.
     */
    public ValidationResult validate(ManagedObjectReference vmRef, VmCreateSecondarySpec spec)
            throws Exception {
        Validate.notNull(vmRef);
        Validate.notNull(spec);

        ValidationResult result = new ValidationResult();
        try {
            // The cluster is read as a VM property through the data service.
            ManagedObjectReference clusterRef = (ManagedObjectReference)QueryUtil.getProperty(
                    _dataService, vmRef, "cluster");

            ClusterComputeResource cluster = (ClusterComputeResource)ManagedObjectUtil
                    .getManagedObject(clusterRef);

            ClusterComputeResource.FtConfigSpecVerificationResult verificationResult =
                    cluster.verifyFaultToleranceConfigSpec(vmRef, spec.host, spec.configSpec);

            result.result = verificationResult;
        } catch (Exception e) {
            _logger.error(e);
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

    /**
     * Only clone provisioning types are checked; any other type returns an empty ValidationResult.
     * For clones, a VmCloneSpec is built from the check spec. The source VM is set only when
     * objRef is a VM, and the host only when the target is a HostSystem. The result then goes
     * through the same storage validation as a real clone.
     */
    public ValidationResult validate(final ManagedObjectReference objRef, final CompatibilityCheck spec)
            throws Exception {
        Validate.notNull(objRef);
        Validate.notNull(spec);

        ValidationResult validationResult = new ValidationResult();
        if (provisioningTypeIsClone(spec.vmProvisioningType)) {
            final CompatibilityResult generalCompatibilityResult = new CompatibilityResult();
            generalCompatibilityResult.vmCloneSpec = VmCloneSpecBuilder.newSpec()
                    .provisioningType(spec.vmProvisioningType)
                    .vm(ManagedObjectUtil.isOfType(objRef, VirtualMachine.class) ? objRef : null)
                    .vmName(spec.vmName)
                    .pool(spec.resPoolRef)
                    .host(ManagedObjectUtil.isOfType(spec.targetRef, HostSystem.class) ? spec.targetRef : null)
                    .folder(spec.folderRef)
                    .datastore(spec.datastoreRef)
                    .cloudCredentials(spec.cloudCredentials)
                    .build();

            if (spec.disks != null) {
                // Disk locators given by the caller replace whatever the builder put in the clone
                // spec's location.
                generalCompatibilityResult.vmCloneSpec.cloneSpec.location.disk = spec.disks;
            }

            validationResult = cloneValidation(objRef, generalCompatibilityResult);
        }

        return validationResult;
    }

    /**
     * Runs the compute resource check and returns its result as a one-element array. If it found
     * messages, the clone spec is cleared and nothing more runs. Otherwise
     * doNotRunCloneValidationAndVAppCheck clears the clone spec and returns, and
     * runOnlyHostSystemChecks returns keeping it. For clone types the storage clone check then
     * runs, and its first host result is merged into the compute result. messages must be
     * non-null, as isEmpty is called on it.
     */
    public ValidationResult validate(ManagedObjectReference objRef, ComputeResourceCompatibilityCheckSpec checkSpec) throws Exception {
        Validate.notNull(objRef);
        Validate.notNull(checkSpec);

        final ComputeResourceCompatibilityResult compatibilityResult = _computeResourceCompatibilityValidator
                .validate(objRef, checkSpec);

        ValidationResult validationResult = new ValidationResult();
        validationResult.result = new ComputeResourceCompatibilityResult[] { compatibilityResult };

        if (!compatibilityResult.messages.isEmpty()) {
            // Compatibility problems were found; they are returned without the vm clone spec.
            compatibilityResult.vmCloneSpec = null;
        } else {
            if (checkSpec.doNotRunCloneValidationAndVAppCheck) {
                compatibilityResult.vmCloneSpec = null;
                return validationResult;
            }

            if (checkSpec.runOnlyHostSystemChecks) {
                return validationResult;
            }

            if (provisioningTypeIsClone(checkSpec.vmProvisioningType)) {
                // This replaces validationResult with the clone check's array; the adapt step then
                // puts the compute result back at its first position.
                validationResult = cloneValidation(objRef, compatibilityResult);
                adaptResultForComputeResourceValidation(validationResult, compatibilityResult);
            }
        }

        // Errors are only logged here; the result is still returned to the caller with its error
        // set.
        if (validationResult.error != null) {
            _logger.error("Error occurred while validating ComputeResourceCompatibilityCheckSpec: ",
                    validationResult.error);
        }

        return validationResult;
    }

    /**
     * One result per pair, in the same order; an exception from any pair stops the loop and
     * propagates.
     */
    public ValidationResult[] validateMultiSpec(VappStorageSpecPair[] entitySpecPairs)
            throws Exception {
        ValidationResult[] result = new ValidationResult[entitySpecPairs.length];
        for (int i = 0; i < entitySpecPairs.length; i++) {
            ManagedObjectReference vm = entitySpecPairs[i].entity;
            VmCloneSpec cloneSpec = entitySpecPairs[i].spec;
            result[i] = this.validate(vm, cloneSpec);
        }
        return result;
    }

    /**
     * Converts customization info and spec into the server's XML form using the customization spec
     * manager of the server that owns the given reference. The XML comes back in result.result,
     * and a failure is stored as the raw exception.
     */
    public ValidationResult validate(ManagedObjectReference vcenterFolderId, VmCustomizationSpecification specification) {

        ValidationResult result = new ValidationResult();

        /*
         * Convert Customization parameters to XML
         */
        VcService service = VimSessionUtil.getService(vcenterFolderId.getServerGuid());

        try {
            CustomizationSpecManager cstManager = (CustomizationSpecManager)ManagedObjectUtil
                    .getManagedObject(service.getServiceInstanceContent().customizationSpecManager);

            CustomizationSpecItem item = new CustomizationSpecItem(specification.info, specification.spec);

            result.result = cstManager.specItemToXml(item);
        } catch (Exception e) {
            _logger.error("Error while converting Customization params from object to XML.");
            _logger.error(e.getMessage());
            result.error = e;
        }
        return result;
    }

    /**
     * Runs the storage recommendation check for the clone spec. On error it returns a single
     * result carrying that error with the clone spec cleared, and also sets the error on the
     * ValidationResult. Otherwise it turns the per-host check results into CompatibilityResult
     * entries with host names filled in for hosts that had problems.
     */
    private ValidationResult cloneValidation(final ManagedObjectReference objRef,
            final CompatibilityResult generalCompatibilityResult) throws Exception {
        ValidationResult validationResult = new ValidationResult();
        List<CompatibilityResult> compatibilityResultsList = new ArrayList<>();
        ValidationResult validate = _drsStorageRecommendationValidator.validate(objRef,
                generalCompatibilityResult.vmCloneSpec);

        if (validate.error != null) {
            // The validator's error is cast to Exception to fit the error array.
            generalCompatibilityResult.error = new Exception[] { (Exception) validate.error };
            generalCompatibilityResult.vmCloneSpec = null;
            compatibilityResultsList.add(generalCompatibilityResult);
            validationResult.result = compatibilityResultsList
                    .toArray(new CompatibilityResult[compatibilityResultsList.size()]);
            validationResult.error = validate.error;
        } else {
            Map<ManagedObjectReference, CompatibilityResult> compatibilityResults = createHostCompatibilityResults(
                    (Result[]) validate.result);
            compatibilityResultsList = addHostNameToCompatibilityResult(compatibilityResults);
            validationResult.result = compatibilityResultsList
                    .toArray(new CompatibilityResult[compatibilityResultsList.size()]);
        }

        return validationResult;
    }

    /**
     * 1. Create compatibility results. Each result contains information for one host.
     */
    private Map<ManagedObjectReference, CompatibilityResult> createHostCompatibilityResults(Result[] results) {
        Map<ManagedObjectReference, CompatibilityResult> compatibilityResults = new HashMap<>();
        if (results == null) {
            return compatibilityResults;
        }
        for (Result result : results) {
            if (result != null) {
                CompatibilityResult tempCompatibilityResult = new CompatibilityResult();
                if (result.getError() != null) {
                    tempCompatibilityResult.error = result.getError();
                }

                if (result.getWarning() != null) {
                    tempCompatibilityResult.warning = result.getWarning();
                    if (result.getWarning() != null) {
                        for (Exception ex : result.getWarning()) {
                            if (ex instanceof CannotAccessNetwork || ex instanceof CannotUseNetwork || ex instanceof CannotAccessVmDevice) {
                                tempCompatibilityResult.hasDeviceFaults = true; // break on first device issue
                                break;
                            }
                        }
                    }
                }

                tempCompatibilityResult.host = result.getHost();
                compatibilityResults.put(result.getHost(), tempCompatibilityResult);
            }
        }

        return compatibilityResults;
    }

    /**
     * 2.Add host name to each compatibility result
     */
    private List<CompatibilityResult> addHostNameToCompatibilityResult(
            Map<ManagedObjectReference, CompatibilityResult> compatibilityResults) throws Exception {
        Set<ManagedObjectReference> hosts = new HashSet<>();

        for (Map.Entry<ManagedObjectReference, CompatibilityResult> compatibility : compatibilityResults.entrySet()) {
            if (compatibility.getValue().error != null || compatibility.getValue().warning != null
                    || CollectionUtils.isNotEmpty(compatibility.getValue().messages)) {
                // Host names for all hosts with problem will be resolved
                hosts.add(compatibility.getKey());
            }
        }

        // An empty set skips the query entirely, so a check where every host passed makes no extra
        // server call.
        if (hosts.size() > 0) {
            PropertyValue[] hostsProperties = _queryExecutor.getProperties(hosts.toArray(new Object[hosts.size()]),
                    new String[]{"name"});
            for (PropertyValue property : hostsProperties) {
                compatibilityResults.get(property.resourceObject).hostName = (String) property.value;
            }
        }
        return new ArrayList<>(compatibilityResults.values());
    }

    /**
     * Copies the host, name, messages, device fault flag, error and warning from the first clone
     * check result into the compute resource result, then puts that object in its place. The
     * caller thus gets back its own result object with the clone findings merged in. Only element
     * 0 is merged and replaced; any further host results stay as they are. A null or empty array
     * is left untouched.
     */
    private void adaptResultForComputeResourceValidation(ValidationResult validationResult,
            ComputeResourceCompatibilityResult computeResourceCompatibilityResult) {
        CompatibilityResult[] resultList = (CompatibilityResult[]) validationResult.result;
        if (resultList == null || resultList.length < 1) {
            return;
        }

        CompatibilityResult cloneValidationResult = resultList[0];

        computeResourceCompatibilityResult.hostName = cloneValidationResult.hostName;
        computeResourceCompatibilityResult.host = cloneValidationResult.host;
        computeResourceCompatibilityResult.messages = cloneValidationResult.messages;
        computeResourceCompatibilityResult.hasDeviceFaults = cloneValidationResult.hasDeviceFaults;
        computeResourceCompatibilityResult.error = cloneValidationResult.error;
        computeResourceCompatibilityResult.warning = cloneValidationResult.warning;

        resultList[0] = computeResourceCompatibilityResult;
    }

    /**
     * The four clone directions between templates and VMs count as clones; every other
     * provisioning type skips clone validation.
     */
    private boolean provisioningTypeIsClone(final VmProvisioningType provisioningType) {
        return provisioningType == VmProvisioningType.cloneTemplateToVm
                || provisioningType == VmProvisioningType.cloneVmToVm
                || provisioningType == VmProvisioningType.cloneVmToTemplate
                || provisioningType == VmProvisioningType.cloneTemplateToTemplate;
    }

    /**
     * Non-Windows specs and Sysprep text identities always pass. For the rest, the spec's stored
     * encryption key is compared byte by byte with the manager's current key. A mismatch returns
     * false, which tells the caller the stored passwords were encrypted with a different key.
     */
    private boolean checkPublicKey(CustomizationSpecManager cstManager, CustomizationSpecItem specItem) {
        // the encryption key is compared only for Windows specs that are not Sysprep text
        if (!"Windows".equalsIgnoreCase(specItem.info.type) ||
                specItem.spec.identity instanceof SysprepText) {
            return true;
        }

        byte[] key = cstManager.getEncryptionKey();

        if (Arrays.equals(key, specItem.spec.encryptionKey)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true when the spec asks only for default networking. That means a null or empty
     * adapter map, or exactly one adapter using DHCP for IPv4 with no DNS servers, gateways,
     * subnet mask or WINS servers. Its IPv6 part must be absent or hold exactly one DHCPv6
     * generator. Example: one DHCP adapter plus one DHCPv6 entry gives true; adding a gateway, a
     * second adapter or a fixed IPv4 address gives false.
     */
    private boolean checkTypicalNetworkSettings(Specification spec) {
        if (org.apache.commons.lang3.ArrayUtils.isEmpty(spec.nicSettingMap)) {
            return true;
        }

        /*
         * Assume that customization has typical network settings in case of
         * 1) One adapter and its ip is DHCP,
         *    so the gateway, dns, wins are empty and the subnet is not set.
         * 2) IPv6 addresses are DHCP.
         * 3) No other adapters.
         */
        if (spec.nicSettingMap.length > 1) {
            return false;
        }

        IPSettings adapter = spec.nicSettingMap[0].adapter;
        // A missing adapter, missing IP generator or any non-DHCP generator, such as a fixed
        // address, means the settings are not the default ones.
        if (adapter == null || adapter.ip == null || !(adapter.ip instanceof DhcpIpGenerator)) {
            return false;
        }

        if (!org.apache.commons.lang3.ArrayUtils.isEmpty(adapter.dnsServerList)) {
            return false;
        }
        if (!org.apache.commons.lang3.ArrayUtils.isEmpty(adapter.gateway)) {
            return false;
        }
        if (StringUtils.isNotEmpty(adapter.subnetMask)) {
            return false;
        }
        if (StringUtils.isNotEmpty(adapter.primaryWINS) || StringUtils.isNotEmpty(adapter.secondaryWINS)) {
            return false;
        }

        // No IPv6 spec at all is allowed; only a present one is checked.
        if (adapter.ipV6Spec != null) {
            if (adapter.ipV6Spec.ip == null) {
                return false;
            }
            if (adapter.ipV6Spec.ip.length != 1) {
                return false;
            }
            if (!(adapter.ipV6Spec.ip[0] instanceof DhcpIpV6Generator)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Encrypts the Sysprep admin and domain passwords, when requested, before
     * the customization specification is passed to vCenter.
     */
    private void encryptCustomizationPasswordIfNecessary(
            CustomizationSpecManager manager,
            Specification specification,
            VmCustomizationPasswordEncryptionSpec passwordEncryption) throws Exception {
        // The caller's encryption spec being absent means nothing is encrypted, even for Sysprep.
        if (passwordEncryption == null) {
            return;
        }

        // encryption is required only for Sysprep
        if (!(specification.getIdentity() instanceof Sysprep)) {
            return;
        }

        // The key is fetched once and used for both passwords, so both are encrypted with the
        // current key of the manager passed in.
        byte[] key = manager.getEncryptionKey();
        Sysprep identity = (Sysprep)specification.getIdentity();

        // Each password is encrypted only when its flag is set and the password service says it
        // still needs encryption; the new value replaces the old one in place on the spec object.
        Password password = identity.getGuiUnattended().getPassword();
        if (passwordEncryption.encryptAdminPassword && _vmCustomizationPasswordService.isPasswordEncryptionNeeded(password)) {
            password.value = _vmCustomizationPasswordService.encryptPassword(key, password.value);
        }

        password = identity.getIdentification().getDomainAdminPassword();
        if (passwordEncryption.encryptDomainPassword && _vmCustomizationPasswordService.isPasswordEncryptionNeeded(password)) {
            password.value = _vmCustomizationPasswordService.encryptPassword(key, password.value);
        }
    }

    /**
     * Counts devices of type VirtualEthernetCard, including its subclasses, in the VM's config as
     * read through the data service. A null config or device list counts as 0. Example: a VM with
     * a disk, a CD drive and two network adapters gives 2.
     */
    private int countNics(ManagedObjectReference vmRef) throws Exception {
        int count = 0;
        ConfigInfo config = (ConfigInfo) QueryUtil.getProperty(_dataService, vmRef, "config");
        if (config == null) {
            return 0;
        }

        VirtualDevice[] devices = config.hardware.device;
        if (devices == null) {
            return 0;
        }
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualEthernetCard) {
                count++;
            }
        }

        return count;
    }

    /**
     * Replaces the whole adapter map with nicCount new mappings, each using DHCP for IPv4. Each
     * also gets a single DHCPv6 generator when the first old mapping had an IPv6 spec. Any other
     * settings the old mappings had are dropped. Example: one DHCP mapping with IPv6 and nicCount
     * 3 gives three DHCP mappings, each with DHCPv6; nicCount 0 gives an empty map.
     */
    private void updateCustomizationToUseStandardNetworkSettings(Specification spec, int nicCount) {
        boolean ipV6SpecNotNull = false;
        if (!org.apache.commons.lang3.ArrayUtils.isEmpty(spec.nicSettingMap)
                && spec.nicSettingMap[0].adapter != null
                && spec.nicSettingMap[0].adapter.ipV6Spec != null) {
            ipV6SpecNotNull = true;
        }

        // The IPv6 flag is read before this point because this line discards the old mappings it
        // is read from.
        spec.nicSettingMap = new AdapterMapping[nicCount];
        for (int i = 0; i < nicCount; i++) {
            spec.nicSettingMap[i] = new AdapterMapping();
            spec.nicSettingMap[i].adapter = new IPSettings();
            spec.nicSettingMap[i].adapter.ip = new DhcpIpGenerator();

            if (ipV6SpecNotNull) {
                spec.nicSettingMap[i].adapter.ipV6Spec = new IPSettings.IpV6AddressSpec();
                spec.nicSettingMap[i].adapter.ipV6Spec.ip = new IpV6Generator[1];
                spec.nicSettingMap[i].adapter.ipV6Spec.ip[0] = new DhcpIpV6Generator();
            }
        }
    }

    /**
     * Walks from the object up through its parents, returning true at the first VirtualApp and
     * false once the parent is null. A lookup failure anywhere on the way is logged and counts as
     * false, so a failed check sends registration down the folder path.
     */
    private static boolean isVAppRelated(ManagedObjectReference testObject) {
        try {
            if (testObject == null) {
                return false;
            }

            ManagedEntity entity = (ManagedEntity) ManagedObjectUtil
                    .getManagedObject(testObject);
            if (VirtualApp.class.isInstance(entity)) {
                return true;
            }
            return isVAppRelated(entity.getParent());
        } catch (Exception exc) {
            _logger.error("Error encountered in checking for related vApp.", exc);
            return false;
        }
    }

    /**
     * Resolves the storage resource manager of the server that owns the given reference, so
     * recommendations are applied on that same server.
     */
    private StorageResourceManager getStorageResourceManager(ManagedObjectReference managedObjectRef)
            throws Exception {
        String serverGuid = managedObjectRef.getServerGuid();
        VcService vcService = VimSessionUtil.getService(serverGuid);
        ServiceInstanceContent content = vcService.getServiceInstanceContent();
        StorageResourceManager storageManager = (StorageResourceManager)ManagedObjectUtil
                .getManagedObject(content.storageResourceManager);
        return storageManager;
    }

    private String getLocalizedString(String key) {
        return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key,
                getClass().getClassLoader());
    }

    /**
     * Builds the customization check report for a VM and a spec item. It records whether the
     * spec's encryption key matches the manager's key. It records either whether the NIC counts
     * match or that default networking is in use. It also records whether the computer name or any
     * IPv4 or IPv6 setting uses an unknown generator. The spec itself and vmRef are set on the
     * result.
     */
    private ValidationResult validate(ManagedObjectReference vmRef, CustomizationSpecItem specItem
            , CustomizationSpecManager cstManager) throws Exception {
        ValidationResult result = new ValidationResult();

        VmCustomizationValidationResult resultSpec = new VmCustomizationValidationResult();
        resultSpec.specInfoName = specItem.info.name;
        resultSpec.info = specItem.info;

        // Check whether the encryptionKey (publicKey) in specItem matches the current one
        resultSpec.isPublicKeyTheSame = checkPublicKey(cstManager, specItem);

        /*
         * In case of a template or all network settings are typical, count of nics
         * is not checked and areTypicalNetworkingSettingsUsed is set.
         */
        if (!checkTypicalNetworkSettings(specItem.spec) && !vmRef.getValue().equals("template")) {
            // Reached only when the spec does not use default networking and the reference's value
            // is not the literal "template"; otherwise the count check is skipped and the default
            // flag is set instead.
            boolean isNicCountMatching = true;

            int vmNetworkCardCount = countNics(vmRef);

            // A null adapter map matches only a VM with no NICs; otherwise the map length must
            // equal the NIC count. Example: a VM with two NICs and a map with one adapter gives
            // false.
            if (specItem.spec.nicSettingMap == null) {
                if (vmNetworkCardCount > 0) {
                    isNicCountMatching = false;
                }
            } else {
                isNicCountMatching = (vmNetworkCardCount == specItem.spec.nicSettingMap.length);
            }

            resultSpec.isNetworkCardsCountTheSame = isNicCountMatching;
        } else {
            resultSpec.areTypicalNetworkingSettingsUsed = true;
        }

        resultSpec.spec = specItem.spec;

        // The name generator is read only from Linux prep and Sysprep identities; any other
        // identity, such as Sysprep text, leaves it null and the flag false.
        NameGenerator nameSpec = null;
        if (specItem.spec.identity instanceof LinuxPrep) {
            nameSpec = ((LinuxPrep)specItem.spec.identity).hostName;

        } else if (specItem.spec.identity instanceof Sysprep) {
            nameSpec = ((Sysprep)specItem.spec.identity).userData.computerName;
        }

        // check that nameSpec is not null (sysprepText case)
        if (nameSpec != null) {
            resultSpec.hasUnknownNameTypeGen = nameSpec instanceof UnknownNameGenerator;
        } else {
           resultSpec.hasUnknownNameTypeGen = false;
        }

        // Both flags start false and are set at most once in the loop below, so one adapter with
        // an unknown generator is enough to mark the whole spec.
        resultSpec.hasUnknownIpv4TypeGen = false;
        resultSpec.hasUnknownIpv6TypeGen = false;

        // Lookup for Ipv4 and Ipv6 as both can contain unknown values
        if (specItem.spec.nicSettingMap != null) {
            for (int i = 0; i < specItem.spec.nicSettingMap.length; i++) {
                if (specItem.spec.nicSettingMap[i] != null
                        && specItem.spec.nicSettingMap[i].adapter != null) {
                    if (!resultSpec.hasUnknownIpv4TypeGen) {
                        if (specItem.spec.nicSettingMap[i].adapter.ip instanceof UnknownIpGenerator) {
                            resultSpec.hasUnknownIpv4TypeGen = true;
                        }
                    }

                    // Only the first IPv6 generator of each adapter is checked; null mappings,
                    // adapters and empty IPv6 lists are skipped.
                    if (!resultSpec.hasUnknownIpv6TypeGen
                            && specItem.spec.nicSettingMap[i].adapter.ipV6Spec != null
                            && specItem.spec.nicSettingMap[i].adapter.ipV6Spec.ip != null
                            && specItem.spec.nicSettingMap[i].adapter.ipV6Spec.ip.length > 0
                            && specItem.spec.nicSettingMap[i].adapter.ipV6Spec.ip[0] instanceof UnknownIpV6Generator) {
                        resultSpec.hasUnknownIpv6TypeGen = true;
                    }
                }
            }
        }

        result.result = resultSpec;
        result.entity = vmRef;

        return result;
    }

}
