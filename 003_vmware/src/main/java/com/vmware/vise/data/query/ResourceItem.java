package com.vmware.vise.data.query;

/**
 * An item that stands for one resource object.
 */
public class ResourceItem {
   public Object resourceObject;
}
