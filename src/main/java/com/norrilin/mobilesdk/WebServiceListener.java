package com.norrilin.mobilesdk;

/**
 * Results of the web services: the processed card (DriversLicenseCard, PassportCard, MedicalCard
 * or FacialData) and the licence details.
 */
public interface WebServiceListener {
    void processImageServiceCompleted(Card card);

    void validateLicenseKeyCompleted(LicenseDetails licenseDetails);
}
