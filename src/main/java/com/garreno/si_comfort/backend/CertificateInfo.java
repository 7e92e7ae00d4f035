/*
 * Extracts the common name, organization, unit, locality, state and country from an X.509
 * certificate's subject and issuer names into public string fields. Each distinguished-name string
 * is split on commas into attribute=value pieces. Keys are matched after upper-casing, and
 * unrecognized keys are ignored. Fields whose attribute never appears stay null and print as null
 * in toString. The subject and issuer go through the same steps.
 */
package com.garreno.si_comfort.backend;

import java.security.cert.X509Certificate;

/**
 * Allows certificate information to be viewed in a portable way.
 */
public class CertificateInfo {
    public String subjectCommonName;
    public String subjectOrg;
    public String subjectOrgUnit;
    public String subjectLocality;
    public String subjectState;
    public String subjectCountry;

    public String issuerCountry;
    public String issuerCommonName;
    public String issuerState;
    public String issuerLocality;
    public String issuerOrgUnit;
    public String issuerOrg;

    /**
     * Constructor: Extracts info locally from an X509 certificate.
     * @param cert Certificate from which to extract the data
     */
    public CertificateInfo(X509Certificate cert) {
        String[] subjectParts = cert.getSubjectDN().getName().split("[,]");
        for (String s : subjectParts) {
            String[] parts = s.split("[=]");
            // Pieces with no equals sign, such as an empty segment, are skipped.
            if (parts.length < 2) continue;
            // A value that itself contains '=' splits into extra parts, which are joined back onto
            // parts[1]. Example: "CN=a=b" splits into [CN, a, b]. The loop skips the first two
            // parts, and parts[1] becomes "a=b".
            if (parts.length > 2) {
                int c = 0;
                for (String p : parts) {
                    if (c < 2) {
                        c++;
                    } else {
                        parts[1] += "=" + p;
                    }
                }
            }
            // If an attribute repeats, the last occurrence wins. Because of upper-casing, "cn"
            // matches the same case as "CN".
            switch (parts[0].toUpperCase()) {
                case "CN":
                    subjectCommonName = parts[1];
                    break;
                case "O":
                    subjectOrg = parts[1];
                    break;
                case "L":
                    subjectLocality = parts[1];
                    break;
                case "ST":
                    subjectState = parts[1];
                    break;
                case "OU":
                    subjectOrgUnit = parts[1];
                    break;
                case "C":
                    subjectCountry = parts[1];
                    break;
            }
        }

        // Same parsing as the subject loop, but writing into the issuer fields.
        String[] issuerParts = cert.getIssuerDN().getName().split("[,]");
        for (String s : issuerParts) {
            String[] parts = s.split("[=]");
            if (parts.length < 2) continue;
            if (parts.length > 2) {
                int c = 0;
                for (String p : parts) {
                    if (c < 2) {
                        c++;
                    } else {
                        parts[1] += "=" + p;
                    }
                }
            }
            switch (parts[0].toUpperCase()) {
                case "CN":
                    issuerCommonName = parts[1];
                    break;
                case "O":
                    issuerOrg = parts[1];
                    break;
                case "L":
                    issuerLocality = parts[1];
                    break;
                case "ST":
                    issuerState = parts[1];
                    break;
                case "OU":
                    issuerOrgUnit = parts[1];
                    break;
                case "C":
                    issuerCountry = parts[1];
                    break;
            }
        }
    }

    @Override
    public String toString() {
        return "CertificateInformation{" +
                "subjectCN='" + subjectCommonName + '\'' +
                ", subjectO='" + subjectOrg + '\'' +
                ", subjectOU='" + subjectOrgUnit + '\'' +
                ", subjectL='" + subjectLocality + '\'' +
                ", subjectST='" + subjectState + '\'' +
                ", subjectC='" + subjectCountry + '\'' +
                ", issuerCN='" + issuerCommonName + '\'' +
                ", issuerO='" + issuerOrg + '\'' +
                ", issuerOU='" + issuerOrgUnit + '\'' +
                ", issuerL='" + issuerLocality + '\'' +
                ", issuerST='" + issuerState + '\'' +
                ", issuerC='" + issuerCountry + '\'' +
                '}';
    }
}
