/*
 * Holds the description of one node variant: a type string (model, protocol or generic), a mode
 * string (upload, download, verify, list or generic) and seven boolean flags naming which optional
 * settings apply. The is* methods compare the type or mode with the constants, and the has*
 * methods report the flags, so a dialog built from a Command decides from it which widgets exist.
 */
package com.draralin.knime.node.ldadmin;

public class Command
{
    public static final String PROTOCOL = "protocol";
    public static final String MODEL = "model";
    public static final String UPLOAD = "upload";
    public static final String DOWNLOAD = "download";
    public static final String VERIFY = "verify";
    public static final String LIST = "list";
    public static final String GENERIC = "generic";

    private String m_type;
    private String m_mode;
    private boolean m_newName;
    private boolean m_folder;
    private boolean m_draralin;
    private boolean m_protocol;
    private boolean m_projects;
    private boolean m_pymol;
    private boolean m_reference;

    /**
     * Argument order differs from field order: pymol and reference come before projects, so
     * callers passing nine positional values must follow this signature.
     */
    public Command(String type,
            String mode,
            boolean newName,
            boolean folder,
            boolean draralin,
            boolean protocol,
            boolean pymol,
            boolean reference,
            boolean projects) {
        m_type = type;
        m_mode = mode;
        m_newName = newName;
        m_folder = folder;
        m_draralin = draralin;
        m_protocol = protocol;
        m_pymol = pymol;
        m_reference = reference;
        m_projects = projects;
    }

    public String mode() {
        return m_mode;
    }

    public String type() {
        return m_type;
    }

    /**
     * The only mutator. Changing the type alters what isModel, isProtocol and isGeneric return,
     * and every holder of this instance sees the change.
     */
    public void setType(String type) {
        m_type = type;
    }

    /**
     * True only when both type and mode equal GENERIC; a generic type with any other mode is not
     * generic.
     */
    public boolean isGeneric() {
        if (GENERIC.equals(m_type) && GENERIC.equals(m_mode)) {
            return true;
        }

        return false;
    }

    public boolean isModel() {
        return MODEL.equals(m_type);
    }

    public boolean isProtocol() {
        return PROTOCOL.equals(m_type);
    }

    public boolean isUpload() {
        return UPLOAD.equals(m_mode);
    }

    public boolean isDownload() {
        return DOWNLOAD.equals(m_mode);
    }

    public boolean isVerify() {
        return VERIFY.equals(m_mode);
    }

    public boolean isList() {
        return LIST.equals(m_mode);
    }

    public boolean hasNewName() {
        return m_newName;
    }

    public boolean hasFolder() {
        return m_folder;
    }

    public boolean hasDraralin() {
        return m_draralin;
    }

    public boolean hasProtocol() {
        return m_protocol;
    }

    public boolean hasPymol() {
        return m_pymol;
    }

    public boolean hasReference() {
        return m_reference;
    }

    public boolean hasProjects() {
        return m_projects;
    }

}
