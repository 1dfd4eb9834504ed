package com.draralin.knime.readers;

import java.util.Arrays;
import java.util.List;

/**
 * Utility methods applicable to different types of data-reading nodes
 * 
 * 
 */
public class ReaderUtils {

	/**
	 * Filters used for Maestro file selector
	 */
	public static final List<String> MAE_FILTERS = Arrays.asList(".mae", ".maegz", ".mae.gz");
	
	/**
	 * Filters used for alignment file selector
	 */
	public static final List<String> ALIGNMENT_FILTERS = Arrays.asList(".mae", ".fasta"); 
	
	/**
	 * Filters used for sequence file selector
	 */
	public static final List<String> SEQUENCE_FILTERS = Arrays.asList(".mae", ".fasta"); 

	/**
	 * Filters used for PDB file selector
	 */
	public static final List<String> PDB_FILTERS = Arrays.asList(".pdb", ".pdb.gz", ".pdbgz", ".ent", ".ent.gz", ".entgz");

	/**
	 * Filters used for MOL2 file selector
	 */
	public static final List<String> MOL2_FILTERS = Arrays.asList(".mol2");

	/**
	 * Filters used for SDF file selector
	 */
	public static final List<String> SDF_FILTERS = Arrays.asList(".sd", ".sd.gz", ".sdgz", ".sdf", ".sdf.gz", ".sdfgz",  ".mol", ".mol.gz", ".molgz");

	/**
	 * Filters used for SMILES file selector
	 */
	public static final List<String> SMILES_FILTERS = Arrays.asList(".smi", ".smigz", ".smi.gz");

	/**
	 * Filters used for Desmond file selector
	 */
	public static final List<String> CMS_FILTERS = Arrays.asList(".cms", ".cmsgz", ".cms.gz");

    /**
	 * Filters used for Hypothesis file selector
	 */
	public static final List<String> HYP_FILTERS = Arrays.asList(".phypo", ".mae", ".maegz", ".mae.gz");
	
    /**
	 * Filters used for fingerprint file selector
	 */
	public static final List<String> FP_FILTERS = Arrays.asList(".fp");

    /**
	 * Filters used for GlideGrid file selector
	 */
	public static final List<String> GLIDEGRID_FILTERS = Arrays.asList( ".zip", ".grd");
	
    /**
	 * Filters used for Desmond Tracker file selector
	 */
	public static final List<String> TRAJECTORY_FILTERS = Arrays.asList("-out.cms");
	
    /**
	 * Filters used for QSAR model file selector
	 */
	public static final List<String> QSARMODEL_FILTERS = Arrays.asList(".qzip");

	/**
	 * Filters used for DataMouse file selector
	 */
	public static final List<String> DATAMOUSE_FILTERS = Arrays.asList(".pkl", ".pklz");

	/**
	 * Filters used for PDF file selector
	 */
	public static final List<String> PDF_FILTERS = Arrays.asList(".pdf");

	/**
	 * Filters used for FMP output file selector
	 */
	public static final List<String> FMP_OUT_FILTERS = Arrays.asList("_out.fmp");

	/**
	 * Filters used for CIF file selector
	 */
	public static final List<String> CIF_FILTERS = Arrays.asList(".cif");

	/**
	 * Filters used for Maestro project selector
	 */
	public static final List<String> MAE_PROJECT_FILTERS = Arrays.asList("prj", "prjzip", "prj.zip");

	/**
	 * Check if the input file is of certain extension
	 * @param file
	 * @return boolean
	 */
	public static boolean fileOfType(String file, List<String> filters) {
		// Only the file name is lower-cased, so a match needs lower-case filters. "A.SDF.GZ"
		// becomes "a.sdf.gz" and matches ".sdf.gz". An empty filter list gives false.
		boolean expectedType = false;
		for (String ext : filters) {
			if (file.toLowerCase().endsWith(ext)) {
				expectedType = true;
			}
		}
		return expectedType;
	}

	/**
	 * Check if the input file is a PDB type
	 * @param file
	 * @return boolean
	 */
	public static boolean isPdbType(String file) {
		return fileOfType(file, PDB_FILTERS);
	}

	/**
	 * Check if the input file is a SD, SDF or mol type
	 * @param file
	 * @return boolean
	 */
	public static boolean isSDType(String file) {
		// The mol suffixes are listed in SDF_FILTERS, so "x.mol.gz" counts as SD type.
		return fileOfType(file, SDF_FILTERS);
	}

	/**
	 * Check if the input file is a SMILES type
	 * @param file
	 * @return boolean
	 */
	public static boolean isSMILESType(String file) {
		return fileOfType(file, SMILES_FILTERS);
	}

	/**
	 * Check if the input file is a Mol2 type
	 * @param file
	 * @return boolean
	 */
	public static boolean isMol2Type(String file) {
		return fileOfType(file, MOL2_FILTERS);
	}

	/**
	 * Check if the input file is a CIF type
	 * @param file
	 * @return boolean
	 */
	public static boolean isCifType(String file) {
		return fileOfType(file, CIF_FILTERS);
	}
	/**
	 * Same suffix test as fileOfType, but it stops at the first match. The result is the same.
	 */
	public static boolean validateFileExtension(String filename, List<String> allowedExtensions) {
		boolean acceptFile = false;
		for (int i=0; i<allowedExtensions.size(); i++) {
			if (filename.toLowerCase().endsWith(allowedExtensions.get(i))) {
						acceptFile = true;
						break;
			}
		}
		return acceptFile;
	}

}
