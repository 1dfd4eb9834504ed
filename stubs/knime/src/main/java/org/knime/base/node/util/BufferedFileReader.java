// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.base.node.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.knime.core.util.FileUtil;

/** A buffered reader over a URL that unpacks gzip (.gz) and zip (.zip, first entry) files. */
public final class BufferedFileReader extends BufferedReader {

    private BufferedFileReader(final InputStream in) {
        super(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** @return a reader over the URL's content, unpacked by its file extension */
    public static BufferedFileReader createNewReader(final URL url) throws IOException {
        InputStream in = FileUtil.openStreamWithTimeout(url);
        String path = url.getPath().toLowerCase(Locale.ROOT);
        try {
            if (path.endsWith(".gz")) {
                in = new GZIPInputStream(in);
            } else if (path.endsWith(".zip")) {
                ZipInputStream zin = new ZipInputStream(in);
                if (zin.getNextEntry() == null) {
                    zin.close();
                    throw new IOException("Zip file " + url + " has no entry.");
                }
                in = zin;
            }
        } catch (IOException e) {
            in.close();
            throw e;
        }
        return new BufferedFileReader(in);
    }
}
