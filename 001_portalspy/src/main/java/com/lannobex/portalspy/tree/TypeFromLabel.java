package com.lannobex.portalspy.tree;

/**
 * Utility to get tree type from label. Overridden by subclasses to customize. Default uses xml for type and
 * folder for foldertype.
 */
class TypeFromLabel {

    /** Type returned for all labels */
	private String onlyType = "xml";
    /** Return folder */
    private String folderType = "folder";
	

	/**
	 * Constructor
	 */
	public TypeFromLabel() {
	}
	
	/**
	 * Constructor
	 */
	public TypeFromLabel(String onlyType) {
        // The folder type defaults to "folder".
        this(onlyType, "folder");
	}
    
	/**
	 * Constructor
	 */
	public TypeFromLabel(String onlyType, String folderType) {
        this.onlyType = onlyType;
        this.folderType = folderType;
	}
	
	/**
	 * Gets the type based on the label. Override in subclasses
	 * for customization.
	 */		
	public String getType(String label) {
		// The label is ignored here, so every label maps to the same type.
		return onlyType;
	}

	/**
	 * Get the folder type.
	 */		
	public String getFolderType() {
		return folderType;
	}
}
