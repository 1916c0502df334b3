package com.vmware.vsphere.client.h5.poweractions.model;

/**
 * Class which encapsulates the required
 * properties for building an argument script
 */
public class ArgumentScript {
   public String scriptTemplate;
   /**
    * Both fields share names with ParamSpec; either may be null.
    */
   public String scriptTransformation;
}
