/*
 * Query binding over a host that reports its name, its icon id, and whether it is connected and
 * needs answer-file customization. The connection state and the validation result are read into
 * private fields and exposed only through derived boolean getters. The host reference comes from
 * the base binding's provider.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.host.AnswerFileStatusResult;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class ClusterEditHostCustomizationsData extends IdentifiableQueryBinding {

   @Property("HostSystem/runtime/connectionState")
   private HostSystem.ConnectionState connectionState;

   @Property("HostSystem/answerFileValidationState")
   private transient AnswerFileStatusResult answerFileValidationState;

   @Property("HostSystem/name")
   public String hostName;

   @Property("HostSystem/primaryIconId")
   public String hostIcon;

   public boolean isHostConnected() {
      return HostSystem.ConnectionState.connected == connectionState;
   }

   public ManagedObjectReference getHostMor() {
      // Casts the base binding's provider; this throws ClassCastException if the provider is of
      // another type.
      return (ManagedObjectReference)provider;
   }

   public boolean getCustomizationRequired() {
      // False when no validation result was fetched. True only when the status string equals the
      // name of the invalid answer-file status.
      return answerFileValidationState != null
            && ProfileManager.AnswerFileStatus.invalid.name().equals(answerFileValidationState.getStatus());
   }
}
