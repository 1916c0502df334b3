// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.cluster.PowerOnVmResult;
import com.vmware.vim.binding.vim.host.ConnectInfo;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.Future;

@com.vmware.vim.binding.vmodl.wsdlName("Datacenter")
public interface Datacenter extends ManagedEntity {
   ManagedObjectReference getVmFolder();
   void getVmFolder(Future<ManagedObjectReference> result);
   ManagedObjectReference getHostFolder();
   ManagedObjectReference getDatastoreFolder();
   ManagedObjectReference getNetworkFolder();
   ManagedObjectReference[] getDatastore();
   ManagedObjectReference[] getNetwork();
   ManagedObjectReference reconfigure(ConfigSpec spec, boolean modify);
   BasicConnectInfo[] batchQueryConnectInfo(ConnectSpec[] hostSpecs);
   ConnectInfo queryConnectionInfo(String hostname, int port, String username, String password, String sslThumbprint);
   ConnectInfo queryConnectionInfoViaSpec(ConnectSpec spec);
   ManagedObjectReference powerOnVm(ManagedObjectReference[] vm, com.vmware.vim.binding.vim.option.OptionValue[] option);
   ConfigOptionDescriptor[] queryConfigOptionDescriptor();
   public static class BasicConnectInfo extends DataObject {
      public String productInfo;
      public MethodFault error;
   }
   public static class ConfigSpec extends DataObject {
      public String defaultHardwareVersionKey;
   }
}
