package com.vmware.vise.mvc.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A view of the UI; its name is "" until the view's extension names it.
 */
@XmlRootElement(name = "object")
public class ViewSpec {

   /** The view's name. */
   public String name = "";
}
