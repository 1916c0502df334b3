/*
 * Restricts Java deserialization to a fixed set of class names. Each non-proxy class descriptor in
 * the stream passes through resolveClass, which rejects any name not in the list before the class
 * is loaded. Matching is on exact names, so a type is admitted only when its own name is listed,
 * not through a listed interface or superclass.
 */
package com.vmware.vsphere.client.cluster.rp;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vim.NetworkBandwidthAllocationInfo;
import com.vmware.vim.binding.vim.ResourceAllocationInfo;
import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.PortConnectee;
import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Allows a white list of classes to be deserialized from input stream
 *
 */
public class RpTreeObjectInputStream extends ObjectInputStream {

   /**
    * Superclass descriptors are resolved too, which is why Number and Enum appear alongside Long
    * and SharesInfo.Level; the array entry uses the JVM array class name.
    */
   private final String _whiteListClassNames[] = {
           MorTree.class.getName(),
           ManagedObjectReference.class.getName(),
           RpInfo.class.getName(),
           ResourceConfigSpec.class.getName(),
           ResourceConfigSpecSerDes.class.getName(),
           MorSerDes.class.getName(),
           Calendar.class.getName(),
           DynamicDataImpl.class.getName(),
           ResourceAllocationInfo.class.getName(),
           NetworkBandwidthAllocationInfo[].class.getName(),
           List.class.getName(),
           SharesInfo.class.getName(),
           Map.class.getName(),
           Set.class.getName(),
           Long.class.getName(),
           Number.class.getName(),
           Boolean.class.getName(),
           SharesInfo.Level.class.getName(),
           Enum.class.getName(),
           DistributedVirtualPort.class.getName(),
           DistributedVirtualPort.ConfigInfo.class.getName(),
           DistributedVirtualPort.State.class.getName(),
           PortConnectee.class.getName(),
           NetworkPolicy.TrafficShapingPolicy.class.getName(),
           Integer.class.getName(),
           String.class.getName()
   };

   /**
    * Passing the stream to ObjectInputStream reads its header at construction, so a stream without
    * a valid serialization header fails here with an IOException.
    */
   public RpTreeObjectInputStream(InputStream in) throws IOException {
      super(in);
   }

   /**
    * Only white-listed classes will be deserialized
    */
   @Override
   protected Class<?> resolveClass(ObjectStreamClass desc)
         throws IOException, ClassNotFoundException {
      if (!ArrayUtils.contains(_whiteListClassNames, desc.getName())) {
         // InvalidClassException is an IOException, so callers see a rejected class as a read
         // failure.
         throw new InvalidClassException("Unauthorized deserialization attempt ", desc.getName());
      }
      return super.resolveClass(desc);
   }
}
