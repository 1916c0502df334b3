package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A managed object reference together with the property values fetched for it: it stands for the
 * object it was made from (same type, value and server guid).
 */
public class ResultObject extends ManagedObjectReference {

   private static final long serialVersionUID = 1L;

   private final ManagedObjectReference _sourceObject;

   private final List<PropertyValue> _properties = new ArrayList<PropertyValue>();

   private ResultObject(ManagedObjectReference sourceObject) {
      super(sourceObject.getType(), sourceObject.getValue(), sourceObject.getServerGuid());
      _sourceObject = sourceObject;
   }

   public static ResultObject newInstance(ManagedObjectReference sourceObject) {
      return new ResultObject(sourceObject);
   }

   /**
    * @return the reference this object was made from
    */
   public ManagedObjectReference getSourceObject() {
      return _sourceObject;
   }

   /**
    * @return the property values fetched for the object, in the order they were added
    */
   public List<PropertyValue> getProperties() {
      return _properties;
   }

   public void add(PropertyValue value) {
      _properties.add(value);
   }
}
