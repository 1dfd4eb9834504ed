package com.draralin.knime.util;

/**
 * One constraint of a Glide grid as glide_read_constraints.py lists it: its name and its type.
 */
public class GlideConstraint {

	public String name;

	public String type;
}
