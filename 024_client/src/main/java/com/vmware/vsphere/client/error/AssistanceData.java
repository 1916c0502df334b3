/*
 * Collects data for an assistance event: a source type, named source data items and an optional
 * fault. It renders this either as XML through annotation-driven serialization or as a plain log
 * string. The XML getters read through to the fault, so message info and cause appear only after
 * setFaultData has supplied one.
 */
package com.vmware.vsphere.client.error;

import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.error.xml.XmlArray;
import com.vmware.vsphere.client.error.xml.XmlElement;
import com.vmware.vsphere.client.error.xml.XmlRoot;
import com.vmware.vsphere.client.error.xml.XmlSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@XmlRoot("EventData")
public class AssistanceData
{
   public final static String CR = "\n";
   public final static String SOURCE_EVENT = "event";
   public final static String SOURCE_TASK = "task";
   public final static String SOURCE_FAULT = "fault";
   /**
    * Null marks an unknown source, and it stays the source type until setSourceType is called.
    */
   public final static String SOURCE_UNKNOWN = null;

   @XmlElement("Source")
   public String getSourceType()
   {
      return _sourceType;
   }
   public void setSourceType(String sourceType)
   {
      _sourceType = sourceType;
   }
   private String _sourceType = SOURCE_UNKNOWN;

   @XmlArray("SourceData")
   public List<SourceData> getSourceData()
   {
      return Collections.unmodifiableList(_sourceData);
   }

   @XmlArray("MessageInfo")
   public List<StackMessage> getMessageInfo()
   {
     return _fault == null ? null : _fault.getMessageInfo();
   }

   @XmlArray("Cause")
   public List<FaultData> getCause()
   {
      return _fault == null ? null : _fault.getCause();
   }
   private List<SourceData> _sourceData = new ArrayList<SourceData>();
   private FaultData _fault;

   /**
    * Skips null values and null or empty strings, so addSourceData("id", "") adds nothing while
    * addSourceData("id", 0) adds an entry; duplicate IDs are kept as separate entries.
    */
   public void addSourceData(String dataID, Object data)
   {

      if (data == null)
      {
         return;
      }

      if (data instanceof String && StringUtil.isNullOrEmpty((String)data))
      {
         return;
      }

      SourceData sd = new SourceData(dataID, data);
      _sourceData.add(sd);
   }

   public void setFaultData(FaultData fault)
   {
      _fault = fault;
   }

   public String toXml()
   {
      return XmlSerializer.toXML(this);
   }

   /**
    * setFaultData must have been called first, because the fault's data is written before the
    * Source line and each source datum.
    */
   public String toLogString()
   {
      StringBuilder sb = new StringBuilder();
      _fault.toLogDataString("", sb);

      sb.append(AssistanceData.CR)
            .append("Source:")
            .append(_sourceType)
            .append(AssistanceData.CR);

      for (SourceData datum : _sourceData)
      {
         datum.toLogDataString(sb);
      }

      return sb.toString();
   }
}
