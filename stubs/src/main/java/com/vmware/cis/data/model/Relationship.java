// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.model;

/**
 * Binds a field to the objects reached through a chain of relationships.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Relationship {
   /**
    * The relationships followed in turn from the bound object: "Model/property" holds references to
    * the related objects; "Model/property~" is the inverse: the objects of the model whose property
    * refers to the current ones.
    */
   String[] value();
}
