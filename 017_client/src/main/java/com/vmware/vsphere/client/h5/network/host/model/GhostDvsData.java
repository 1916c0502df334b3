/*
 * Pairs a distributed switch name with its managed object reference, both given to the
 * constructor.
 */
package com.vmware.vsphere.client.h5.network.host.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Holds list values of ghost distributed virtual switches.
 */
@Dto
public class GhostDvsData {
   public String name;
   public ManagedObjectReference dvsRef;
   
   /**
    * The only constructor, so every instance is built with both values.
    */
   public GhostDvsData(String name, ManagedObjectReference dvsRef) {
      this.name = name;
      this.dvsRef = dvsRef;
   }
}
