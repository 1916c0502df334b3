package com.vmware.vise.data.query.util;

/**
 * The property to watch while waiting for a change, and when its value counts as changed.
 */
public interface PropertyChangeInfo {
   String getPropertyName();

   boolean isChanged(Object newValue);
}
