// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** A message about an OVF package, by category. */
public class OvfMessage implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private Category category;

   public Category getCategory() {
      return category;
   }

   public void setCategory(Category category) {
      this.category = category;
   }

   public static final class Category extends ApiEnumeration<Category> {
      private static final long serialVersionUID = 1L;

      public static final Category VALIDATION = new Category("VALIDATION");
      public static final Category INPUT = new Category("INPUT");
      public static final Category SERVER = new Category("SERVER");

      private static final Category[] VALUES = { VALIDATION, INPUT, SERVER };

      private Category(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static Category valueOf(String name) {
         for (Category v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new Category(name);
      }
   }
}
