package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Represents the properties of a distributed virtual port.
 */
@Dto
public class DvsPortPropertiesModel {

   public String name;

   public String description;

   /**
    * Candidate pools offered for selection.
    */
   public NetworkResourcePoolData[] networkResourcePools;

   public NetworkResourcePoolData selectedResourcePool;

   /**
    * Represents the network resource pool that is associated with a distributed
    * virtual port.
    *
    * @see DvsPortPropertiesModel
    */
   @Dto
   public static class NetworkResourcePoolData {

      public String key;

      public String name;

      /**
       * True when the port overrides the inherited pool rather than using it.
       */
      public boolean overrided;

   }

}
