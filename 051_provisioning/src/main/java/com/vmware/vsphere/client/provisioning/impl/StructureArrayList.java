package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.vapi.bindings.Structure;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain array list of {@link Structure} objects.
 */
public class StructureArrayList extends ArrayList<Structure> {

   public StructureArrayList() {
      super();
   }

   /**
    * @param collection .
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public StructureArrayList(List<Object> collection) {
      super((List) collection);
   }
}
