package com.vmware.vise.mvc.model;

/**
 * A view of the UI; its name is "" until the view's extension names it.
 */
public class ViewSpec {

   /** The view's name. */
   public String name = "";
}
