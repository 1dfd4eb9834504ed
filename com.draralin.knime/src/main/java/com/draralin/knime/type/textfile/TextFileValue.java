/*
 * Declares the text value type as a StringValue with an extra getter, plus a utility factory
 * giving it the name "Text", an icon and a string comparator for sorting. The static equalContent
 * and hashCode helpers work on toString, which TextFileCell returns as its stored text.
 */
package com.draralin.knime.type.textfile;

import com.draralin.knime.icons.IconProvider;

import java.util.Objects;

import javax.swing.Icon;

import org.knime.core.data.DataValue;
import org.knime.core.data.DataValueComparator;
import org.knime.core.data.ExtensibleUtilityFactory;
import org.knime.core.data.StringValue;
import org.knime.core.data.StringValueComparator;

public interface TextFileValue extends StringValue {
	
	DataValue.UtilityFactory UTILITY = new TextFileUtilityFactory();

    class TextFileUtilityFactory extends ExtensibleUtilityFactory {

    	private static final Icon ICON = IconProvider.getImageIcon("txt.png");
    	/**
    	 * Sorting uses the string value, so text cells order as plain strings.
    	 */
    	private static final StringValueComparator STRING_COMPARATOR = new StringValueComparator();

        protected TextFileUtilityFactory() {
            super(TextFileValue.class);
        }

		@Override
		public Icon getIcon() {
			return ICON;
		}
		
		@Override
		protected DataValueComparator getComparator() {
			return STRING_COMPARATOR;
		}
		
		@Override
        public String getName() {
            return "Text";
	  	}

    }

	/**
     * @return the String value in text cell.
     */
    public String getTextFileValue();	

	static boolean equalContent(final TextFileValue v1, final TextFileValue v2) {
		// Two values are equal when their toString results match exactly, character for character.
		return v1.toString().equals(v2.toString());
	}

	static int hashCode(final TextFileValue v) {
		// Hashing the same toString that equalContent compares keeps equal values' hashes equal.
		return Objects.hashCode(v.toString());
	}

}
