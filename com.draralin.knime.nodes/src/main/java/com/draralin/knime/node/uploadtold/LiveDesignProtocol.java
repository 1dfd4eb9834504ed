package com.draralin.knime.node.uploadtold;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class represent a LiveDesign protocol entry. Includes the complete protocol entry, 
 * its name, and associated id. Also implements a sort method based on the name
 */

public class LiveDesignProtocol implements Comparable<LiveDesignProtocol> 
{
    static final String DEFAULT_NAME = "KNIME Workflow";
    
    /**
     * Matches "name (id)" at the end of the string. The greedy first group keeps earlier
     * parentheses in the name, so "Dock (v2) (17)" gives name "Dock (v2)" and id 17.
     */
    static final Pattern PATTERN = Pattern.compile("(.*) \\((\\d+)\\)$");
    static final int NAME_INDEX = 1;
    static final int ID_INDEX = 2;
    
    private String m_protocol = "";
    private String m_name = "";
    private int m_id = -1;
    
    
    public LiveDesignProtocol(String protocol) throws IllegalArgumentException
    {
        Matcher matcher = PATTERN.matcher(protocol);
        if (matcher.find())
        {
            m_protocol = protocol; 
            m_name = matcher.group(NAME_INDEX);
            // A digit run too long for an int makes parseInt throw NumberFormatException, which is
            // itself an IllegalArgumentException.
            m_id = Integer.parseInt(matcher.group(ID_INDEX));
        } 
        else
        {
            throw new IllegalArgumentException("Invalid protocol format:" + protocol);
        }
    }
    
    
    /**
     * Builds the same "name (id)" text that the parsing constructor accepts, so the two round-trip
     * for a non-negative id.
     */
    public LiveDesignProtocol(String name, int id)
    {
        m_name = name;
        m_id = id;
        m_protocol = String.format("%s (%s)", name, id);
    }
    
    
    public String getProtocol()
    {
        return m_protocol;
    }
    
    
    public String getName()
    {
        return m_name;
    }
    
    
    public int getId()
    {
        return m_id;
    }
    
    
    public String toString()
    {
        return m_protocol;
    }

    
    @Override
    public int compareTo(LiveDesignProtocol protocol) 
    {
        // Names order ignoring case. Names equal ignoring case order by ascending id.
        int nameOrder = m_name.compareToIgnoreCase(protocol.m_name);
        if (nameOrder == 0)
        {
            return Integer.compare(m_id, protocol.m_id);
        }
        return nameOrder;
    }
    
    
    /**
     * Sorts the protocols based on the name of protocol (if name is same sort on their ids) 
     * 
     * @param protocolStrings The unsorted collection of LiveDesignProtocol entries
     * @return The sorted collection of LiveDesignProtocol entries
     */
    public static List<String> sort(List<String> protocolStrings)
    {
        List<LiveDesignProtocol> protocolObjects = new ArrayList<>();
        // Any string not in "name (id)" form makes the whole sort throw, and nothing is returned.
        protocolStrings.forEach(protocol -> protocolObjects.add(new LiveDesignProtocol(protocol)));
        Collections.sort(protocolObjects);
        List<String> sortedProtocolStrings = new ArrayList<>();
        protocolObjects.forEach(obj -> sortedProtocolStrings.add(obj.toString()));
        
        return sortedProtocolStrings;
    }
}
