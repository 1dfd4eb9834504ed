package com.draralin.knime.util;

import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.FileLocator;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.FileUtil;

/**
 * Static helpers for locating products under the DRARALIN folder, copying, deleting and zipping
 * paths, and resolving KNIME workflow, URL and plugin files.
 */
public class SchrodFileUtils {

	/**
	 * Name of the file inside a product directory that getProductVersion reads the version from.
	 */
	public static final String COMPATIBILITY_FILE = "compatibility";

	// KNIME logger object
	public static NodeLogger logger = NodeLogger.getLogger(SchrodFileUtils.class);

	/**
	 * Check if the DRARALIN folder exists.
	 * 
	 * @return True if the DRARALIN folder exists.
	 */
	public static boolean checkDraralin() {
		boolean status = false;

		// Only existence is checked, so a plain file at that path also passes.
		if (MAEFileUtils.draralin != null && new File(MAEFileUtils.draralin).exists()) {
			status = true;
		} else {
			logger.warn("DRARALIN is not set properly.");
			status = false;
		}

		return status;
	}

	/**
	 * Merge files in the given list. If a file in the list does not exist, no
	 * error is reported and the file is ignored.
	 * 
	 * @param files
	 *            List of files.
	 * @param mergedFile
	 *            Merged file
	 * @throws IOException
	 *             When writing to the merged file fails.
	 */
	public static void mergeFiles(List<File> files, File mergedFile) throws IOException {
		// The merged file is overwritten, not appended to. Lines keep the list order, and each
		// line is followed by MAEFileUtils.newline, so the result always ends with a separator.
		try (BufferedWriter mergedFW = new BufferedWriter(new FileWriter(mergedFile))) {
			files.stream().filter(File::exists).map(File::toPath).flatMap(path -> {
				try {
					// A file that cannot be read adds no lines and the merge goes on with the next
					// file.
					return Files.lines(path);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return Stream.empty();
			}).forEachOrdered(line -> {
				try {
					mergedFW.append(line + MAEFileUtils.newline);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
	}

	/**
	 * Create a path from the path elements.
	 * 
	 * @param pathElements
	 *            Array of path elements.
	 * @return Path elements separated by the directory separator
	 */
	public static String pathJoin(String... pathElements) {
		// Elements are joined as given, with no normalisation, so an empty element yields two
		// separators in a row.
		return String.join(MAEFileUtils.separator, pathElements);
	}

	/**
	 * Get the product directory from the DRARALIN installation.<br/>
	 * The path ('DRARALIN') should be valid and the product directory
	 * should follow the prefix '[PRODUCT]-v'.
	 * 
	 * @param product
	 *            Product name (eg: AutodockVina)
	 * @return Product directory corresponding to the provided product, if it
	 *         exists.
	 */
	public static Optional<File> getProductDir(String product) {
		if (MAEFileUtils.draralin == null) {
			return Optional.empty();
		}
		File schrodDir = new File(MAEFileUtils.draralin);
		if (!schrodDir.isDirectory()) {
			return Optional.empty();
		}
		// Get the list of directories in the DRARALIN folder
		File[] productDirList = schrodDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String file) {
				try {
					// Accepts only directories directly inside DRARALIN whose name starts with
					// the product name plus "-v", e.g. "AutodockVina-v1.2" for "AutodockVina". The
					// match is case-sensitive.
					if (dir.getCanonicalPath().equals(schrodDir.getCanonicalPath())
							&& file.startsWith(product + "-v")
							&& new File(MAEFileUtils.draralin, file).isDirectory()) {
						return true;
					} else {
						return false;
					}
				} catch (IOException e) {
					// An entry whose canonical path cannot be resolved is left out rather than
					// failing the whole search.
					logger.error(e.getMessage());
					return false;
				}
			}
		});
		File productDir = null;
		// listFiles returns null when the folder cannot be read.
		if (productDirList == null) {
			return Optional.ofNullable(productDir);
		}
		// Get the product directory path
		if (productDirList.length == 1) {
			productDir = productDirList[0];
			logger.info(String.format("%s installation found in the DRARALIN is: '%s'",
				product, productDir.getAbsolutePath()));
		} else if (productDirList.length > 1) {
			logger.info(String.format("Multiple %s installations found in the DRARALIN", product));
		} else {
			logger.info(String.format("No %s installation found in the DRARALIN", product));
		}
		return Optional.ofNullable(productDir);
	}

	/**
	 * Get the product executable directory from the DRARALIN installation.<br/>
	 * The path ('DRARALIN') should be valid and the product directory
	 * should follow the prefix '[PRODUCT]-v'.
	 * 
	 * @param product
	 *            Product name (eg: AutodockVina)
	 * @return Product executable directory corresponding to the provided product,
	 *         if it exists.
	 */
	public static Optional<String> getProductExecDir(String product) {
		// Gives <productDir>/bin/<OS_DIR>. This directory's existence is not checked.
		return getProductDir(product)
			.map(dir -> Optional.of(pathJoin(dir.getAbsolutePath(), "bin", MAEConstants.OS_DIR)))
			.orElse(Optional.empty());
	}

	/**
	 * Get the product lib directory from the DRARALIN installation.<br/>
	 * The path ('DRARALIN') should be valid and the product directory
	 * should follow the prefix '[PRODUCT]-v'.
	 * 
	 * @param product
	 *            Product name (eg: AutodockVina)
	 * @return Product lib directory corresponding to the provided product,
	 *         if it exists.
	 */
	public static Optional<String> getProductLibDir(String product) {
		// Gives <productDir>/lib/<OS_DIR>. This directory's existence is not checked.
		return getProductDir(product)
			.map(dir -> Optional.of(pathJoin(dir.getAbsolutePath(), "lib", MAEConstants.OS_DIR)))
			.orElse(Optional.empty());
	}

	/**
	 * Get the product version from the DRARALIN installation.<br/>
	 * The path ('DRARALIN') should be valid and the product directory
	 * should follow the prefix '[PRODUCT]-v'.
	 * 
	 * @param product
	 *            Product name (eg: AutodockVina)
	 * @return Product version corresponding to the provided product,
	 *         if it exists.
	 */
	public static Optional<String> getProductVersion(String product) {
		Optional<File> productDirOpt = getProductDir(product);
		if (productDirOpt.isPresent()) {
			File productDir = productDirOpt.get();
			final String errorString = "Product version could not be found.";
			File compatibilityFile = new File(productDir, COMPATIBILITY_FILE);
			if (! compatibilityFile.exists()) {
				logger.info(String.format("%s %s is missing",
					errorString, compatibilityFile.getAbsolutePath()));
				return Optional.empty();
			}
			String productVersion = "";
			// Captures the first digits after the product name and whitespace, e.g. "AutodockVina
			// 12" gives "12". The product name goes into the regex unquoted, so any regex
			// metacharacters in it keep their meaning.
			Pattern versionPattern = Pattern.compile(String.format(".*%s\\s+(\\d+).*", product));
			String content = MAEFileUtils.readFileIntoString(compatibilityFile);
			Matcher matcher = versionPattern.matcher(content);
			if (matcher.find()) {
				productVersion = matcher.group(1);
			} else {
				logger.info(errorString + "Pattern mismatch in the compatibility file");
				return Optional.empty();
			}
			return Optional.of(productVersion);
		}
		return Optional.empty();
	}

	/**
	 * Method to create md5 hash for a given file
	 * 
	 * @param inputfile
	 *            text file input
	 * @return md5 hash for the input file
	 */
	public static String getChecksum(File inputfile) {
		// Returns null when the file cannot be opened or read. Otherwise the result is 32
		// lowercase hex characters.
		String checksum = null;
		try (FileInputStream fis = new FileInputStream(inputfile)) {
			// Use standard md5Hex() method to get the checksum
			checksum = DigestUtils.md5Hex(fis);
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
		return checksum;
	}

	/**
	 * Method to create md5 hash for a given string
	 * 
	 * @param data
	 *            Input string
	 * @return md5 hash for the input string
	 */
	public static String getChecksum(String data) {
		// The string is hashed as its UTF-8 bytes.
		return DigestUtils.md5Hex(data);
	}

	/**
	 * Copy a file.
	 * 
	 * @param srcFile
	 *            Source file.
	 * @param destFile
	 *            Destination file.
	 * @return True if the copying was successful.
	 * @throws IOException
	 *             In case of file I/O errors.
	 */
	public static boolean copyFile(File srcFile, File destFile) throws IOException {
		// Check for the source file.
		if (!srcFile.isFile()) {
			logger.warn(String.format("Could not copy '%s'. Path does not exist or not a file.",
				srcFile.getAbsolutePath()));
			return false;
		}
		// Delete the destination file if it exists and create one at the
		// destination
		SchrodFileUtils.deleteFile(destFile);
		// Create the parent folder if it does not exist
		destFile.getParentFile().mkdirs();
		// Use FileChannel to copy.
		try (FileInputStream srcStream = new FileInputStream(srcFile)) {
			// Copies srcFile.length() bytes as measured at this point, starting at position 0 of the
			// destination.
			FileChannel srcChannel = srcStream.getChannel();
			try (FileOutputStream destStream = new FileOutputStream(destFile)) {
				FileChannel destChannel = destStream.getChannel();
				destChannel.transferFrom(srcChannel, 0, srcFile.length());
			}
		}
		// True only means the destination exists afterwards. The byte count is not compared with
		// the source.
		return destFile.exists();
	}

	/**
	 * Copy a directory recursively.
	 * 
	 * @param srcFolder
	 *            Source folder.
	 * @param destFolder
	 *            Destination folder.
	 * @return True, if the copying was successful.
	 * @throws IOException
	 *             In case of file I/O errors
	 */
	public static boolean copyDirectory(File srcFolder, File destFolder) throws IOException {
		if (!srcFolder.isDirectory()) {
			logger.warn(String.format("Could not copy '%s'. Path does not exist or not a directory.",
				srcFolder.getAbsolutePath()));
			return false;
		}
		// If destFolder already exists as a directory, the source goes inside it under its own
		// name. For example, /a/data into an existing /b gives /b/data. Otherwise destFolder
		// itself becomes the copy.
		File tempDestFolder = destFolder.isDirectory() ? new File(destFolder, srcFolder.getName()) : destFolder;
		return copyPath(srcFolder, tempDestFolder);
	}

	/**
	 * Copy a path recursively. Both the source and path can be either directory
	 * or a file.
	 * 
	 * @param srcPath
	 *            Source path.
	 * @param destPath
	 *            Destination path.
	 * @return True, if the copying was successful.
	 * @throws IOException
	 *             In case of file I/O errors
	 */
	public static boolean copyPath(File srcPath, File destPath) throws IOException {
		// Check for the source path.
		if (!srcPath.exists()) {
			logger.warn(String.format("Could not copy :'%s'. Path does not exist.", srcPath.getAbsolutePath()));
			return false;
		}
		// If the source is a directory, ensure the destination exists and
		// copy the contents of the source directory
		if (srcPath.isDirectory()) {
			if (!destPath.exists()) {
				// TODO Handle errors
				destPath.mkdirs();
			}
			File[] srcFiles = srcPath.listFiles();
			if (srcFiles == null) {
				logger.warn("Could not read the files from:" + srcPath.getAbsolutePath());
				return false;
			}
			// Create the directory tree
			for (File srcFile : srcFiles) {
				// A subdirectory gets a matching subfolder. A file gets the parent destination, so
				// the file branch below appends its name.
				File tempDestPath = srcFile.isDirectory() ? new File(destPath, srcFile.getName()) : destPath;
				copyPath(srcFile, tempDestPath);
			}
			// Results of the recursive copies are not collected, so true only means this directory
			// could be listed.
			return true;
		}
		// Else, copy the contents of the source file to the destination.
		File tempDestPath = destPath.isDirectory() ? new File(destPath, srcPath.getName()) : destPath;
		copyFile(srcPath, tempDestPath);
		// Returns true even when copyFile reports false.
		return true;
	}

	/**
	 * Delete the file if it exists.
	 * 
	 * @param file
	 *            File to be deleted.
	 * @return true, if the deletion was successful
	 */
	final public static boolean deleteFile(File file) throws IOException {
		// Returns false when nothing exists at the path. A non-empty directory makes
		// deleteIfExists throw DirectoryNotEmptyException.
		return Files.deleteIfExists(file.toPath());
	}

	/**
	 * Delete the directory and its contents recursively.
	 * 
	 * @param dir
	 *            Path to the directory
	 * @return True, if no issues were encountered in deleting the path
	 * @throws IOException
	 *             In case of file I/O errors
	 */
	public static boolean deleteDirectory(File dir) throws IOException {
		return deleteDirectory(dir, false);
	}

	/**
	 * Delete the directory and its contents recursively.
	 * 
	 * @param dir
	 *            Path to the directory
	 * @param log
	 *            Whether the deletion should be logged or not
	 * @return True, if no issues were encountered in deleting the path
	 * @throws IOException
	 *             In case of file I/O errors
	 */
	public static boolean deleteDirectory(File dir, boolean log) throws IOException {
		// A file path is not deleted here and yields false.
		if (!dir.isDirectory()) {
			logger.debug(String.format("Could not delete '%s'. Path is a not a directory.", dir.getAbsolutePath()));
			return false;
		}
		return deletePath(dir, log);

	}

	/**
	 * Delete the path recursively. The path can be either a directory or a
	 * file.
	 * 
	 * @param path
	 *            Path to delete
	 * @param log
	 *            Whether the deletion should be logged
	 * @return True, if no issues were encountered in deleting the path
	 * @throws IOException
	 *             In case of file I/O errors
	 */
	public static boolean deletePath(File path, boolean log) throws IOException {
		if (!path.exists()) {
			logger.debug(String.format("Could not delete :'%s'. Path does not exist.", path.getAbsolutePath()));
			return false;
		}
		// Children are removed first because a directory must be empty before it can be deleted.
		// If a child remains, the final deleteFile throws instead of returning false.
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			if (files == null) {
				logger.warn("Could not list the files from:" + path.getAbsolutePath());
				return false;
			}
			for (File file : files) {
				deletePath(file, log);
			}
		}
		if (log) {
			// The message says "temporary" for any path, whatever its role.
			logger.debug(String.format("Deleting temporary file:'%s'", path.getAbsolutePath()));
		}
		return deleteFile(path);
	}

	/**
	 * Adds a file to a ZIP file.
	 * 
	 * @param fileToZip
	 *            File to be added.
	 * @param zos
	 *            Zip Output Stream
	 * @param baseDir
	 *            Base directory to be cloned (Path of the source file is
	 *            unchanged). For example: To add '/dir1/dir2/file.txt', the
	 *            base directory is /dir1/ and the destination will be
	 *            /dir2/file.txt
	 * @throws IOException 
	 */
	public static void zipFile(File fileToZip, ZipOutputStream zos, String baseDir) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		try (FileInputStream srcStream = new FileInputStream(fileToZip)) {
			// String.replace removes every occurrence of baseDir, not just a leading one. For example,
			// "/dir1/dir2/file.txt" with "/dir1" becomes "/dir2/file.txt". Platform separators are
			// kept in the entry name.
			String entryName = fileToZip.getPath().replace(baseDir, "");
			// 'fileToZip' is the source
			zos.putNextEntry(new ZipEntry(entryName));
			// Read the contents of the source and write the contents
			while ((len = srcStream.read(buf)) > 0) {
				zos.write(buf, 0, len);
			}
			// Only the entry is closed. The caller owns zos and must finish and close it.
			zos.closeEntry();
		}
	}

	/**
	 * Adds a directory to the given ZIP file.
	 * 
	 * @param dirToZip
	 *            Directory to be added.
	 * @param zos
	 *            Zip Output Stream
	 * @param baseDir
	 *            Base directory to be cloned (Path of the source file is
	 *            unchanged). For example: To add '/dir1/dir2/file.txt', the
	 *            base directory is /dir1/ and the destination will be
	 *            /dir2/file.txt
	 * @throws IOException 
	 */
	public static void zipDirectory(File dirToZip, ZipOutputStream zos, String baseDir) throws IOException {
		// Only files get entries, so empty directories do not appear in the archive. Entry order
		// follows the file system listing.
		for (File file : dirToZip.listFiles()) {
			if (file.isDirectory()) {
				zipDirectory(file, zos, baseDir);
			} else {
				zipFile(file, zos, baseDir);
			}
		}
	}

	/**
	 * Check if the file is GZipped or not. The check is done by checking the
	 * magic number defined in the File Header of the gzip specification.
	 * 
	 * @param inFile
	 *            Input file object
	 * @return True, if the file is GZipped.
	 * @throws IOException
	 *             If the file could not be read or does not exist
	 */
	public static boolean isGZipped(File inFile) throws IOException {
		// A buffer of 2 is enough because only the two header bytes are read.
		BufferedInputStream buffIS = new BufferedInputStream(new FileInputStream(inFile), 2);
		int magic = 0;
		try {
			// The first byte is the low byte and the second the high byte. A gzip file starts with
			// 0x1f, 0x8b, giving 0x8b1f, which is GZIP_MAGIC. A file shorter than two bytes reads
			// -1, which turns into 0xffff and yields false.
			magic = buffIS.read() & 0xff | ((buffIS.read() << 8) & 0xff00);
		} catch (IOException ioEx) {
			// A read error leaves magic at 0, so the result is false.
			ioEx.printStackTrace();
		}
		buffIS.close();
		if (magic == GZIPInputStream.GZIP_MAGIC) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Make a file path platform independent by replacing the backslashes ('\\')
	 * with '/'.
	 * 
	 * @param path
	 *            file path
	 * @return Platform independent file path
	 */
	public static String preparePath(String path) {
		// Only backslashes change. The path is not otherwise normalised.
		return path.replace("\\", "/");
	}

	/**
	 * Get the list of files from the given directory that starts with the given
	 * string.
	 * 
	 * @param directory
	 *            Directory where the search takes place for the file.
	 * @param startsWith
	 *            Name that the file should start with
	 * @return List of files satisfying the conditions
	 */
	public static Optional<List<File>> listFilesStartingWith(File directory, String startsWith) {
		// FIlename filter to list the files that satisfy the condition above
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Case-sensitive match on the name only. Directories match too, and subfolders are
				// not searched.
				return name.startsWith(startsWith);
			}
		};
		File[] matchedFiles = directory.listFiles(filter);
		// Do the checks if any matches the criteria
		if (matchedFiles == null) {
			// null comes from a path that is not a directory or cannot be read. An empty directory
			// instead gives a present, empty list.
			logger.info(String.format("Error in getting the list of files from '%s'", directory.getAbsolutePath()));
			return Optional.empty();
		}
		// Arrays.asList returns a fixed-size list, so add and remove throw
		// UnsupportedOperationException.
		return Optional.of(Arrays.asList(matchedFiles));
	}
	
	/**
	 * Get the sorted list of files from the given directory tree whose paths
	 * end with the given string.
	 * 
	 * @param directory
	 *            Directory where the search takes place for the file.
	 * @param endsWith
	 *            String that the file path should end with
	 * @return List of files satisfying the conditions
	 */
	public static List<File> listFilesEndingWith(File directory, String endsWith) {
		try {
			// Walks the whole tree, including the start directory. The test is on the full path
			// string, so a directory ending in endsWith is returned as well. Results are ordered
			// by File's natural path order.
			return Files.walk(directory.toPath())
				.filter(s -> s.toString().endsWith(endsWith))
				.map(Path::toFile)
				.sorted()
				.collect(Collectors.toList());
		} catch (IOException e) {
			// A failure to start the walk gives an empty list, not an exception.
			e.printStackTrace();
		}
		return Collections.<File>emptyList();
	}

	/**
	 * Get the KNIME workflow directory
	 * 
	 * @return Path to the KNIME workflow
	 * @throws MalformedURLException
	 */
	public static File getCurrentWorkflowPath() throws MalformedURLException {
		URL workflowURL = stringToURL("knime://knime.workflow");
		return FileUtil.getFileFromURL(workflowURL);
	}

	/**
	 * Get the KNIME current workflow name.
	 * 
	 * @return Workflow name
	 * @throws MalformedURLException
	 */
	public static String getCurrentWorkflowName() throws MalformedURLException {
		String workflowName = getCurrentWorkflowPath().getName();
		// Only spaces are replaced. Other characters pass through.
		workflowName = workflowName.replace(" ", "_");
		return workflowName;
	}

	/**
	 * Export the current workflow as a KNIME File
	 * 
	 * @param destLoc
	 *            Destination location to export.
	 * @param destWorkflowName
	 *            Workflow name.
	 * @return Exported KNIME file
	 * @throws IOException
	 *             Input/Output related error
	 */
	public static File createKNIMEWorkflowFile(File destLoc, String destWorkflowName)
		throws IOException {
		// Get the workflow directory
		File srcWorkflowDir = SchrodFileUtils.getCurrentWorkflowPath();
		return createKNIMEWorkflowFile(srcWorkflowDir, destLoc, destWorkflowName);
	}

	/**
	 * Export the given workflow as a KNIME File.
	 * 
	 * @param srcWorkflowDir
	 *            Source workflow directory.
	 * @param destLoc
	 *            Destination location to export.
	 * @param destWorkflowName
	 *            Workflow name to be saved as.
	 * @return Exported KNIME file
	 * @throws IOException
	 *             Input/Output related error
	 */
	public static File createKNIMEWorkflowFile(File srcWorkflowDir, 
		File destLoc, String destWorkflowName) throws IOException {
		// Create a KNIME workflow file (extension '.knwf')
		File knimeWorkflowFile = new File(destLoc, destWorkflowName + ".knwf");
		// The output is <destLoc>/<destWorkflowName>.knwf, e.g. ("out", "wf") gives out/wf.knwf.
		FileUtil.zipDir(knimeWorkflowFile, srcWorkflowDir, -1);
		return knimeWorkflowFile;
	}

	/**
	 * Calculate a human readable file size. <br/>
	 * For example, 200 is displayed as '200 bytes' and 2500 is displayed as 2.4
	 * KB.
	 * 
	 * @param size
	 *            Size of the file (in bytes)
	 * @return Human readable file size.
	 */
	public static String readableFileSize(long size) {
		// Zero and negative sizes return "0" with no unit.
		if (size <= 0)
			return "0";
		String[] units = new String[] { "bytes", "KB", "MB", "GB", "TB" };
		// Floor of log base 1024. 2500 gives 1.13, so 1 (KB), and 200 gives 0 (bytes).
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		// 2500 / 1024 = 2.44, formatted as "2.4 KB". Grouping and decimal marks follow the default
		// locale, e.g. "1,023 bytes".
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Get the file extension.
	 * 
	 * @param file
	 *            File name or path.
	 * @return File extension with a dot '.'
	 */
	public static String getExtension(String file) {
		String ext = FilenameUtils.getExtension(file);
		// Without an extension the result is "" (no dot). "a.tar.gz" gives ".gz".
		if (ext != null && !ext.isEmpty()) {
			ext = "." + ext;
		}
		return ext;
	}

	/**
	 * Get the file path as URL from the java File object.
	 * 
	 * @param file
	 *            File object
	 * @return URL corresponding to the file
	 * @throws MalformedURLException
	 */
	public static URL fileToURL(File file) throws MalformedURLException {
		return file.toURI().toURL();
	}

	/**
	 * Reads a URL from a string.
	 * 
	 * @param sUrl
	 *            URL string.
	 * @return URL Object.
	 * @throws MalformedURLException
	 */
	public static URL stringToURL(String sUrl) throws MalformedURLException {
		// null and "" are rejected here so callers always get MalformedURLException for them.
		if (sUrl == null || sUrl.isEmpty()) {
			throw new MalformedURLException("URL is null or empty.");
		}
		return FileUtil.toURL(sUrl);
	}

	/**
	 * Check if the file corresponding to the given URL exists
	 * 
	 * @param url
	 *            URL object.
	 * @return Whether the URL is valid.
	 */
	public static boolean urlExists(URL url) {
		boolean exists = true;
		try {
			// Opening the stream is the test, with a 5000 ms timeout. Any IOException, including a
			// timeout, counts as not existing.
			FileUtil.openStreamWithTimeout(url, 5000).close();
		} catch (IOException ioex) {
			logger.debug(ioex.getMessage());
			exists = false;
		}
		return exists;
	}

	/**
	 * Check if the URL is valid.
	 * 
	 * @param sUrl
	 *            URL string.
	 * @return Whether the URL is valid.
	 */
	public static boolean urlExists(String sUrl) {
		URL url = null;
		try {
			url = stringToURL(sUrl);
		} catch (MalformedURLException urlex) {
			logger.debug(urlex.getMessage());
			return false;
		}
		return urlExists(url);
	}

	/**
	 * Get the file name from URL.
	 * 
	 * @param url
	 *            URL
	 * @return File name
	 */
	public static String urlFileName(URL url) {
		return new File(url.getPath()).getName();
	}

	/**
	 * Download a file from a URL to a local file. This is done by reading the
	 * contents from the URL and saving it to a file.
	 * 
	 * @param sUrl
	 *            File URL.
	 * @param localFile
	 *            Name of the local file to be saved as
	 * @throws IOException
	 *             Error in reading from/writing tp files when downloading
	 */
	public static void writeFileFromURL(String sUrl, File localFile) throws IOException {
		InputStream iStream;
		// Read the contents from the URL
		try {
			// 5000 ms timeout. InvalidSettingsException is rethrown as IOException so callers
			// handle one exception type.
			iStream = FileUtil.openInputStream(sUrl, 5000);
		} catch (InvalidSettingsException e) {
			throw new IOException(e.getMessage());
		}
		// Write it to a local file
		try (InputStream in = iStream) {
			Files.copy(in, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Copy the file from the jar to a given directory location.
	 * 
	 * @param fileName
	 *            File path in the jar.
	 * @param destDir
	 *            Destination where the files have to be copied to.
	 * @return Path to File if the file was successfully copied else null
	 */
	public static File getFileFromPlugin(String fileName, File destDir) {
		File destFile = null;
		try {
			// The bundle root resolves either to a "jar:" URL for a packed plugin or to a "file:"
			// URL for an unpacked one.
			URL turl = DraralinUIPlugin.getDefault().getBundle().getEntry("");
			URL jturl = FileLocator.resolve(turl);
			if (jturl.toString().startsWith("jar:")) {
				if (jturl.toString().endsWith("!/")) {
					// Drops "jar:" (4 characters) and a trailing "!/" (2 characters), e.g.
					// "jar:file:/p/x.jar!/" becomes "file:/p/x.jar".
					jturl = new URL(jturl.toString().substring(4, jturl.toString().length() - 2));
				} else {
					jturl = new URL(jturl.toString().substring(4));
				}
			}
			File jarFile = null;
			if (jturl.toString().startsWith("file:")) {
				// Drops "file:" (5 characters) and uses the rest as a raw path, without percent
				// decoding.
				jarFile = new File(jturl.toString().substring(5));
			} else {
				// Spaces are encoded because toURI rejects a raw space.
				jturl = new URL(jturl.toString().replace(" ", "%20"));
				URI uri = jturl.toURI();
				jarFile = new File(uri);
			}
			/* must be a jar file if it's actually running from a plugin */
			if (jarFile.exists() && jarFile.isFile()) {
				destFile = MAEFileUtils.extractFileFromJar(jarFile, fileName, destDir);
			} else {
				// For an unpacked plugin the file is returned where it lies. Nothing is copied to
				// destDir.
				URL surl = DraralinUIPlugin.getDefault().getBundle()
					.getEntry("/" + fileName);
				if (surl == null) {
					logger.errorWithFormat("The entry '%s' could not be found in the plugin or invalid permissions",
						new Object[] { fileName });
					return null;
				}
				URL sjurl = FileLocator.resolve(surl);
				if (sjurl.toString().startsWith("file:")) {
					destFile = new File(sjurl.toString().substring(5));
				} else {
					sjurl = new URL(sjurl.toString().replace(" ", "%20"));
					URI suri = sjurl.toURI();
					destFile = new File(suri);
				}
			}
		} catch (IOException | URISyntaxException ex) {
			// Any failure leads to a null return.
			logger.errorWithFormat("Error while getting the file '%s' from plugin.",
				new Object[] { fileName, ex.getMessage() });
			ex.printStackTrace();
		}
		return destFile;
	}

	/**
	 * Copy the file from the plugin to the directory given by the
	 * DRARALIN_KNIME_SCRIPTS environment variable.
	 * 
	 * @param fileName
	 *            File path in the plugin.
	 * @return Path to File if the file was successfully copied else null
	 */
	public static File getFileFromPlugin(String fileName) {
		File destDir = new File(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS"));
		return getFileFromPlugin(fileName, destDir);
	}
}
