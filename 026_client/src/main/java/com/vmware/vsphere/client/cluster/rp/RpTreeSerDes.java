/*
 * Turns a resource pool tree into a byte array with standard Java object serialization and back,
 * so a snapshot can be held as bytes. Serialize writes the whole tree object graph; deserialize
 * reads it through a custom object input stream and casts the result to the tree type.
 */
package com.vmware.vsphere.client.cluster.rp;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.Validate;

public class RpTreeSerDes {

   public byte[] serialize(MorTree<ManagedObjectReference, RpInfo> rpTree) throws Exception {
      Validate.notNull(rpTree);
      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      ObjectOutputStream outputStream = new ObjectOutputStream(byteOutputStream);
      try {
         outputStream.writeObject(rpTree);
      } finally {
         // Closing flushes the object stream's buffered data into the byte stream, so the array is
         // taken only afterwards or it could come out incomplete.
         outputStream.close();
      }
      byte[] rpTreeBytes = byteOutputStream.toByteArray();
      return rpTreeBytes;
   }

   public MorTree<ManagedObjectReference, RpInfo> deserialize(byte[] rpTreeBytes)
         throws Exception {
      if ((rpTreeBytes == null) || (rpTreeBytes.length == 0)) {
         throw new IllegalArgumentException("rpTreeBytes must not be null or empty");
      }
      ByteArrayInputStream byteInputStream = new ByteArrayInputStream(rpTreeBytes);
      MorTree<ManagedObjectReference, RpInfo> rpTree;
      try (RpTreeObjectInputStream inputStream = new RpTreeObjectInputStream(byteInputStream)) {
         rpTree = (MorTree<ManagedObjectReference, RpInfo>) inputStream.readObject();
      }
      return rpTree;
   }
}
