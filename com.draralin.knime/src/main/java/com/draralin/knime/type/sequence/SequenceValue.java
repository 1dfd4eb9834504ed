package com.draralin.knime.type.sequence;

import com.draralin.knime.icons.IconProvider;

import javax.swing.Icon;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataValue;
import org.knime.core.data.DataValueComparator;
import org.knime.core.data.StringValue;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DataValueRendererFamily;
import org.knime.core.data.renderer.DefaultDataValueRendererFamily;

/**
 * The value interface for all protein sequence values. 
 * 
 *
 */
public interface SequenceValue extends StringValue {
 
    /**
     * {@link UtilityFactory} for {@link SequenceValue}s.
     */
    public static final SequenceUtilityFactory UTILITY = new SequenceUtilityFactory();
    
    /**
     * Utility class define default renderer, comparator, icon etc.
     */
    public static class SequenceUtilityFactory extends UtilityFactory {
        
        /** Icon for protein sequence. **/
        private static final Icon ICON = IconProvider.getImageIcon("maestro_molecule.png");
        
       /**
        * Comparator for SequenceValues
        */
        private static final DataValueComparator COMPARATOR = new DataValueComparator() {
            @Override
            protected int compareDataValues(final DataValue v1, final DataValue v2) {
                // Orders by String.compareTo on the raw sequence text, so ordering is
                // lexicographic and case-sensitive.
                return ((SequenceValue) v1).getStringValue().compareTo(((SequenceValue) v2).getStringValue());
            }
        };      
        
        
        protected SequenceUtilityFactory() {
        }        

        @Override
        public Icon getIcon() {
            return ICON;
        }
     
        

        @Override
        protected DataValueComparator getComparator() {
            return COMPARATOR;
        }
        

        @Override
        protected DataValueRendererFamily getRendererFamily(final DataColumnSpec spec) {
            // SequenceValueRenderer is listed first, with SequenceValueFileRenderer as the
            // alternative.
            return new DefaultDataValueRendererFamily(new DataValueRenderer[]{new SequenceValueRenderer(),
                    new SequenceValueFileRenderer()});
        }        
        
        
    }
        
    /**
    *
    * @return the number of sequences in the sequence 
    */
    public int getNumberOfSeq();
    
    
    /**
    *
    * @return the sequence name
    */
    public String getSeqName();
    
    /**
    *
    * @return the sequence length
    */
    public int getSequenceLength();
    /**
     * 
     * @param numOfSeq the number of sequences
     */
    public void setNumberOfSeq(int numOfSeq);
    /**
     * 
     * @param seqName the sequence name
     */
    public void setSeqName(String seqName);
    /**
     * 
     * @param seqLen the sequence length
     */
    public void setSequenceLength(int seqLen);
    
    /**
     * Tells whether the name, count and length have been filled in. They are writable through this
     * interface, so any holder of the value can change them.
     */
    public boolean isSeqInfoSet();

    public void setSeqInfoSet(boolean seqInfoSet);
    
}
