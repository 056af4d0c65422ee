/*
 * Holds the list of integer tracking ids that TrackingInterceptor.setTrackingIds turns into its
 * per-kind flags. It converts the list to and from XML as repeated id child elements, each
 * carrying a value attribute. write and read(Object) go through the inherited element helpers,
 * while read(XMLElement) walks a nanoxml element's children directly. Equality and hash code
 * depend on the id list alone.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TrackingInterceptorConfig extends AgentProbeConfig
{
    private static final String ELEMENT_ID = "id";
    private static final String ATTRIBUTE_VALUE = "value";

    /**
     * Holds Integer ids; TrackingInterceptor.setTrackingIds casts each element to Integer.
     */
    private List trackingIds = new ArrayList();

    public List getTrackingIds()
    {
        return trackingIds;
    }    

    public void setTrackingIds(List trackingIds)
    {
        // The list is stored as given; a null list makes write() emit nothing.
        this.trackingIds = trackingIds;
    }

    public void write(Object rootElement)
    {
        if (trackingIds != null)
        {
            for (int i = 0; i < trackingIds.size(); i++)
            {
                Object idElement = newElement(ELEMENT_ID);
                // Example: ids [1, 3] become two id elements with values "1" and "3".
                setAttribute(idElement, ATTRIBUTE_VALUE, String.valueOf(trackingIds.get(i)));
                addContent(rootElement, idElement);
            }    
        }
    }

    public void read(Object rootElement)
    {
        List idElements = getChildrenWithName(rootElement, ELEMENT_ID);
        // The list is replaced, not appended to, so ids from an earlier read are dropped.
        trackingIds = new ArrayList();
        for (int i = 0; i < idElements.size(); i++)
        {
            Object idElement = idElements.get(i);
            try
            {
                // A value that does not parse as an int is skipped, and the remaining ids keep
                // their order.
                int id = Integer.parseInt(getAttributeValue(idElement, ATTRIBUTE_VALUE, ""));
                trackingIds.add(new Integer (id));
            }
            catch (NumberFormatException e)
            {
                // ignore
            }
        }
    }


    /**
     * Reads the tracking ids from the <code>id</code> child elements.
     * @param element the configuration element
     * @throws java.io.IOException if some child element can not be read
     */
    public void read(XMLElement element) throws IOException
    {
        // Base-class fields are read before the id children.
        super.read(element);

        Vector childElement = element.getChildren();
        trackingIds = new ArrayList();
        for (int i = 0; i < childElement.size(); i++)
        {
            XMLElement idElement = (XMLElement)childElement.get(i);
            // Child names are matched ignoring case, and children with other names are skipped.
            if (idElement.getName().equalsIgnoreCase(ELEMENT_ID))
            {
                try
                {
                    int id = Integer.parseInt(idElement.getStringAttribute(ATTRIBUTE_VALUE));
                    trackingIds.add(new Integer (id));
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        TrackingInterceptorConfig otherConfig = (TrackingInterceptorConfig)obj;
        // Only the id lists are compared, element by element in order; base-class state is not
        // part of equality.
        return trackingIds.equals (otherConfig.trackingIds);
    }

    public int hashCode()
    {
        // Equal id lists give equal hashes, which keeps hashCode consistent with equals.
        return trackingIds != null ? trackingIds.hashCode() : 0;
    }
}
