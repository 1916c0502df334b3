/*
 * Holds, in final fields, a Flex class name, the Java class it maps to, and whether that class is
 * built through JAXB.
 */
package com.vmware.vsphere.client.extension;

public class ClassInfo {
   public final boolean useJaxb;
   public final String flexClassname;
   public final Class<?> clazz;

   public ClassInfo(String flexClassname, Class<?> clazz, boolean useJaxb) {
      this.flexClassname = flexClassname;
      this.clazz = clazz;
      this.useJaxb = useJaxb;
   }
}
