/*
 * Computes derived virtual machine properties, each registered under a property key and each
 * taking a collection of VM references. The drag-and-drop and home-datastore properties read VM
 * data in bulk through the query service and rebuild the answer in input order, so the caller gets
 * one value per reference. The encryption properties load each VM's configuration and crypto
 * manager one by one. The config target and datastore browser properties accept exactly one VM and
 * read it through its environment browser. All query-based methods share the single query service
 * obtained at construction.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.encryption.CryptoManagerKmip;
import com.vmware.vim.binding.vim.encryption.KmipClusterInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.h5.vm.util.VmCryptoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;

/**
 * Provides various virtual machine specific properties
 */
public class VmPropertyProvider {
   // Runtime Properties
   private static final String CONNECTION_STATE_PROP = "runtime/connectionState";

   // Config Properties
   private static final String TEMPLATE_PROP = "config/template";

   // Runtime Permission Properties
   private static final String DISABLED_METHODS_PROP = "disabledMethod";
   /**
    * Method name looked up in a VM's disabled-method list to decide whether the VM may be
    * migrated.
    */
   private static final String RELOCATE_TASK = "RelocateVM_Task";

   // VM Config File Properties
   private static final String VM_PATH_NAME_PROP = "vmPathName";
   private static final String VM_DATASTORE_PROP = "datastore";
   private static final String NAME_PROP = "name";
   /**
    * Captures the text between a leading '[' and a ']' of a datastore path, so "[ds1] vm/vm.vmx"
    * yields "ds1"; the greedy group extends to the last ']' in the string.
    */
   private static Pattern DATASTORE_NAME_PATTERN = Pattern.compile("^\\[(.*)\\]");
   
   /**
    * Obtained once from the factory and reused by every bulk query below.
    */
   private QueryService _queryService;
   
   public VmPropertyProvider(QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }
   
   @PropertyProvider("VirtualMachine/isMoveFromDragAndDropAvailable")
   public Collection<Boolean> getIsMoveFromDragAndDropAvailable(
         Collection<ManagedObjectReference> vmRefs) {
      // Filled only at the end, in the iteration order of vmRefs.
      List<Boolean> result = new ArrayList<Boolean>(vmRefs.size());
      // Get the connection state, template flag and disabled methods of the specified VMs
      ResultSet resultSet = _queryService.select("@modelKey", CONNECTION_STATE_PROP, TEMPLATE_PROP,
               DISABLED_METHODS_PROP).from(VirtualMachine.class.getSimpleName())
               .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, vmRefs).fetch();

      // Keyed by the VM reference returned with each item, so values can be matched back to vmRefs
      // regardless of the order of the query results.
      Map<ManagedObjectReference, Boolean> propValueMap = new HashMap<ManagedObjectReference, Boolean>(
               resultSet.getItems().size());
      // Compute the value for the given resource item and insert it in the map
      for (ResourceItem resourceItem : resultSet.getItems()) {
         VirtualMachine.ConnectionState connectionState =
               (VirtualMachine.ConnectionState) resourceItem.get(CONNECTION_STATE_PROP);
         // The constant's equals handles a null state, so a missing connection state counts as
         // disconnected.
         boolean isConnected = VirtualMachine.ConnectionState.connected.equals(connectionState);
         boolean isOperationAllowed = true;
         if (isConnected) {
            // if the vm is connected, check if the vm is template
            Boolean isTemplate = (Boolean) resourceItem.get(TEMPLATE_PROP);
            // Only an explicit false reaches the permission check; a template, or a null template
            // flag, leaves isOperationAllowed true.
            if (Boolean.FALSE.equals(isTemplate)) {
               // VM is connected and not a template => have to check if the "migrate" operation is allowed
               String[] disabledMethods = (String[]) resourceItem.get(DISABLED_METHODS_PROP);
               // Relocation is the only method checked, against the disabled methods read for this
               // VM.
               isOperationAllowed = AuthorizationUtil
                        .isOperationAllowed(new String[] { RELOCATE_TASK }, disabledMethods);
            }
         }
         // A disconnected VM is always false; a connected template, or a connected VM whose
         // relocation check passes, is true.
         propValueMap.put((ManagedObjectReference) resourceItem.getKey(), isConnected
                  && isOperationAllowed);
      }
      // Add the values to the result list.
      // The order of the properties must be the same as the order of "vmRefs"
      for (ManagedObjectReference vmRef : vmRefs) {
         // A VM that the query did not return yields null here rather than false.
         result.add(propValueMap.get(vmRef));
      }
      return result;
   }
   
   /**
    * Determines VM home datastore for the given list of VMs and returns it
    * 
    * @param vmRefs
    * @return the home datastore of each VM, or null where it cannot be determined
    */
   @PropertyProvider("VirtualMachine/vmHomeDatastore")
   public Collection<ManagedObjectReference> getVmHomeDatastore(
      Collection<ManagedObjectReference> vmRefs) {
      // Get all VMs config file and datastore information in one shot
      ResultSet vmPropsResultSet = _queryService
         .select(VM_PATH_NAME_PROP, VM_DATASTORE_PROP)
         .from(VirtualMachine.class.getSimpleName())
         .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, vmRefs)
         .fetch();
      
      // VMs attached datastores
      Set<ManagedObjectReference> allDatastores = new HashSet<ManagedObjectReference>();
      // First pass gathers every datastore attached to any VM, so all their names can be read in
      // one query rather than one per VM.
      for (ResourceItem resourceItem : vmPropsResultSet.getItems()) {
         // Gather all vm attached datastores
         ManagedObjectReference[] dsRefs = (ManagedObjectReference[]) resourceItem
            .get(VM_DATASTORE_PROP);
         if (dsRefs != null) {
            allDatastores.addAll(Arrays.asList(dsRefs));
         }
      }
      
      // Get all datastores names
      HashMap<ManagedObjectReference, String> dsNames =
         new HashMap<ManagedObjectReference, String>();
      // With no attached datastores the name query is skipped, leaving the map empty and every
      // home datastore null.
      if (!allDatastores.isEmpty()) {
         ResultSet dsPropsResultSet = _queryService
            .select(NAME_PROP)
            .from(Datastore.class.getSimpleName())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, allDatastores)
            .fetch();
         
         for (ResourceItem resourceItem : dsPropsResultSet.getItems()) {
            // Maps each datastore reference to its name for the lookup in the second pass.
            dsNames.put((ManagedObjectReference) resourceItem.getKey(),
               (String) resourceItem.get(NAME_PROP));
         }
      }
      
      Map<ManagedObjectReference, ManagedObjectReference> vmHomeDsRefs =
         new HashMap<ManagedObjectReference, ManagedObjectReference>();
      for (ResourceItem resourceItem : vmPropsResultSet.getItems()) {
         ManagedObjectReference vmHomeDsRef = null;
         String vmPathName = (String) resourceItem.get(VM_PATH_NAME_PROP);
         if (vmPathName != null) {
            Matcher matcher = DATASTORE_NAME_PATTERN.matcher(vmPathName);
            // find() is enough here because the pattern is anchored to the start of the path.
            if (matcher.find()) {
               String vmHomeDsName = matcher.group(1);
      
               ManagedObjectReference[] vmDsRefs = (ManagedObjectReference[]) resourceItem
                  .get(VM_DATASTORE_PROP);
               
               if (vmDsRefs != null && vmHomeDsName != null ) {
                  // Check the current VM attached datastores
                  for (ManagedObjectReference dsRef : vmDsRefs) {
                     // Find the datastore that matches the vm config file name (ds name)
                     if (vmHomeDsName.equals(dsNames.get(dsRef))) {
                        // The first attached datastore with the bracketed name wins; for "[ds1]
                        // vm/vm.vmx" with attached datastores named ds2 and ds1, the second is
                        // chosen.
                        vmHomeDsRef = dsRef;
                        break;
                     }
                  }
               }
            }
         }
         // Null is added when the path is missing, has no bracketed name, or no attached datastore
         // has that name.
         vmHomeDsRefs.put((ManagedObjectReference) resourceItem.getKey(), vmHomeDsRef);
      }
      // There is one entry per vmRef, in the order of vmRefs; a VM missing from the query gets null.
      ArrayList<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>(vmRefs.size());
      for (ManagedObjectReference vmRef : vmRefs) {
         result.add(vmHomeDsRefs.get(vmRef));
      }
      return result;
   }
   
   /**
    * Loads each VM and its crypto manager separately, so cost grows with the number of VMs.
    */
   @PropertyProvider("VirtualMachine/isEncryptedWithTrustedProvider")
   public Collection<Boolean> getIsEncryptedWithTrustedProvider(
      Collection<ManagedObjectReference> vmRefs) throws Exception {
      
      List<Boolean> result = new ArrayList<Boolean>(vmRefs.size());
      
      for (ManagedObjectReference vmRef : vmRefs) {
         // Fetched before the encryption check, so it is obtained even for VMs that turn out
         // unencrypted.
         CryptoManagerKmip cryptoManager = VmCryptoUtil.getCryptoManager(vmRef);
         VirtualMachine vm = ManagedObjectUtil.getManagedObject(vmRef);
         
         ConfigInfo vmConfigInfo = vm.getConfig();
         // A VM without a configuration or without a key id is treated as unencrypted and reported
         // false.
         if (vmConfigInfo == null || vmConfigInfo.getKeyId() == null) {
            result.add(Boolean.FALSE);
            continue;
         }
         
         // For older vCenter servers - always return false.
         boolean isVc68orLater = VcServiceUtil.is68VcOrLaterByServerGuid(
            vmRef.getServerGuid(), true);
         // The trusted-provider lookup runs only when the server passes the version check, because
         // the && short-circuits.
         boolean isEncryptedWithTrustedProvider =  isVc68orLater &&
            VmCryptoUtil.isTrustedKeyProvider(vmConfigInfo.getKeyId().getProviderId(), cryptoManager);
         result.add(isEncryptedWithTrustedProvider);
      }
      
      return result;
   }
   
   /**
    * Yields null for unencrypted VMs, the vCenter type for servers failing the version check, and
    * otherwise the type reported for the VM's key provider.
    */
   @PropertyProvider("VirtualMachine/encryptionProviderManagementType")
   public Collection<String> getEncryptionProviderManagementType(
      Collection<ManagedObjectReference> vmRefs) throws Exception {
      
      List<String> result = new ArrayList<String>(vmRefs.size());
      
      for (ManagedObjectReference vmRef : vmRefs) {
         CryptoManagerKmip cryptoManager = VmCryptoUtil.getCryptoManager(vmRef);
         VirtualMachine vm = ManagedObjectUtil.getManagedObject(vmRef);
         
         ConfigInfo vmConfigInfo = vm.getConfig();
         if (vmConfigInfo == null || vmConfigInfo.getKeyId() == null) {
            // Null marks an unencrypted VM, keeping the result aligned with vmRefs.
            result.add(null);
            continue;
         }
         
         // For older vCenter servers - always return vCenter.
         boolean isVc68orLater = VcServiceUtil.is68VcOrLaterByServerGuid(
            vmRef.getServerGuid(), true);
         if (!isVc68orLater) {
            // Servers that fail the version check report the vCenter management type without
            // consulting the crypto manager.
            result.add(KmipClusterInfo.KmsManagementType.vCenter.toString());
            continue;
         }
         
         String encryptionProviderManagementType =
            VmCryptoUtil.getKeyProviderManagementType(vmConfigInfo.getKeyId().getProviderId(),
               cryptoManager);
         result.add(encryptionProviderManagementType);
      }
      
      return result;
   }
   
   @PropertyProvider("VirtualMachine/configTargetDevices")
   public Collection<ConfigTarget> getConfigTargetDevices(
      Collection<ManagedObjectReference> vmRefs) throws Exception {
      // Rejects a null collection with NullPointerException and an empty one with
      // IllegalArgumentException before any server call.
      Validate.notEmpty(vmRefs);
      
      // Only single-VM requests are served; two or more references fail rather than returning a
      // partial result.
      if (vmRefs.size() > 1) {
         throw new IllegalArgumentException("VirtualMachine/configTargetDevices is not supported for multiple vms");
      }
      
      ManagedObjectReference vmRef = vmRefs.iterator().next();
      EnvironmentBrowser.ConfigTargetQuerySpec spec =
            new EnvironmentBrowser.ConfigTargetQuerySpec(false, false, true, false, false);
      ConfigTarget configTarget = getConfigTarget(vmRef, spec);
      // Wraps the single config target so the result still has one entry per input reference.
      return Arrays.asList(configTarget);
   }
   
   @PropertyProvider("VirtualMachine/configTargetDatastores")
   public Collection<ConfigTarget> getConfigTargetDatastores(
      Collection<ManagedObjectReference> vmRefs) throws Exception {
      Validate.notEmpty(vmRefs);
      
      if (vmRefs.size() > 1) {
         throw new IllegalArgumentException("VirtualMachine/configTargetDatastores is not supported for multiple vms");
      }
      
      ManagedObjectReference vmRef = vmRefs.iterator().next();
      EnvironmentBrowser.ConfigTargetQuerySpec spec =
            new EnvironmentBrowser.ConfigTargetQuerySpec(true, false, false, false, false);
      ConfigTarget configTarget = getConfigTarget(vmRef, spec);
      return Arrays.asList(configTarget);
   }

   @PropertyProvider("VirtualMachine/datastoreBrowser")
   public Collection<ManagedObjectReference> getDatastoreBrowser(
      Collection<ManagedObjectReference> vmRefs) throws Exception {
      Validate.notEmpty(vmRefs);
      
      if (vmRefs.size() > 1) {
         throw new IllegalArgumentException("VirtualMachine/datastoreBrowser is not supported for multiple vms");
      }
      
      ManagedObjectReference vmRef = vmRefs.iterator().next();
      VirtualMachine vm = ManagedObjectUtil.getManagedObject(vmRef);
      // The datastore browser is reached through the VM's environment browser rather than read
      // from the VM itself.
      ManagedObjectReference evnRef = vm.getEnvironmentBrowser();
      EnvironmentBrowser envBrowser = ManagedObjectUtil.getManagedObject(evnRef);
      ManagedObjectReference datastoreBrowser = envBrowser.getDatastoreBrowser();
      return Arrays.asList(datastoreBrowser);
   }

   /**
    * Shared by both config target properties; only the spec passed in differs between them.
    */
   private ConfigTarget getConfigTarget(ManagedObjectReference vmRef,
         EnvironmentBrowser.ConfigTargetQuerySpec spec) throws Exception {
      VirtualMachine vm = ManagedObjectUtil.getManagedObject(vmRef);
      ManagedObjectReference evnRef = vm.getEnvironmentBrowser();
      EnvironmentBrowser envBrowser = ManagedObjectUtil.getManagedObject(evnRef);
      // No host reference is passed, so the query relies on the environment browser alone.
      ConfigTarget configTarget = envBrowser.queryConfigTargetSpec((ManagedObjectReference) null, spec);
      return configTarget;
   }
}
