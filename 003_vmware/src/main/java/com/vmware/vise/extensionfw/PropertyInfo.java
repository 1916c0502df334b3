package com.vmware.vise.extensionfw;

/**
 * A property of extension metadata or of a filter: its name and the simple
 * name of its type ("String", "Boolean", or a class name).
 */
public class PropertyInfo {

   public String name;

   public String type;
}
