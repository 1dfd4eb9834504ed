package com.draralin.knime.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads gzip data made of several concatenated members (e.g. appended .maegz files) as one
 * stream. The constructor reads the first header, so input that is not gzip fails at once.
 */
public class MultiMemberGZIPInputStream extends GZIPInputStream {

	public MultiMemberGZIPInputStream(InputStream in) throws IOException {
		// GZIPInputStream goes on with the next member when one ends.
		super(in);
	}
}
