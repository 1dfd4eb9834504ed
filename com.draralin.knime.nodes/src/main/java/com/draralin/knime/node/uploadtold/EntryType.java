/*
 * Wraps one upload entry-type label from a fixed set of display strings, rejects any other label
 * at construction, and answers lookups on it: the internal name comes from a label-to-name map,
 * and whether the type carries a target or needs post-processing comes from membership in a static
 * list.
 */
package com.draralin.knime.node.uploadtold;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntryType 
{
    public final static String LIGANDS                          = "Ligands";
    public final static String DOCKED_POSES                     = "Docked poses";
    public final static String RECEPTOR_LIGAND_COMPLEXES        = "Receptor-Ligand complexes";
    public final static String COVALENT_DOCKING_COMPLEXES       = "Covalent Docking complexes";
    public final static String ORGANOMETALLIC_COMPUNDS          = "Organometallic compounds";
    /**
     * Keys are the display labels. internalName() returns null for a label not in the map, though
     * every label the constructor accepts has an entry.
     */
    static final Map<String, String> ENTRY_TYPE_TO_INTERNAL_NAME = new HashMap<String, String>();
    static
    {
        ENTRY_TYPE_TO_INTERNAL_NAME.put(LIGANDS, "ligands");
        ENTRY_TYPE_TO_INTERNAL_NAME.put(DOCKED_POSES, "dposes");
        ENTRY_TYPE_TO_INTERNAL_NAME.put(RECEPTOR_LIGAND_COMPLEXES, "rl_complex");
        ENTRY_TYPE_TO_INTERNAL_NAME.put(COVALENT_DOCKING_COMPLEXES, "covalent_docking_complexes");
        ENTRY_TYPE_TO_INTERNAL_NAME.put(ORGANOMETALLIC_COMPUNDS, "metals");
    }
    /**
     * Only these three labels pass the constructor, so the other two constants appear only as map
     * keys and list members.
     */
    static final List<String> ALLOWED_TYPES = Arrays.asList(LIGANDS, DOCKED_POSES, RECEPTOR_LIGAND_COMPLEXES);
    static final List<String> TYPES_WITH_TARGET = Arrays.asList(DOCKED_POSES, RECEPTOR_LIGAND_COMPLEXES, COVALENT_DOCKING_COMPLEXES);
    static final List<String> TYPES_REQUIRE_POSTPROCESS = Arrays.asList(DOCKED_POSES, RECEPTOR_LIGAND_COMPLEXES, COVALENT_DOCKING_COMPLEXES) ;
    
    private String m_entryType = "";
    
    public EntryType (String entryType)
    {
        // Matching is exact and case-sensitive through List.contains, so "ligands" is rejected
        // while "Ligands" is accepted; a null label is rejected too.
        if (!ALLOWED_TYPES.contains(entryType))
        {
            throw new IllegalArgumentException(String.format("%s is not a supported entry type. Supported types are %s", entryType, String.join(",", ALLOWED_TYPES)));
        }
        m_entryType = entryType;
    }
    
    
    public String name()
    {
        return m_entryType;
    }
    
    
    public String internalName()
    {
        return ENTRY_TYPE_TO_INTERNAL_NAME.get(m_entryType);
    }
    
    
    public boolean hasTarget()
    {
        return TYPES_WITH_TARGET.contains(m_entryType);
    }
    
    
    public boolean needsPostProcess()
    {
        return TYPES_REQUIRE_POSTPROCESS.contains(m_entryType);
    }
    
    
    public boolean isDockedPose()
    {
        return DOCKED_POSES.equals(m_entryType);
    }
}
