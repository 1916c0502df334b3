/*
 * Reads a host profile's identity, compliance counts, timestamps, attached entities, description
 * and version. It turns them into the two arrays a summary view shows: label/value rows and count
 * icons. Both arrays are rebuilt on every call from the current field values, in a fixed order.
 */
package com.vmware.vsphere.client.h5.host.model.hostprofile;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceIconData;

import java.util.GregorianCalendar;

@QueryBinding("HostProfile")
/**
 * Data model for Host Profile resource summary.
 */
public class HostProfileSummaryData extends BaseSummaryData implements
        ResourceIconData {
    @Property("HostProfile/id")
    public String id;

    @Property("HostProfile/name")
    public String name;

    /**
     * The three compliance counts feed the icons in getResourceIcons, while associatedHostCount
     * feeds the total icon.
     */
    @Property("HostProfile/nonCompliantHostCount")
    public int nonCompliantHostCount;

    @Property("HostProfile/compliantHostCount")
    public int compliantHostCount;

    @Property("HostProfile/unknownCompliantHostCount")
    public int unknownCompliantHostCount;

    @Property("HostProfile/createdTime")
    public GregorianCalendar createdTime;

    @Property("HostProfile/modifiedTime")
    public GregorianCalendar modifiedTime;

    /**
     * This array can be null, so getNumberOfEntities checks for null instead of reading length
     * directly.
     */
    @Property("HostProfile/entity")
    public ManagedObjectReference[] entity;

    @Property("HostProfile/associatedHostCount")
    public int associatedHostCount;

    @Property("HostProfile/config/annotation")
    public String description;

    @Property("HostProfile/config/applyProfile/profileVersion")
    public String version;

    /**
     * Counts the entity references and returns 0 when the array is null; three references give 3.
     */
    public int getNumberOfEntities() {
        return entity != null ? entity.length : 0;
    }

    @Override
    public LabelValue[] getSummaryItems() {
        // Builds five rows in the order name, description, created, modified and version. Each row
        // pairs a localization key with the raw field value, and the calendar values are passed
        // through without formatting.
        return new LabelValue[] {
            new LabelValue("profileSummaryControl.properties.name", name),
            new LabelValue("profileSummaryControl.properties.description",
                    description),
            new LabelValue("profileSummaryControl.properties.created",
                    createdTime),
            new LabelValue("profileSummaryControl.properties.modified",
                    modifiedTime),
            new LabelValue("profileSummaryControl.properties.relatedHostVersion",
                    version) };
    }

    @Override
    public ResourceIcon[] getResourceIcons() {
        // Builds four icons in the order non-compliant, unknown, compliant and total, each count
        // converted with String.valueOf, so 2 becomes "2". The total icon uses associatedHostCount
        // and an empty icon class.
        return new ResourceIconData.ResourceIcon[] {
            new ResourceIconData.ResourceIcon("profileSummaryControl.nonCompliant",
                    String.valueOf(nonCompliantHostCount),
                    "vx-icon-statusNotCompliant24x"),
            new ResourceIconData.ResourceIcon("profileSummaryControl.unknown",
                    String.valueOf(unknownCompliantHostCount),
                    "vx-icon-statusUnknown24x"),
            new ResourceIconData.ResourceIcon("profileSummaryControl.compliant",
                    String.valueOf(compliantHostCount),
                    "vx-icon-statusCompliant24x"),
            new ResourceIconData.ResourceIcon(
                    "profileSummaryControl.properties.total",
                    String.valueOf(associatedHostCount), "") };
    }
}
