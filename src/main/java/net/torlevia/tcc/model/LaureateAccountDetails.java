/*
 * Carries one account holder's sign-up details as a plain mutable bean: personal data, contact
 * numbers, condo and unit placement, a link to a parent account, and consent flags. Every field is
 * private and reachable only through a matching getter and setter. These store and return values
 * unchanged, with no checks, so any validation or format rule belongs to the callers. It
 * implements Serializable and keeps the implicit no-argument constructor, so it can go through
 * Java serialization or be filled field by field after construction.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;
import java.util.List;

public class LaureateAccountDetails implements Serializable {
    /**
     * Stored by reference: setAgreedChannels keeps the caller's list and getAgreedChannels returns
     * that same instance, so edits made through either side show up in both. The list is null
     * until set.
     */
    private List<Long> agreedChannels;

    /**
     * agreedOnPDPS and agreedOnTnC default to false, so a freshly built object reads as not agreed
     * until a setter turns them on.
     */
    private boolean agreedOnPDPS;

    private boolean agreedOnTnC;

    private String blockNo;

    private String condo;

    private String condoCode;

    /**
     * Two independent contact slots; neither setter needs the other slot to be filled.
     */
    private String contactNumber1;

    private String contactNumber2;

    /**
     * Defaults to false like the consent flags; nothing in this class acts on it.
     */
    private boolean createUnit;

    private String designation;

    /**
     * Kept as free text, unlike the Long dob in Person, so no date format is checked or converted
     * here.
     */
    private String dob;

    private String emailAddress;

    private String firstName;

    private String gender;

    private String genderType;

    private String idNumber;

    private String lastName;

    private String maritalStaus;

    /**
     * Held as plain text; the class does not tie it to the LaureateMemberAccountType enum, so any
     * string, including null, is accepted.
     */
    private String memberAccountType;

    private String membershipAgreementTemplateId;

    private String nationality;

    /**
     * A String rather than a number, so values arrive and leave exactly as given, and nothing here
     * rejects non-numeric text.
     */
    private String numberOfChildren;

    /**
     * parentMemeberAccountId and relationWithMainAccount are independent fields; no code here
     * requires one when the other is set.
     */
    private String parentMemeberAccountId;

    private String relationWithMainAccount;

    private String residentId;

    /**
     * Plain text as well, not the ResidentType enum, so its values are not limited to that enum's
     * constants.
     */
    private String residentType;

    private String residentialStatus;

    /**
     * Both residentialStatus and residentialStatusType are Strings here, whereas Person types
     * residentialStatusType with ResidentialStatusType, so copying between the two classes needs a
     * conversion.
     */
    private String residentialStatusType;

    private String salutation;

    private String unitCode;

    private String unitNo;

    private String unitType;

    public List<Long> getAgreedChannels() {
        return agreedChannels;
    }

    public String getBlockNo() {
        return blockNo;
    }

    public String getCondo() {
        return condo;
    }

    public String getCondoCode() {
        return condoCode;
    }

    public String getContactNumber1() {
        return contactNumber1;
    }

    public String getContactNumber2() {
        return contactNumber2;
    }

    public String getDesignation() {
        return designation;
    }

    public String getDob() {
        return dob;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        return gender;
    }

    public String getGenderType() {
        return genderType;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMaritalStaus() {
        return maritalStaus;
    }

    public String getMemberAccountType() {
        return memberAccountType;
    }

    public String getMembershipAgreementTemplateId() {
        return membershipAgreementTemplateId;
    }

    public String getNationality() {
        return nationality;
    }

    public String getNumberOfChildren() {
        return numberOfChildren;
    }

    public String getParentMemeberAccountId() {
        return parentMemeberAccountId;
    }

    public String getRelationWithMainAccount() {
        return relationWithMainAccount;
    }

    public String getResidentId() {
        return residentId;
    }

    public String getResidentType() {
        return residentType;
    }

    public String getResidentialStatus() {
        return residentialStatus;
    }

    public String getResidentialStatusType() {
        return residentialStatusType;
    }

    public String getSalutation() {
        return salutation;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public String getUnitType() {
        return unitType;
    }

    /**
     * Boolean properties use is-prefixed getters, the JavaBeans form for booleans, while every
     * other property uses a get-prefixed getter.
     */
    public boolean isAgreedOnPDPS() {
        return agreedOnPDPS;
    }

    public boolean isAgreedOnTnC() {
        return agreedOnTnC;
    }

    public boolean isCreateUnit() {
        return createUnit;
    }

    /**
     * Replaces the reference outright; passing null clears the channels instead of being ignored.
     */
    public void setAgreedChannels(List<Long> agreedChannels) {
        this.agreedChannels = agreedChannels;
    }

    public void setAgreedOnPDPS(boolean agreedOnPDPS) {
        this.agreedOnPDPS = agreedOnPDPS;
    }

    public void setAgreedOnTnC(boolean agreedOnTnC) {
        this.agreedOnTnC = agreedOnTnC;
    }

    public void setBlockNo(String blockNo) {
        this.blockNo = blockNo;
    }

    public void setCondo(String condo) {
        this.condo = condo;
    }

    public void setCondoCode(String condoCode) {
        this.condoCode = condoCode;
    }

    public void setContactNumber1(String contactNumber1) {
        this.contactNumber1 = contactNumber1;
    }

    public void setContactNumber2(String contactNumber2) {
        this.contactNumber2 = contactNumber2;
    }

    public void setCreateUnit(boolean createUnit) {
        this.createUnit = createUnit;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGenderType(String genderType) {
        this.genderType = genderType;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMaritalStaus(String maritalStaus) {
        this.maritalStaus = maritalStaus;
    }

    public void setMemberAccountType(String memberAccountType) {
        this.memberAccountType = memberAccountType;
    }

    public void setMembershipAgreementTemplateId(String membershipAgreementTemplateId) {
        this.membershipAgreementTemplateId = membershipAgreementTemplateId;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setNumberOfChildren(String numberOfChildren) {
        this.numberOfChildren = numberOfChildren;
    }

    public void setParentMemeberAccountId(String parentMemeberAccountId) {
        this.parentMemeberAccountId = parentMemeberAccountId;
    }

    public void setRelationWithMainAccount(String relationWithMainAccount) {
        this.relationWithMainAccount = relationWithMainAccount;
    }

    public void setResidentId(String residentId) {
        this.residentId = residentId;
    }

    public void setResidentType(String residentType) {
        this.residentType = residentType;
    }

    public void setResidentialStatus(String residentialStatus) {
        this.residentialStatus = residentialStatus;
    }

    public void setResidentialStatusType(String residentialStatusType) {
        this.residentialStatusType = residentialStatusType;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }
}
