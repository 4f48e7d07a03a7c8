package com.lannobex.portalspy.license;

import de.schlichtherle.license.LicenseContent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * This is a convenience object for parsing out the information associated with
 * an license.
 */
public class License {

    private static final String NAME = "CN";
    private static final String SERIALNO = " OID.2.5.4.5";
    private static final String EMAIL = " OID.1.2.840.113549.1.9.1";
    private static final String COMPANY = " O";

    private String name;
    private String serialNumber;
    private String email;
    private String company;
    private Date issued;
    private Date expires;

    public License(LicenseContent lc) throws LicenseException {
        if (lc == null) {
            throw new LicenseException("No license content!");
        }

        // start with the basics
        issued = lc.getIssued();
        expires = lc.getNotAfter();

        // now extract out the info from the Holder property.
        X500Principal principal = lc.getHolder();
        String dn = principal.getName(X500Principal.RFC1779);
        Map<String, String> attributes = new HashMap<String, String>();
        for (String component : dn.split(",")) {
            String[] entry = component.split("=");
            attributes.put(entry[0], entry[1]);
        }

        // and only save off the attributes we care about
        name = attributes.get(NAME);
        serialNumber = attributes.get(SERIALNO);
        email = attributes.get(EMAIL);
        company = attributes.get(COMPANY);

        // abort if any of the important values are missing.
        if (issued == null || serialNumber == null || company == null) {
            throw new LicenseException("Missing required license component");
        }
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }

    public Date getIssued() {
        return issued;
    }

    public Date getExpires() {
        return expires;
    }
}
