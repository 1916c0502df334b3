package com.vmware.vise.core.model;

/**
 * A target entity together with the spec to apply to it.
 */
public class EntitySpecPair {
   /** The entity to apply the spec to. */
   public Object entity;

   /** The mutation spec. */
   public Object spec;
}
