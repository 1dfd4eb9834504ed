package com.draralin.knime;

/**
 * Anchor for the plug-in's class path resources: views load their icons with
 * ResourceMgr.class.getResource("icons/..."), relative to this package.
 */
public class ResourceMgr {
}
