// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;

/** File and URL helpers. */
public final class FileUtil {

    /** Default timeout (ms) for connecting to and reading from URLs. */
    private static final int DEFAULT_TIMEOUT = 1000;

    /** Decides which files go into a zip archive. */
    public interface ZipFileFilter {
        /** @return whether the file is added */
        boolean include(File f);
    }

    /** A filter that includes every file. */
    public static final ZipFileFilter ZIP_INCLUDEALL_FILTER = f -> true;

    private FileUtil() {
    }

    /** @return the local file a file: URL points at, or null for other URLs */
    public static File getFileFromURL(final URL url) {
        if (url == null || !"file".equalsIgnoreCase(url.getProtocol())) {
            return null;
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8));
        }
    }

    /** @return the URL of the string: taken as URL when it has a protocol, else as a local path */
    public static URL toURL(final String url) throws MalformedURLException {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return new File(url).getAbsoluteFile().toURI().toURL();
        }
    }

    /** Opens the URL with the default timeout. */
    public static InputStream openStreamWithTimeout(final URL url) throws IOException {
        return openStreamWithTimeout(url, DEFAULT_TIMEOUT);
    }

    /** Opens the URL with the given connect and read timeout (ms). */
    public static InputStream openStreamWithTimeout(final URL url, final int timeoutMillis) throws IOException {
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(timeoutMillis);
        conn.setReadTimeout(timeoutMillis);
        return conn.getInputStream();
    }

    /** Opens a location (URL or local path) with the given timeout (ms). */
    public static InputStream openInputStream(final String location, final int timeoutMillis)
        throws IOException, InvalidSettingsException {
        if (location == null || location.trim().isEmpty()) {
            throw new InvalidSettingsException("No location given.");
        }
        return openStreamWithTimeout(toURL(location), timeoutMillis);
    }

    /** Zips the directory (as the archive's top folder) into the zip file. */
    public static void zipDir(final File zipFile, final File dir, final int compressionLevel) throws IOException {
        try {
            zipDir(zipFile, Collections.singletonList(dir), compressionLevel, ZIP_INCLUDEALL_FILTER, null);
        } catch (CanceledExecutionException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Zips the files and directories (each at the archive's root) that the filter includes. */
    public static void zipDir(final File zipFile, final Collection<File> files, final int compressionLevel,
        final ZipFileFilter filter, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (compressionLevel >= 0) {
                zout.setLevel(compressionLevel);
            }
            for (File f : files) {
                addToZip(zout, f, f.getName(), filter, exec);
            }
        }
    }

    private static void addToZip(final ZipOutputStream zout, final File f, final String name,
        final ZipFileFilter filter, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        if (exec != null) {
            exec.checkCanceled();
        }
        if (!filter.include(f)) {
            return;
        }
        if (f.isDirectory()) {
            zout.putNextEntry(new ZipEntry(name + "/"));
            zout.closeEntry();
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    addToZip(zout, c, name + "/" + c.getName(), filter, exec);
                }
            }
        } else {
            zout.putNextEntry(new ZipEntry(name));
            Files.copy(f.toPath(), zout);
            zout.closeEntry();
        }
    }
}
