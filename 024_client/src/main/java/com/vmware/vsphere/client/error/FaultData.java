/*
 * Turns an ErrorStack tree into a tree of FaultData nodes for the error report. Each node holds
 * the fault's class name, its messages wrapped as StackMessage, and one child FaultData per cause,
 * built recursively through addCause. The getters give read-only views of the lists and carry the
 * XML element and array names. toLogDataString walks the same tree and writes each node's messages
 * at its indent, with causes nested two spaces deeper.
 */
package com.vmware.vsphere.client.error;

import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vsphere.client.common.error.ErrorStack;
import com.vmware.vsphere.client.error.xml.XmlArray;
import com.vmware.vsphere.client.error.xml.XmlElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model class for a fault data
 */
@XmlElement("FaultData")
public class FaultData {

   public FaultData() { }

   public FaultData(ErrorStack es) {

      // A null stack leaves an empty node, the same as the no-argument constructor.
      if(es == null) {
         return;
      }

      if(es.fault != null) {
         // This is the runtime class name of the fault object, so a subclass reports its own name.
         _faultTypeName = es.fault.getClass().getName();
      }

      if(es.messages != null) {
         // Messages keep the order the ErrorStack holds them in, and addMessage drops null
         // entries.
         for(LocalizableMessage message : es.messages) {
            addMessage(message);
         }
      }

      if(es.cause != null) {
         for(ErrorStack cause : es.cause) {
            addCause(cause);
         }
      }
   }

   //
   // FaultTypeName
   //
   private String _faultTypeName;
   @XmlElement("FaultTypeName")
   public String getFaultTypeName() {
      return _faultTypeName;
   }

   //
   // MessageInfo
   //
   private List<StackMessage> _messageInfo = new ArrayList<StackMessage>();
   @XmlArray("MessageInfo")
   public List<StackMessage> getMessageInfo() {
      // Callers get a read-only view, so entries can only be added through addMessage and
      // addCause.
      return Collections.unmodifiableList(_messageInfo);
   }

   public void addMessage(LocalizableMessage message) {
      if(message == null) {
         return;
      }
      _messageInfo.add(new StackMessage(message));
   }

   //
   // Cause
   //
   private List<FaultData> _cause = new ArrayList<FaultData>();
   @XmlArray("Cause")
   public List<FaultData> getCause() {
      return Collections.unmodifiableList(_cause);
   }
   public void addCause(ErrorStack ErrorStack) {

      if(ErrorStack == null) {
         return;
      }

      // The ErrorStack constructor recurses into the cause's own causes, so the FaultData tree is
      // as deep as the cause chain.
      _cause.add(new FaultData(ErrorStack));
   }

   public void toLogDataString(String indent, StringBuilder result) {

      for(StackMessage message: _messageInfo) {
         result.append(indent);
         message.toLogDataString(result);
      }

      // With indent "", the top messages start at column 0, first-level cause messages at two
      // spaces, and second-level cause messages at four spaces.
      String childIndent = indent + "  "; //$NON-NLS-1$

      for(FaultData cause : _cause) {
         // A "Cause:" header is written at the parent's indent before each cause, and that cause's
         // content follows at the deeper indent.
         result.append(indent + "Cause:" + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
         cause.toLogDataString(childIndent, result);
      }
   }

}
