package com.vmware.vise.data.query;

import com.vmware.vise.core.model.IdentifiableGenerationNumber;

/**
 * One object of a query result with the values of its requested properties.
 */
public class ResultItem extends ResourceItem {
   public PropertyValue[] properties;
   /** Generation numbers of the sources the item was read from, may be null. */
   public IdentifiableGenerationNumber[] currentGenerations;
}
