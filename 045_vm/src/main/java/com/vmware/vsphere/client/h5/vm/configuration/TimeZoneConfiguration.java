/*
 * Holds the result of unmarshalling the time zone XML as two lists: Linux time zone areas and
 * Windows time zones. Each list is read from a wrapper element that holds repeated child elements.
 * JAXB fills the lists through the annotated setters, and callers read them through the getters.
 */
package com.vmware.vsphere.client.h5.vm.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents a time zone configuration. It used for unmarshalling
 * the time zone configuration.
 */
@XmlRootElement(name = "timeZoneConfiguration")
public class TimeZoneConfiguration {

   private List<LinuxTimeZoneArea> _linuxTimeZoneAreas;
   private List<WindowsTimeZone> _windowsTimeZones;

   /**
    * Both lists start empty, so the getters return an empty list rather than null until a setter
    * replaces them.
    */
   public TimeZoneConfiguration() {
      _linuxTimeZoneAreas = new ArrayList<>();
      _windowsTimeZones = new ArrayList<>();
   }

   @XmlElementWrapper(name = "linuxTimeZoneAreas")
   @XmlElement(name = "LinuxTimeZoneArea")
   public void setLinuxTimeZoneAreas(List<LinuxTimeZoneArea> linuxTimeZoneAreas) {
      _linuxTimeZoneAreas = linuxTimeZoneAreas;
   }

   @XmlElementWrapper(name = "windowsTimeZones")
   @XmlElement(name = "WindowsTimeZone")
   public void setWindowsTimeZones(List<WindowsTimeZone> windowsTimeZones) {
      _windowsTimeZones = windowsTimeZones;
   }

   public List<LinuxTimeZoneArea> getLinuxTimeZoneAreas() {
      return _linuxTimeZoneAreas;
   }

   public List<WindowsTimeZone> getWindowsTimeZones() {
      return _windowsTimeZones;
   }
}
