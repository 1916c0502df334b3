package com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data;

import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of DeferredPolicyOptionData.
 */
public class DeferredPolicyOptionDataImpl implements DeferredPolicyOptionData {

   private final Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> userInputMap;
   private final List<Exception> faults;

   /**
    * Constructor. Replaces null arguments with empty collections.
    *
    * @param userInputMap the collected user input, may be null
    * @param faults the collected errors, may be null
    */
   public DeferredPolicyOptionDataImpl(
         Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> userInputMap,
         List<Exception> faults) {
      // A null map becomes an immutable empty map, so getUserInputMap never returns null. A
      // non-null map is kept by reference, so later caller changes show through.
      this.userInputMap = (userInputMap == null) ? Collections.<ManagedObjectReference, DeferredPolicyOptionParameter[]>emptyMap() : userInputMap;
      // Same rule: null becomes an immutable empty list that rejects additions.
      this.faults = (faults == null) ? Collections.<Exception> emptyList() : faults;
   }

   @Override
   public Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> getUserInputMap() {
      return this.userInputMap;
   }

   @Override
   public List<Exception> getFaults() {
      return this.faults;
   }
}
