package com.draralin.knime.type.alignment;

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
 * Besides the text, implementations carry alignment and sequence counts that are filled in through
 * the setters after construction.
 */
public interface AlignmentValue extends StringValue
{

	/**
	 * Return a {@link org.knime.core.data.DataValue.UtilityFactory} to handle
	 * Alignment cells.
	 */
	public static final AlignmentUtilityFactory UTILITY = new AlignmentUtilityFactory();

   /**
    * Returns the number of alignments 
    */
	int getNumberOfAlignments();

	/**
	 * Returns the number of sequences 
	 */
	int getNumberOfSequences();

	/**
	 * Are the alignment information set?
	 */
	boolean isAlignmentInfoSet();

	/**
	 * Set the number of alignments
	 */
	void setNumberOfAlignments(int numAlignments);

	/**
	 * Set the number of sequences
	 */
	void setNumberOfSequences(int numSequences);

	/**
	 * Set the flag whether the Alignment info was set.
	 */
	void setAlignmentInfoSet(boolean isAlignmentInfoSet);

	/**
	 * Utility Factory class to handle Alignment cells
	 */
	class AlignmentUtilityFactory extends UtilityFactory
	{
		/**
		 * The icon is loaded once, when the factory class is initialised, and shared by all
		 * alignment columns.
		 */
		private static final Icon ICON = IconProvider.getImageIcon("maestro_molecule.png");

		/**
		 * This is a case-sensitive comparison of the full strings, and the casts assume both
		 * values are AlignmentValue.
		 */
		private static final DataValueComparator COMPARATOR = new DataValueComparator()
		{
			@Override
			protected int compareDataValues(final DataValue v1, final DataValue v2)
			{
				// Compare Alignments by their string representation.
				return ((AlignmentValue) v1).getStringValue().compareTo(((AlignmentValue) v2).getStringValue());
			}
		};

		/**
		 * Constructor for the utility factory.
		 */
		protected AlignmentUtilityFactory()
		{
			// Prevent construction outside of this class
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Icon getIcon()
		{
			return ICON;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected DataValueComparator getComparator()
		{
			return COMPARATOR;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected DataValueRendererFamily getRendererFamily(final DataColumnSpec spec)
		{
			// A new family with fresh renderer instances is built on every call.
			return new DefaultDataValueRendererFamily(new DataValueRenderer[] { new AlignmentValueRenderer(),
					new AlignmentValueFileRenderer() });
		}
	}
}
