/*
 * Builds a VmCloneSpec through a fluent Builder: callers set the source, target location,
 * provisioning type and credentials in any order, then call build. The provisioning type decides
 * whether the clone is marked as a template. Together with the datastore, it also decides which
 * server-side test types the spec asks to run. Values left unset stay null in the spec.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.check.TestType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.VmProvisioningType;
import com.vmware.vsphere.client.vm.cloudpatch.CloudCredentials;

import java.util.ArrayList;
import java.util.List;

public class VmCloneSpecBuilder {
   public static Builder newSpec() {
      return new Builder();
   }

   public static class Builder {
      private ManagedObjectReference _vmRef;
      private ManagedObjectReference _poolRef;
      private ManagedObjectReference _hostRef;
      private ManagedObjectReference _folderRef;
      private ManagedObjectReference _datastoreRef;
      private String _vmName;
      /**
       * Null means no provisioning type: the clone is not a template and, when no datastore is
       * set, no tests are requested.
       */
      private VmProvisioningType _provisioningType = null;
      private CloudCredentials _cloudCredentials = null;

      public Builder() {

      }
      public Builder vm(ManagedObjectReference vmRef) {
         _vmRef = vmRef;
         return this;
      }

      public Builder vmName(String vmName) {
         _vmName = vmName;
         return this;
      }

      public Builder pool(ManagedObjectReference poolRef) {
         _poolRef = poolRef;
         return this;
      }
      
      public Builder host(ManagedObjectReference hostRef) {
         _hostRef = hostRef;
         return this;
      }
      
      public Builder folder(ManagedObjectReference folderRef) {
         _folderRef = folderRef;
         return this;
      }
      
      public Builder datastore(ManagedObjectReference datastoreRef) {
         _datastoreRef = datastoreRef;
         return this;
      }
      
      public Builder provisioningType(VmProvisioningType type) {
         _provisioningType = type;
         return this;
      }
      
      public Builder cloudCredentials(CloudCredentials credentials) {
         _cloudCredentials = credentials;
         return this;
      }
      
      /**
       * Each call creates a new spec, so a builder can be reused; the references set on the
       * builder are assigned, not copied, into every spec it builds.
       */
      public VmCloneSpec build() {
         VmCloneSpec vmCloneSpec = new VmCloneSpec();
         vmCloneSpec.vm = _vmRef;
         vmCloneSpec.name = _vmName;

         vmCloneSpec.cloneSpec = new CloneSpec();
         // True only for the two template-target types.
         vmCloneSpec.cloneSpec.template = isTemplate();

         // Only pool, host and datastore go into the relocate spec; the folder is kept on the
         // outer VmCloneSpec.
         vmCloneSpec.cloneSpec.location = new RelocateSpec();
         vmCloneSpec.cloneSpec.location.pool = _poolRef;
         vmCloneSpec.cloneSpec.location.host = _hostRef;
         vmCloneSpec.cloneSpec.location.datastore = _datastoreRef;
         vmCloneSpec.testsToRun = getVcTestTypeToRun();
         vmCloneSpec.folder = _folderRef;
         vmCloneSpec.cloudCredentials = _cloudCredentials;

         return vmCloneSpec;
      }
      
      private boolean isTemplate() {
         return _provisioningType == VmProvisioningType.cloneTemplateToTemplate || 
               _provisioningType == VmProvisioningType.cloneVmToTemplate;
      }

     /*
      * This method returns an array of VC test types to be performed for this
      * clone workflow. The tests are different depending on the provisioning
      * type and on whether a destination datastore is set.
      */
      private TestType[] getVcTestTypeToRun() {
         // A datastore takes precedence over the provisioning type. With a datastore set,
         // cloneVmToVm yields only datastoreTests; without one it yields sourceTests,
         // resourcePoolTests, hostTests and networkTests. Template targets leave out
         // resourcePoolTests.
         List<TestType> testTypes = new ArrayList<TestType>();

         if (_datastoreRef != null) {
            testTypes.add(TestType.datastoreTests);
         } else if (_provisioningType == VmProvisioningType.cloneTemplateToVm ||
                    _provisioningType == VmProvisioningType.cloneVmToVm){
            testTypes.add(TestType.sourceTests);
            testTypes.add(TestType.resourcePoolTests);
            testTypes.add(TestType.hostTests);
            testTypes.add(TestType.networkTests);
         } else if (_provisioningType == VmProvisioningType.cloneTemplateToTemplate ||
                    _provisioningType == VmProvisioningType.cloneVmToTemplate) {
            testTypes.add(TestType.sourceTests);
            testTypes.add(TestType.hostTests);
            testTypes.add(TestType.networkTests);
         }

         // A null or other type with no datastore falls through every branch, and an empty array
         // is returned, not null.
         TestType[] result = new TestType[testTypes.size()];
         testTypes.toArray(result);
         return result;
      }

   }

}
