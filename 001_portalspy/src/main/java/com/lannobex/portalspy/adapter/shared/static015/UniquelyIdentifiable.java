package com.lannobex.portalspy.adapter.shared.static015;

/**
 * getUID must be unique per object; the note below allows folding the name into it.
 */
public interface UniquelyIdentifiable {
    public String getUID(); // Return name if necessary to ensure uniqueness
    
    public String getType(); 
}
