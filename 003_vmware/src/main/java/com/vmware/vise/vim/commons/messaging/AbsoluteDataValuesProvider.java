package com.vmware.vise.vim.commons.messaging;

/**
 * Gives the whole current data of a topic, for a browser that subscribes.
 */
public interface AbsoluteDataValuesProvider<T> {
   PartialUpdate<T> getAvailableDataValues();
}
