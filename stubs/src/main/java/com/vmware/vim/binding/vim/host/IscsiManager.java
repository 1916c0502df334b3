// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.Future;

public interface IscsiManager extends ManagedObject {
   void bindVnic(String iScsiHbaName, String vnicDevice);
   void bindVnic(String iScsiHbaName, String vnicDevice, Future<Void> result);
   void unbindVnic(String iScsiHbaName, String vnicDevice, boolean force);
   void unbindVnic(String iScsiHbaName, String vnicDevice, boolean force, Future<Void> result);
   IscsiManager.IscsiPortInfo[] queryBoundVnics(String iScsiHbaName);
   IscsiManager.IscsiPortInfo[] queryCandidateNics(String iScsiHbaName);
   IscsiManager.IscsiMigrationDependency queryMigrationDependencies(String[] pnicDevice);
   IscsiManager.IscsiStatus queryVnicStatus(String vnicDevice);

   public static class IscsiDependencyEntity extends DataObject {
      private static final long serialVersionUID = 1L;

      public String pnicDevice;
      public String vnicDevice;
   }

   public static class IscsiMigrationDependency extends DataObject {
      private static final long serialVersionUID = 1L;

      public IscsiManager.IscsiDependencyEntity[] dependency;
   }

   public static class IscsiPortInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public String vnicDevice;
      public VirtualNic vnic;
      public String pnicDevice;
      public PhysicalNic pnic;
      public String switchName;
      public String switchUuid;
      public String portgroupName;
      public String opaqueNetworkName;
      public IscsiManager.IscsiStatus complianceStatus;
      public String pathStatus;
   }

   public static class IscsiStatus extends DataObject {
      private static final long serialVersionUID = 1L;

      public MethodFault[] reason;
   }
}
