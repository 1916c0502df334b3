/*
 * Query binding over a host that reads a ready-made boolean answer-file check instead of a full
 * validation result, plus the host's name, icon id and connection state.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class EditHostCustomizationsDataLegacy extends IdentifiableQueryBinding {

   @Property("HostSystem/runtime/connectionState")
   private transient HostSystem.ConnectionState connectionState;

   /**
    * A primitive that getCustomizationRequired returns as is, so it reads false until the query
    * sets it.
    */
   @Property("HostSystem/answerFileValidationStateCheck")
   private boolean answerFileValidationStateCheck;

   @Property("HostSystem/name")
   public String hostName;

   @Property("HostSystem/primaryIconId")
   public String hostIcon;

   public boolean getCustomizationRequired() {
      return answerFileValidationStateCheck;
   }

   public boolean isHostConnected() {
      return HostSystem.ConnectionState.connected == connectionState;
   }

   public ManagedObjectReference getHostMor() {
      // Casts the base binding's provider; this throws ClassCastException if the provider is of
      // another type.
      return (ManagedObjectReference)provider;
   }
}
