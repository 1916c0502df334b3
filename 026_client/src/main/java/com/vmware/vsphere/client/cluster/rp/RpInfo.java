/*
 * Holds one resource pool's name, resource config spec and list of VM references. writeExternal
 * writes the name, then the spec via ResourceConfigSpecSerDes, then a VM count followed by each
 * reference via MorSerDes; readExternal reads them back in exactly that order. The sharesScalable
 * flag is not part of the stream, so a deserialized instance has it false.
 */
package com.vmware.vsphere.client.cluster.rp;

import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * <p>
 * Holds information about a single resource pool.
 * </p>
 * 
 * <p>
 * Implements {@link Externalizable} interface for serialization/deserialization reasons.
 * </p>
 */
public class RpInfo implements Externalizable {

   /**
    * Externalizable versioning control
    */
   private static final long serialVersionUID = 2L;
   
   private String name;
   private ResourceConfigSpec configSpec;
   /**
    * Kept private and exposed only through addVm, removeVm and the copy returned by getVms.
    */
   private List<ManagedObjectReference> vms = new LinkedList<ManagedObjectReference>();
   private ResourceConfigSpecSerDes resourceConfigSpecSerDes = new ResourceConfigSpecSerDes();
   private MorSerDes morSerDes = new MorSerDes();
   private boolean sharesScalable = false;

   public RpInfo () {
   }

   public RpInfo (RpDataModel rpDataModel) {
      Validate.notNull (rpDataModel);
      this.name = rpDataModel.name;
      // The spec object is shared with the data model, not copied; the VM array's elements are
      // copied into the list.
      this.configSpec = rpDataModel.configSpec;
      if (rpDataModel.vms != null) {
         for (ManagedObjectReference vm : rpDataModel.vms) {
            this.vms.add (vm);
         }
      }
   }

   public String getName () {
      return name;
   }

   public void setName (String name) {
      this.name = name;
   }

   public ResourceConfigSpec getConfigSpec () {
      return configSpec;
   }

   public void setConfigSpec (ResourceConfigSpec configSpec) {
      this.configSpec = configSpec;
   }


   public boolean getSharesScalable() {
      return sharesScalable;
   }

   public void setSharesScalable(boolean sharesScalable) {
      this.sharesScalable = sharesScalable;
   }

   public void addVm (ManagedObjectReference vmRef) {
      Validate.notNull (vmRef);
      this.vms.add (vmRef);
   }

   public boolean removeVm (ManagedObjectReference vmRef) {
      Validate.notNull (vmRef);
      // Removes only the first equal reference and returns false if none is present.
      return this.vms.remove (vmRef);
   }

   public List<ManagedObjectReference> getVms () {
      return new ArrayList<ManagedObjectReference> (vms);
   }

   @Override
   public void writeExternal (ObjectOutput out) throws IOException {
      out.writeObject (name);
      resourceConfigSpecSerDes.serialize (configSpec, out);

      // The count is written before the references so readExternal knows how many to read.
      out.writeInt (vms.size ());
      for (ManagedObjectReference vmMor : vms) {
         morSerDes.serialize (vmMor, out);
      }
   }

   @Override
   public void readExternal (ObjectInput in) throws IOException,
                                            ClassNotFoundException {

      this.name = (String) in.readObject ();
      this.configSpec = resourceConfigSpecSerDes.deserialize (in);

      int vmsSize = in.readInt ();
      for (int i = 0; i < vmsSize; ++i) {
         // Entries are appended to the list, which starts empty because Externalizable
         // deserialization runs the public no-arg constructor.
         vms.add (morSerDes.deserialize (in));
      }
   }
}
