package com.vmware.vsphere.client.common.error;

import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Represents a structure of error messages.
 * This class mimics the structure of "exception" in the Java API - a message 
 * and an inner exception (cause).
 * 
 * Since this class only has public fields
 * it is possible to serialize/deserialize such objects in a straight-forward manner.
 * 
 *
 */
public class ErrorStack
{
   /**
    * The original error object from which this stack has been created.
    */
   public Object source;
   
   /**
    * Message to display about this exception
    */
   public String message;
   
   /**
    * Fault to display about this exception 
    */
   public MethodFault fault;
   
   /**
    * Localizable messages for the error.
    * They provide translatable messages about this exception.
    */
   public LocalizableMessage[] messages = null;
   
   /**
    * Inner exceptions (cause)
    */
   public ErrorStack[] cause;
   
   /**
    * A linked entity responsible for this exception
    */
   public ManagedObjectReference entity;
   
   /**
    * Name of the linked entity
    */
   public String entityName;
   
   /**
    * Full type description of the linked entity
    */
   public String entityDescription;
   
   /**
    * Leaves every field null, so hasErrorStack() returns false until messages or cause are set.
    */
   public ErrorStack() {}
   
   public ErrorStack(LocalizableMessage messages[]) {
      this.messages = messages;
   }
   
   /**
    * @return true if there is any error stack available
    */
   public boolean hasErrorStack() {
      // Only localizable messages count. The message, fault and entity fields alone never make
      // this return true.
      if (messages != null && messages.length > 0) {
         return true;
      }
      // Searches the cause tree depth-first and stops at the first node with messages. An empty
      // cause array yields false.
      if (cause != null) {
         for (ErrorStack item: cause) {
            if (item.hasErrorStack()) {
               return true;
            }
         }
         return false;
      }
      return false;
   }
}
