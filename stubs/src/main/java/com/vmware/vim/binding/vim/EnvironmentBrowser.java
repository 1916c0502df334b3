// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface EnvironmentBrowser extends ManagedObject {
   ManagedObjectReference getDatastoreBrowser();
   void getDatastoreBrowser(Future<ManagedObjectReference> result);
   ConfigOption queryConfigOption(String key, ManagedObjectReference host);
   void queryConfigOption(String key, ManagedObjectReference host, Future<ConfigOption> result);
   ConfigOption queryConfigOptionEx(ConfigOptionQuerySpec spec);
   void queryConfigOptionEx(ConfigOptionQuerySpec spec, Future<ConfigOption> result);
   ConfigOptionDescriptor[] queryConfigOptionDescriptor();
   void queryConfigOptionDescriptor(Future<ConfigOptionDescriptor[]> result);
   ConfigTarget queryConfigTarget(ManagedObjectReference host);
   void queryConfigTarget(ManagedObjectReference host, Future<ConfigTarget> result);
   ConfigTarget queryConfigTargetSpec(ManagedObjectReference host, ConfigTargetQuerySpec spec);
   void queryConfigTargetSpec(ManagedObjectReference host, ConfigTargetQuerySpec spec, Future<ConfigTarget> result);
   Capability queryTargetCapabilities(ManagedObjectReference host);
   void queryTargetCapabilities(ManagedObjectReference host, Future<Capability> result);
   public static class ConfigOptionQuerySpec extends DataObject {
      public String key;
      public ManagedObjectReference host;
      public String[] guestId;
      public void setKey(String key) {
         this.key = key;
      }
      public void setHost(ManagedObjectReference host) {
         this.host = host;
      }
      public void setGuestId(String[] guestId) {
         this.guestId = guestId;
      }
   }
   public static class ConfigTargetQuerySpec extends DataObject {
      public Boolean vmSpecific;
      public Boolean includeNetworks;
      public Boolean includeDevices;
      public Boolean includeDatastores;
      public Boolean includeDisks;
      public ConfigTargetQuerySpec() {
      }
      public ConfigTargetQuerySpec(Boolean vmSpecific, Boolean includeNetworks, Boolean includeDevices, Boolean includeDatastores, Boolean includeDisks) {
         this.vmSpecific = vmSpecific;
         this.includeNetworks = includeNetworks;
         this.includeDevices = includeDevices;
         this.includeDatastores = includeDatastores;
         this.includeDisks = includeDisks;
      }
   }
}
