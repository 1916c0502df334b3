/*
 * Static shorthand builders for configuration metadata: type descriptors, property descriptors,
 * facets and option entries. Each builder fills the constructor arguments it does not expose with
 * null or false.
 */
package com.vmware.vsphere.vcde.scm;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class ScmConfigurationUtil {

   public static TypeDescriptor type(String name) {
      // The name doubles as the title, with no description and no properties.
      return type(name, name, null, null);
   }
   public static TypeDescriptor type(String name, String title, String desc, PropertyDescriptor[] props) {
      return new TypeDescriptor(name, title, desc, null, false, props);
   }
   /**
    * Creates a property without options that is always marked not immutable.
    */
   public static PropertyDescriptor prop(String name, String title, String desc, TypeDescriptor type, XSFacet[] facets) {
      return new PropertyDescriptor(
            name, title, desc, null, null, type, facets, false, null, false);
   }
   public static PropertyDescriptor prop(String name, String title, String desc,
         TypeDescriptor type, XSFacet[] facets, boolean immutable, KeyAnyValue[] options) {
      return new PropertyDescriptor(name, title, desc, options, null, type, facets, false, null, immutable);
   }
   public static XSFacet facet(XSFacetType.XSFacetTypeChoice type, Object value) {
      // The facet type is built from the choice's toString, so the choice's name becomes the facet
      // type text.
      return new XSFacet(new XSFacetType(type.toString()), value);
   }
   /**
    * Builds an option flag whose value is the string "true", not a Boolean.
    */
   public static KeyAnyValue attr(String optionName) {
      KeyAnyValue keyValue = new KeyAnyValueImpl();
      keyValue.setKey(optionName);
      keyValue.setValue("true");
      return keyValue;
   }
}
