package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.TypeDescriptor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A type descriptor with its ownership, as read from bundle metadata.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeDescriptorEx {
   private TypeDescriptor typeDescriptor;
   private TypeOwnership ownership = TypeOwnership.COMMON;

   public TypeDescriptor getTypeDescriptor() {
      return typeDescriptor;
   }

   public TypeOwnership getOwnership() {
      return ownership;
   }
}
