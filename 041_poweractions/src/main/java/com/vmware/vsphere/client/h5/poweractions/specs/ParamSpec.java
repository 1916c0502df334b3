package com.vmware.vsphere.client.h5.poweractions.specs;

/**
 * A {@code ParamSpec} object
 * contains parameter identifying information,
 * name, type and value
 */
public class ParamSpec {
   public String id;
   public String name;
   public String type;
   /**
    * Builders read only value[0]; a non-empty scriptTransformation is used instead of it.
    */
   public String[] value;
   public boolean isMandatory;
   public boolean isArray;
   public String scriptTemplate;
   public String scriptTransformation;
}
