/*
 * Writes a ResourceConfigSpec as a presence byte, then the CPU allocation, the memory allocation
 * and the scale-descendants-shares string, and reads it back field by field in the same order into
 * a new spec. Each allocation is written as limit, reservation and expandable-flag objects. A byte
 * then tells whether shares follow, as a level object and an int count. serialize and deserialize
 * must stay in lockstep: a field added to one must be added at the same position in the other.
 */
package com.vmware.vsphere.client.cluster.rp;

import com.vmware.vim.binding.vim.ResourceAllocationInfo;
import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.SharesInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.commons.lang3.Validate;

/**
 * The {@link ResourceConfigSpecSerDes} class is responsible for
 * serializing and deserializing a {@link ResourceConfigSpec} to/from {@link ObjectOutput}/{@link ObjectInput}. 
 */
class ResourceConfigSpecSerDes {

   public void serialize(ResourceConfigSpec configSpec, ObjectOutput out)
         throws IOException {
      Validate.notNull(out);
      if (configSpec == null) {
         out.writeByte(0);
      } else {
         out.writeByte(1);
         writeAllocationInfo(configSpec.getCpuAllocation(), out);
         writeAllocationInfo(configSpec.getMemoryAllocation(), out);
         writeScaleDescendantsShares(configSpec.getScaleDescendantsShares(), out);
      }
   }

   public ResourceConfigSpec deserialize(ObjectInput in)
         throws ClassNotFoundException, IOException {
      Validate.notNull(in);
      // Only a byte equal to 1 means a spec follows; any other value yields null without reading
      // further.
      boolean isConfgiSpecSerialized = in.readByte() == 1 ? true : false;
      if (isConfgiSpecSerialized) {
         ResourceConfigSpec configSpec = new ResourceConfigSpec();
         configSpec.setCpuAllocation(readAllocationInfo(in));
         configSpec.setMemoryAllocation(readAllocationInfo(in));
         configSpec.setScaleDescendantsShares(readScaleDescendantsShares(in));
         return configSpec;
      } else {
         return null;
      }
   }

   private void writeAllocationInfo(ResourceAllocationInfo info,
         ObjectOutput out) throws IOException {
      // Limit and reservation go through writeObject, so null values survive the round trip as
      // null.
      out.writeObject(info.getLimit());
      out.writeObject(info.getReservation());
      out.writeObject(info.isExpandableReservation());
      if (info.getShares() == null) {
         out.writeByte(0);
      } else {
         out.writeByte(1);
         out.writeObject(info.getShares().getLevel());
         // The shares count is written as a primitive int after the level, matching readInt in
         // readAllocationInfo.
         out.writeInt(info.getShares().getShares());
      }
   }

   private ResourceAllocationInfo readAllocationInfo(ObjectInput in)
         throws ClassNotFoundException, IOException {
      ResourceAllocationInfo info = new ResourceAllocationInfo();
      info.setLimit((Long) in.readObject());
      info.setReservation((Long) in.readObject());
      info.setExpandableReservation((Boolean) in.readObject());
      boolean isSharesInfoSerialized = in.readByte() == 1 ? true : false;
      if (isSharesInfoSerialized) {
         SharesInfo sharesInfo = new SharesInfo();
         sharesInfo.setLevel((SharesInfo.Level) in.readObject());
         sharesInfo.setShares(in.readInt());
         // When the shares byte is not 1, shares stay unset on the new info.
         info.shares = sharesInfo;
      }
      return info;
   }

   private void writeScaleDescendantsShares(String scaleDescendantsShares, ObjectOutput out)
      throws IOException {
       out.writeObject(scaleDescendantsShares);
   }

   private String readScaleDescendantsShares(ObjectInput in)
      throws ClassNotFoundException, IOException {
       String scaleDescendantsShares = (String)in.readObject();
       return scaleDescendantsShares;
   }
}
