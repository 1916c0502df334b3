/*
 * Maps the timeZoneConfiguration root element to two lists, Linux time zone areas and Windows time
 * zones, through setters annotated with their wrapper and item element names. The getters hand
 * back the same list objects the setters stored.
 */
package com.vmware.vsphere.client.h5.vm.configuration;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeZoneConfiguration")
@Dto
public class TimeZoneConfiguration {
   /**
    * Both lists start empty, so a getter returns an empty list rather than null until a setter
    * replaces it.
    */
   private List<LinuxTimeZoneArea> _linuxTimeZoneAreas = new ArrayList<LinuxTimeZoneArea>();
   private List<WindowsTimeZone> _windowsTimeZones = new ArrayList<WindowsTimeZone>();

   @XmlElementWrapper(name = "linuxTimeZoneAreas")
   @XmlElement(name = "LinuxTimeZoneArea")
   public void setLinuxTimeZoneAreas(List<LinuxTimeZoneArea> linuxTimeZoneAreas) {
      // Stores the given list itself, not a copy, so changes made through the getter reach this
      // object.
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
