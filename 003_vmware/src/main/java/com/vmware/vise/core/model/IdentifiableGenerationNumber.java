package com.vmware.vise.core.model;

/**
 * The generation number of one identified source (e.g. a server) of an item's data.
 */
public class IdentifiableGenerationNumber {
   /** Identifies the source of the generation. */
   public String key;

   /** The generation number. */
   public long value;

   public static IdentifiableGenerationNumber newInstance(String key, Long value) {
      IdentifiableGenerationNumber result = new IdentifiableGenerationNumber();
      result.key = key;
      result.value = value;
      return result;
   }
}
