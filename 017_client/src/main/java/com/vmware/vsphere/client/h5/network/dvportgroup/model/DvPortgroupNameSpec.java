package com.vmware.vsphere.client.h5.network.dvportgroup.model;

/**
 * A class that holds the name of a Distributed Virtual Portgroup.
 */
public class DvPortgroupNameSpec {

   /**
    * Carries only the portgroup name, with no key or switch reference.
    */
   public String name;

}
