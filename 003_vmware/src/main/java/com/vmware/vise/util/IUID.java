package com.vmware.vise.util;

/**
 * An extension object that carries a unique id.
 */
public interface IUID {
   String getUid();

   void setUid(String uid);
}
