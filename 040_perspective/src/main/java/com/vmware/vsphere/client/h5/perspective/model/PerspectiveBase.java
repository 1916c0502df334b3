/*
 * Models a perspective: an id, a name, a description and a set of disabled extension ids. The JSON
 * factory makes a random UUID when the id is missing. The constructor copies the id array into a
 * HashSet, which drops duplicates. equals looks only at the disabled id sets and ignores id, name
 * and description.
 */
package com.vmware.vsphere.client.h5.perspective.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

/**
 * Perspective data transfer object which describe perspective logical entity with its basic
 * properties.
 */
public class PerspectiveBase implements Identifiable {
   private final String id;
   private String name;
   private String description;
   private Set<String> disabledExtensionIds;

   protected PerspectiveBase(final String id,
                             final String name,
                             final String description,
                             final String[] disabledExtensionIds) {
      this.id = id;
      this.name = name;
      this.description = description;
      // Duplicates collapse, so ["a", "a", "b"] becomes {a, b}. A null array stays null and does
      // not become an empty set.
      this.disabledExtensionIds = disabledExtensionIds == null ? null : Sets.newHashSet(disabledExtensionIds);
   }

   private PerspectiveBase(final String name,
                           final String description,
                           final String[] disabledExtensionIds) {
      this(UUID.randomUUID().toString(), name, description, disabledExtensionIds);
   }

   @JsonCreator
   public static PerspectiveBase newPerspective(@JsonProperty("id") String id,
                                                @JsonProperty("name") String name,
                                                @JsonProperty("description") String description,
                                                @JsonProperty("disabledExtensionIds") String[] disabledExtensionIds) {
      // A JSON body with no "id" goes through the private constructor, which generates the UUID.
      if (id == null) {
         return new PerspectiveBase(name, description, disabledExtensionIds);
      }

      return new PerspectiveBase(id, name, description, disabledExtensionIds);
   }

   @Override
   public String getId() {
      return this.id;
   }

   public String getName() {
      return this.name;
   }

   public String getDescription() {
      return this.description;
   }

   public Set<String> getDisabledExtensionIds() {
      return this.disabledExtensionIds;
   }

   @Override
   public String toString() {
      return String.format("[%s] (%s, %s)",
                           getClass().getSimpleName(),
                           getId(),
                           getName());
   }

   @Override
   public boolean equals(final Object anotherObject) {
      if (this == anotherObject) {
         return true;
      }

      if (!(anotherObject instanceof PerspectiveBase)) {
         return false;
      }

      final PerspectiveBase anotherPerspective = (PerspectiveBase) anotherObject;
      // Since the identity check above comes first, a perspective with null disabled ids equals
      // only itself.
      if (anotherPerspective.getDisabledExtensionIds() == null) {
         return false;
      }

      if (getDisabledExtensionIds() == null) {
         return false;
      }

      // Equal sizes plus an empty difference mean the two sets hold the same ids. {a, b} and {b,
      // a} are equal, while {a} and {a, b} already fail at this size check.
      if (getDisabledExtensionIds().size() != anotherPerspective.getDisabledExtensionIds().size()) {
         return false;
      }

      return Sets.difference(getDisabledExtensionIds(),
                             anotherPerspective.getDisabledExtensionIds())
                 .isEmpty();
   }
}
