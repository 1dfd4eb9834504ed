/*
 * Catalogs each supported cell value class together with an internal type string, a default column
 * name, a file extension and a TypeEnum, so callers can translate between KNIME column types, type
 * names and TypeEnum values. The three static get lookups scan the constants in declaration order
 * and return the first match. When nothing matches they log an error and return null.
 */
package com.draralin.knime.util;

import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.canvasmodelnew.CanvasModelValue;
import com.draralin.knime.type.desmondcms.DesmondCMSValue;
import com.draralin.knime.type.desmondtrajectory.DesmondValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.glidegrid.GlideGridValue;
import com.draralin.knime.type.hypothesis.HypothesisValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.qsarmodel.QSARModelValue;
import com.draralin.knime.type.sequence.SequenceValue;
import com.draralin.knime.type.surface.SurfaceValue;
import com.draralin.knime.type.textfile.TextFileValue;
import com.draralin.knime.util.NodeUtils.TypeEnum;

import org.knime.base.data.xml.SvgValue;
import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.MolValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmartsValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.image.png.PNGImageValue;
import org.knime.core.node.NodeLogger;
import org.knime.filehandling.core.data.location.FSLocationValue;

/**
 * All supported knime-draralin + bio + chem types
 */
public enum TypeObject {
	// Draralin extension types
    MAESTRO(MaestroValue.class, "Maestro", ".mae", TypeEnum.MAESTRO),
    /**
     * MAESTRO, ALIGNMENT and SEQUENCE all use the .mae extension, so the extension alone does not
     * identify the constant.
     */
    ALIGNMENT(AlignmentValue.class, "Alignment", ".mae", TypeEnum.ALIGNMENT),
    SEQUENCE(SequenceValue.class, "Sequence", ".mae", TypeEnum.SEQUENCE),
    DESMONDCMS(DesmondCMSValue.class, "CMS", ".cms", TypeEnum.CMS),
    GLIDEGRID(GlideGridValue.class, "GlideGrid", ".zip", TypeEnum.GLIDEGRID),
    HYPOTHESIS_PH(HypothesisValue.class, "Hypothesis .phypo", ".phypo", TypeEnum.HYPOTHESIS_PH),
    /**
     * This extension is a name suffix rather than a plain dot extension, and it also ends in .cms
     * like DESMONDCMS's.
     */
    TRAJECTORY(DesmondValue.class, "Trajectory", "-out.cms", TypeEnum.TRAJECTORY),
    CANVASMATIX(CanvasMatrixValue.class, "CanvasMatrix", ".mat", TypeEnum.CANVASMATRIX),
    CANVASPLS(CanvasModelValue.class, "CanvasPLS", ".pls", TypeEnum.CANVASPLS),
    /**
     * Shares CanvasModelValue with CANVASPLS, so a lookup by column type returns CANVASPLS; this
     * constant is reached by its type string or TypeEnum.
     */
    CANVASBAYES(CanvasModelValue.class, "CanvasBayes", ".bayes", TypeEnum.CANVASBAYES),
    FINGERPRINT(FingerPrintValue.class, "FingerPrint", ".fp", TypeEnum.FINGERPRINT),
    SURFACE(SurfaceValue.class, "Surface", ".vis", TypeEnum.SURFACE),
    QSARMODEL(QSARModelValue.class, "QSARModel", ".qzip", TypeEnum.QSARMODEL),
    TEXT(TextFileValue.class, "Text", ".txt", TypeEnum.TEXT),
    // CHEM types
    MOL(MolValue.class, "Mol", ".mol", TypeEnum.MOL),
    SDF(SdfValue.class, "Sdf", ".sdf", TypeEnum.SD),
    SD(SdfValue.class, "Sd", ".sdf", TypeEnum.SD),
    MOL2(Mol2Value.class, "Mol2", ".mol2", TypeEnum.MOL2),
    // BIO types
    PDB(PdbValue.class, "Pdb", ".pdb", TypeEnum.PDB),
    // Basic Types
    SMILES(SmilesValue.class, "Smiles", ".smi", TypeEnum.SMILES),
    SMARTS(SmartsValue.class, "Smarts", ".txt", TypeEnum.SMARTS),
    /**
     * STRING, INTEGER, DOUBLE and PATH share the generic .dat extension.
     */
    STRING(StringValue.class, "String", ".dat", TypeEnum.STRING),
    INTEGER(IntValue.class, "Integer", ".dat", TypeEnum.INTEGER),
    DOUBLE(DoubleValue.class, "Double", ".dat", TypeEnum.DOUBLE),
    PNG(PNGImageValue.class, "PNGImage", ".png", TypeEnum.PNGIMAGE),
    SVG(SvgValue.class, "SVGImage", ".svg", TypeEnum.SVGIMAGE),
    PATH(FSLocationValue.class, "Path", ".dat", TypeEnum.PATH),
    ;

    // Generic data value knime class
    private final Class<? extends DataValue> dValue;
    // Type string - internal string name for the type
    private final String dTypeStr;
    // Default column name for the type
    private final String dColumnName;
    // file name extension
    private final String dExt;
    // TypeEnum
    private final TypeEnum dTypeEnum;
    // node logger
    private static NodeLogger logger = NodeLogger.getLogger(TypeObject.class);

    private TypeObject(final Class<? extends DataValue> dValue, final String dTypeStr, final String dExt,
            final TypeEnum dTypeEnum) {
        this.dValue = dValue;
        this.dTypeStr = dTypeStr;
        // Only MaestroValue columns default to the name "CT"; every other constant uses its type
        // string, e.g. ALIGNMENT gets "Alignment".
        this.dColumnName = dValue.equals(MaestroValue.class) ? "CT" : dTypeStr;
        this.dExt = dExt;
        this.dTypeEnum = dTypeEnum;
    }

    /**
     * Returns the first constant, in declaration order, whose value class the column type is
     * compatible with, so declaration order settles ties: a type compatible with several value
     * classes resolves to the earliest one.
     */
    public static TypeObject get(final DataType dType) {
		TypeObject retObj = null;
		for (TypeObject tObj : TypeObject.values()) {
			if (dType.isCompatible(tObj.dValue)) {
				retObj = tObj;
				break;
			}
		}

		// The null result still reaches the caller after logging, so callers must handle null.
		if (retObj == null) {
			logger.error("No TypeObject found for DataType:" + dType.getName());
		}
		return retObj;
	}
    
    /**
     * Exact, case-sensitive match on the type string, e.g. "Mol2" finds MOL2 while "mol2" yields
     * null; a null argument matches nothing.
     */
    public static TypeObject get(final String dTypeStr) {
        TypeObject retObj = null;
        for (TypeObject tObj : TypeObject.values()) {
            if (tObj.getTypeStr().equals(dTypeStr)) {
                retObj = tObj;
                break;
            }
        }
        if (retObj == null) {
            logger.error("No TypeObject found for type:" + dTypeStr);
        }
        return retObj;
    }

    /**
     * Because SDF and SD both carry TypeEnum.SD, this lookup returns SDF for it, the earlier
     * constant; SD is found only through its type string "Sd".
     */
    public static TypeObject get(final TypeEnum tEnum) {
        TypeObject retObj = null;
        for (TypeObject tObj : TypeObject.values()) {
            if (tObj.getTypeEnum().equals(tEnum)) {
                retObj = tObj;
                break;
            }
        }
        if (retObj == null) {
            logger.error("No TypeObject found for TypeEnum:" + tEnum.toString());
        }
        return retObj;
    }

    public Class<? extends DataValue> getDataValue() {
        return dValue;
    }

    public String getTypeStr() {
        return dTypeStr;
    }

    public String getDefaultColumnName() {
        return dColumnName;
    }

    public String getExt() {
        return dExt;
    }

    public TypeEnum getTypeEnum() {
        return dTypeEnum;
    }
}
