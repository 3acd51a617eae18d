/*
 * Mutable holder for license and account details. It records which document kinds are allowed
 * (barcode, driver's license, insurance, passport, facial, AssureID), with a processes string for
 * four of them, along with account and activation flags, customer, company and email strings, and
 * the authorization and web response codes and messages. Each field has a plain getter and setter
 * with no checks, so unset booleans read false and unset strings read null. Factory.clone builds a
 * separate object with the same values, so setting a field on the copy leaves the original
 * unchanged.
 */
package com.norrilin.mobilesdk;

public class LicenseDetails
{
    private boolean accountStatus;
    private boolean addressVerification;
    private boolean barcodeAllowed;
    /**
     * Processes strings are stored as given; nothing here parses or checks their format.
     */
    private String barcodeProcesses;
    /**
     * Name and contact strings, like every reference field here, start as null; no default is
     * assigned.
     */
    private String companyName;
    private String customerName;
    private boolean driversLicenseAllowed;
    private String driversLicenseProcesses;
    private String email;
    private boolean insuranceAllowed;
    private String insuranceProcesses;
    /**
     * The field keeps the is prefix, while its accessors are named isLicenseKeyActivated and
     * setLicenseKeyActivated.
     */
    private boolean isLicenseKeyActivated;
    private boolean passportAllowed;
    private String passportProcesses;
    /**
     * Facial and AssureID have only an allowed flag, with no processes string like barcode,
     * driver's license, insurance and passport have.
     */
    private boolean facialAllowed;
    private boolean assureIDAllowed;
    /**
     * Authorization and web response results are kept as strings, not parsed into numbers, so a
     * comparison must match the exact text.
     */
    private String responseCodeAuthorization;
    private String responseMessageAuthorization;
    private String softwareProvider;
    private String webResponseCode;
    private String webResponseDescription;
    
    /**
     * Unlike the other boolean getters, this one has no is or get prefix, so the name is the same
     * as the field.
     */
    public boolean accountStatus()
    {
        return accountStatus;
    }
    public void setAccountStatus(boolean accountStatus)
    {
        this.accountStatus = accountStatus;
    }
    public boolean isAddressVerification()
    {
        return addressVerification;
    }
    public void setAddressVerification(boolean addressVerification)
    {
        this.addressVerification = addressVerification;
    }
    public boolean isBarcodeAllowed()
    {
        return barcodeAllowed;
    }
    public void setBarcodeAllowed(boolean barcodeAllowed)
    {
        this.barcodeAllowed = barcodeAllowed;
    }
    public String getBarcodeProcesses()
    {
        return barcodeProcesses;
    }
    public void setBarcodeProcesses(String barcodeProcesses)
    {
        this.barcodeProcesses = barcodeProcesses;
    }
    public String getCompanyName()
    {
        return companyName;
    }
    public void setCompanyName(String companyName)
    {
        this.companyName = companyName;
    }
    public String getCustomerName()
    {
        return customerName;
    }
    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
    }
    public boolean isDriversLicenseAllowed()
    {
        return driversLicenseAllowed;
    }
    public void setDriversLicenseAllowed(boolean driversLicenseAllowed)
    {
        this.driversLicenseAllowed = driversLicenseAllowed;
    }
    public String getDriversLicenseProcesses()
    {
        return driversLicenseProcesses;
    }
    public void setDriversLicenseProcesses(String driversLicenseProcesses)
    {
        this.driversLicenseProcesses = driversLicenseProcesses;
    }
    public String getEmail()
    {
        return email;
    }
    public void setEmail(String email)
    {
        this.email = email;
    }
    public boolean isInsuranceAllowed()
    {
        return insuranceAllowed;
    }
    public void setInsuranceAllowed(boolean insuranceAllowed)
    {
        this.insuranceAllowed = insuranceAllowed;
    }
    public String getInsuranceProcesses()
    {
        return insuranceProcesses;
    }
    public void setInsuranceProcesses(String insuranceProcesses)
    {
        this.insuranceProcesses = insuranceProcesses;
    }
    public boolean isLicenseKeyActivated()
    {
        return isLicenseKeyActivated;
    }
    public void setLicenseKeyActivated(boolean isLicenseKeyActivated)
    {
        this.isLicenseKeyActivated = isLicenseKeyActivated;
    }
    public boolean isPassportAllowed()
    {
        return passportAllowed;
    }
    public void setPassportAllowed(boolean passportAllowed)
    {
        this.passportAllowed = passportAllowed;
    }
    public String getPassportProcesses()
    {
        return passportProcesses;
    }
    public void setPassportProcesses(String passportProcesses)
    {
        this.passportProcesses = passportProcesses;
    }
    public String getResponseCodeAuthorization()
    {
        return responseCodeAuthorization;
    }
    public void setResponseCodeAuthorization(String responseCodeAuthorization)
    {
        this.responseCodeAuthorization = responseCodeAuthorization;
    }
    public String getResponseMessageAuthorization()
    {
        return responseMessageAuthorization;
    }
    public void setResponseMessageAuthorization(String responseMessageAuthorization)
    {
        this.responseMessageAuthorization = responseMessageAuthorization;
    }
    public String getSoftwareProvider()
    {
        return softwareProvider;
    }
    public void setSoftwareProvider(String softwareProvider)
    {
        this.softwareProvider = softwareProvider;
    }
    public String getWebResponseCode()
    {
        return webResponseCode;
    }
    public void setWebResponseCode(String webResponseCode)
    {
        this.webResponseCode = webResponseCode;
    }
    public String getWebResponseDescription()
    {
        return webResponseDescription;
    }
    public void setWebResponseDescription(String webResponseDescription)
    {
        this.webResponseDescription = webResponseDescription;
    }

    /**
     * Defaults to false, so facial processing reads as not allowed until a setter or clone sets
     * it.
     */
    public boolean isFacialAllowed() {
        return facialAllowed;
    }

    public void setFacialAllowed(boolean value) {
        this.facialAllowed = value;
    }

    public boolean isAssureIDAllowed() { return assureIDAllowed; }

    public void setAssureIDAllowed(boolean value) { this.assureIDAllowed = value; }
    
    /**
     * As a static nested class, it can read and write the private fields of LicenseDetails
     * directly instead of going through the setters.
     */
    public static class Factory
    {
        /**
         * Returns null for null input. Otherwise it returns a new object with all 21 fields copied
         * one by one. Strings are shared by reference and, being immutable, cannot change through
         * either object. A field added to LicenseDetails must also be copied here, or every clone
         * will hold that field's default value.
         */
        public static LicenseDetails clone(LicenseDetails licenseDetails)
        {
            LicenseDetails copy = null;
            if (licenseDetails != null)
            {
                copy = new LicenseDetails();
                copy.accountStatus = licenseDetails.accountStatus;
                copy.addressVerification = licenseDetails.addressVerification;
                copy.barcodeAllowed = licenseDetails.barcodeAllowed;
                copy.barcodeProcesses = licenseDetails.barcodeProcesses;
                copy.companyName = licenseDetails.companyName;
                copy.customerName = licenseDetails.customerName;
                copy.driversLicenseAllowed = licenseDetails.driversLicenseAllowed;
                copy.driversLicenseProcesses = licenseDetails.driversLicenseProcesses;
                copy.email = licenseDetails.email;
                copy.insuranceAllowed = licenseDetails.insuranceAllowed;
                copy.insuranceProcesses = licenseDetails.insuranceProcesses;
                copy.isLicenseKeyActivated = licenseDetails.isLicenseKeyActivated;
                copy.passportAllowed = licenseDetails.passportAllowed;
                copy.passportProcesses = licenseDetails.passportProcesses;
                copy.responseCodeAuthorization = licenseDetails.responseCodeAuthorization;
                copy.responseMessageAuthorization = licenseDetails.responseMessageAuthorization;
                copy.softwareProvider = licenseDetails.softwareProvider;
                copy.webResponseCode = licenseDetails.webResponseCode;
                copy.webResponseDescription = licenseDetails.webResponseDescription;
                copy.facialAllowed = licenseDetails.facialAllowed;
                copy.assureIDAllowed = licenseDetails.assureIDAllowed;
            }
            
            return copy;
        }
    }
}
