/*
 * Tracks the temporary files, directories and readers of one job under a shared temp directory.
 * File names are built as job name plus suffix. Later cleanup deletes the recorded paths and, by
 * default, every file in that directory whose name starts with the job name.
 */
package com.draralin.knime.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.node.NodeLogger;

/**
 * Keeps track of temporary files and readers of a job so they can be cleaned up.
 */

public class SchrodTempFile {

	private String		m_jobname;
	private NodeLogger		m_logger;
	private	List<File>	m_files;
	private List<Reader> m_readers;
	private File		m_tempDir = null;
	/**
	 * When true, cleanup also removes files it never recorded, as long as their names start with
	 * the job name.
	 */
	private boolean		cleanAllWithJobname = true;
	
	public SchrodTempFile(String jobname, NodeLogger logger) throws FileNotFoundException {
		m_jobname = jobname;
		m_logger = logger;
		m_files = new ArrayList<File>();
		m_readers = new ArrayList<Reader>();
		// Fixed here so that every later getFile or getDir call builds its path under the same
		// directory.
		m_tempDir = getTempDir();
	}
	
	public boolean isCleanAllWithJobname() {
		return this.cleanAllWithJobname;
	}
	
	public void setCleanAllWithJobname(boolean cleanAll) {
		this.cleanAllWithJobname = cleanAll;
	}
	
	public List<File> getFiles() {
		return this.m_files;
	}
	
	public List<Reader> getReaders() {
		return this.m_readers;
	}
	
	public File getTempDir() throws FileNotFoundException {
		if (m_tempDir != null) {
			return m_tempDir;
		}
		m_tempDir = SchroNodeModel.getTempDir();
		return m_tempDir.getAbsoluteFile();
	}
	
	public void addFile(File tempFile) {
		m_files.add(tempFile);
	}
	
	public void addReader(Reader tempReader) {
		m_readers.add(tempReader);
	}
	
	/**
	 * Only builds and records the path without creating anything, so with job name "job1" and
	 * suffix ".mae" it returns the temp directory's job1.mae.
	 */
	public File getFile(String suffix) {
		File tempFile = new File(m_tempDir, m_jobname + suffix);
		addFile(tempFile);
		return tempFile;
	}
	
	public File getDir(String suffix) {
		File tempDir = new File(m_tempDir, m_jobname + suffix);
		// mkdirs returns false for a directory that already exists, so in that case this method
		// also returns null and logs an error.
		if (tempDir.mkdirs()) {
			addFile(tempDir);
		} else {
			tempDir = null;
			m_logger.error("Could not create temporary directory:'" + m_tempDir.getAbsolutePath() + "'");
		}
		return tempDir;
	}
	
	public void cleanupReaders() {
		MAEFileUtils.clearReaders(m_readers);
	}
	
	/**
	 * Readers are not touched here; cleanupReaders handles them separately.
	 */
	public void cleanup() {
		if (isCleanAllWithJobname()) {
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(m_logger, m_jobname, m_tempDir);
		}
		MAEFileUtils.clearFiles(m_files);
		// Emptying the list keeps a second cleanup call from trying to delete the same paths
		// again.
		m_files.clear();
	}
}
