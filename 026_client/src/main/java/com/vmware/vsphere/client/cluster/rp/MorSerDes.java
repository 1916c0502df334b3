/*
 * Writes a ManagedObjectReference to an object stream as a presence byte followed by its value,
 * type and server GUID strings, and reads it back in that same order. A null reference becomes a
 * lone 0 byte and reads back as null.
 */
package com.vmware.vsphere.client.cluster.rp;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.commons.lang3.Validate;

/**
 * The {@link MorSerDes} class is responsible for
 * serializing and deserializing a {@link ManagedObjectReference} to/from {@link ObjectOutput}/{@link ObjectInput},
 * including its serverGuid field. 
 */
class MorSerDes {

   public void serialize(ManagedObjectReference mor, ObjectOutput out) throws IOException {
      Validate.notNull(out);
      if (mor == null) {
         out.write(0);
      } else {
         out.write(1);
         out.writeObject(mor.getValue());
         out.writeObject(mor.getType());
         out.writeObject(mor.getServerGuid());
      }
   }

   public ManagedObjectReference deserialize(ObjectInput in)
         throws ClassNotFoundException, IOException {
      Validate.notNull(in);
      // Any byte other than 1 is taken as an absent reference.
      boolean isMorSerialized = in.readByte() == 1 ? true : false;
      if (isMorSerialized) {
         String value = (String) in.readObject();
         String type = (String) in.readObject();
         String serverGuid = (String) in.readObject();
         // The stream order is value then type, but this constructor takes type first.
         ManagedObjectReference mor = new ManagedObjectReference(type, value,
               serverGuid);
         return mor;
      } else {
         return null;
      }
   }
}
