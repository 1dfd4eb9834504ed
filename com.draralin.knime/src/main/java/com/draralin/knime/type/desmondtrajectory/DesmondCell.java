package com.draralin.knime.type.desmondtrajectory;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.BlobDataCell;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.FileUtil;

/**
 * DataCell to store Desmond Trajectory data
 * 
 */
public class DesmondCell extends BlobDataCell implements DesmondValue, StringValue {

    private static final long serialVersionUID = -6499044941291135577L;

    /** The URL of the -out.cms file */
    private URL m_cmsURL;

    /** The name of the trajectory */
    private String m_name;

    /** The directory name of the trajectory */
    private String m_directoryName;

    /** The name of the .cms file */
    private String m_cmsFile;

    /** The format of the trajectory */
    private DesmondValue.TRAJECTORY_FORMAT m_trajFormat;

    /** name of the trajectory can be .xtc or _trj */
    private String m_trajectory;

    /** The number of frames of trajectory for this cell */
    private int m_numFrames = 0;

    /** Get the full path URL to the -out.cms file */
    private URL getCMS() {
        return m_cmsURL;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public String getDirectoryName() {
        return m_directoryName;
    }

    @Override
    public String getCMSFile() {
        return m_cmsFile;
    }

    @Override
    public String getTrajectory() {
        return m_trajectory;
    }

    @Override
    public int getNumberFrames() {
        return m_numFrames;
    }

    /**
     * Factory for (de-)serializing a DesmondCell.
     */
    public static class DesmondSerializer implements DataCellSerializer<DesmondCell> {

        /**
         * {@inheritDoc}
         */
        public void serialize(final DesmondCell cell, final DataCellDataOutput output) throws IOException {
            // Only the URL is stored. Name, directory, format and frame count are rebuilt from
            // disk when the cell is restored.
            output.writeUTF(cell.getCMS().toString());
        }

        /**
         * {@inheritDoc}
         */
        public DesmondCell deserialize(final DataCellDataInput input) throws IOException {
            // Reruns the constructor, so the .cms file must still exist at this URL or restoring
            // throws IOException. The frames are counted again.
            return new DesmondCell(new URL(input.readUTF()));
        }

    }

    /**
     * The type to represent a DesmondCell.
     */
    public static final DataType TYPE = DataType.getType(DesmondCell.class);

    public static NodeLogger logger = NodeLogger.getLogger(DesmondCell.class);

    /**
     * Creates a new DesmondCell object from the path of the -out.cms file
     * 
     * @param cmsOutURL the URL of the -out.cms file
     * 
     * @throws IOException if the file does not exist
     */
    public DesmondCell(final URL cmsOutURL) throws IOException {
        if (cmsOutURL == null) {
            throw new NullPointerException("URL value can't be null.");
        } else if (!MAEFileUtils.isURLExist(cmsOutURL)) {
            throw new IOException("The cms out file URL:'" + cmsOutURL.toString() + "' does not exist");
        }

        // Set before the file lookups below, so getCMS returns it once construction gets that far.
        m_cmsURL = cmsOutURL;

        // save the main fields
        File cmsOutFile = FileUtil.getFileFromURL(cmsOutURL);
        // Bare file name, e.g. run1-out.cms.
        m_cmsFile = cmsOutFile.getName();
        // Text before the last -out.cms, so run1-out.cms gives run1. Without that suffix
        // lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        m_name = m_cmsFile.substring(0, m_cmsFile.lastIndexOf("-out.cms"));
        m_directoryName = cmsOutFile.getParent();
        // Must follow m_name and m_directoryName, which getFormat reads. Gives run1.xtc if that
        // file exists in the directory, otherwise run1_trj.
        m_trajectory = m_name + (getFormat() == TRAJECTORY_FORMAT.XTC ? ".xtc" : "_trj");
        // Last step, because it needs the directory and trajectory name set above.
        getFrames();
    }

    @Override
    public TRAJECTORY_FORMAT getFormat() {

        // Checks the disk on every call, so the result can change after construction while
        // m_trajectory keeps the name chosen then.
        return new File(getDirectoryName(), getName() + ".xtc").exists() ? TRAJECTORY_FORMAT.XTC : TRAJECTORY_FORMAT.DTR;
    }

    /** @return true if the cell contains valid trajectory. */
    public boolean isValid() {
        // Valid only when the URL maps to a local file and the trajectory file or directory
        // exists.
        if (FileUtil.getFileFromURL(m_cmsURL) != null
                && new File(m_directoryName, m_trajectory).exists())
            return true;
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void validate() {

        // Check the directory name
        if (!new File(m_directoryName).exists()) {
            // validate only logs warnings. It never throws and never changes the cell.
            logger.warn(String.format("Location of trajectory '%s' not found.", m_directoryName));
        }

        // check the CMS file
        File cmsOutfile = FileUtil.getFileFromURL(m_cmsURL);
        if (cmsOutfile == null) {
            logger.warn(String.format("Cannot find CMS file '%s'.", m_cmsURL));
        }

        // check the trajectory
        File trajDir = new File(m_directoryName, m_trajectory);
        if (!trajDir.exists()) {
            logger.warn(String.format("Cannot find trajectory '%s'", trajDir.getAbsolutePath()));
        }

    }

    /** {@inheritDoc} */
    @Override
    protected boolean equalsDataCell(DataCell otherCell) {
        // Equality is by .cms file name only, so files with the same name in different directories
        // compare equal.
        return DesmondValue.equalContent(this, (DesmondValue)otherCell);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean equalContent(DataValue otherValue) {
        return DesmondValue.equalContent(this, (DesmondValue)otherValue);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Uses the same .cms file name as equality, keeping the two consistent.
        return DesmondValue.hashCode(this);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getStringValue();
    }

    /** {@inheritDoc} */
    @Override
    public String getStringValue() {
        // The string value is just the .cms file name, not its content.
        return m_cmsFile;
    }

    /** Count the number of frames in the corresponding trajectory */
    private void getFrames() {
        File trajDir = new File(getDirectoryName(), getTrajectory());
        // The frame count is taken once, at construction, from the absolute trajectory path.
        this.m_numFrames = PythonUtils.getNumTrajFrames(trajDir.getAbsolutePath());
    }

}
