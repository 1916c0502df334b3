package com.vmware.vise.data.query.commands;

/**
 * Base of the models a {@link DataFetchCommand} fills: the model class names its type with
 * {@link com.vmware.vise.data.query.type}, its public fields the properties to read
 * ({@link Property}, {@link Relationship}, {@link NestedModel}).
 */
public class DataModel {
   /** The object the model was read from. */
   public Object provider;
}
