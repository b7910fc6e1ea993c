/*
 * Holds one tenant-ability-extension implementation record as a plain mutable JavaBean that other
 * code fills through its setters and reads through its getters. The tests look records up by
 * tenant id, ability id and extension code. They expect a stored bean to carry the method names,
 * decision text and implementation class loaded for that key. The hasResult flag starts false and
 * can only be raised, so a bean is marked as a real answer once and stays marked.
 */
package com.ai.bmg.common.extension.bean;

import java.io.Serializable;

// 租户业务能力的扩展点实现，存入redis的BMG-TENANT-ABILITY-EXTENSION
public class SimpleExtensionImplementBean implements Serializable {

    /**
     * Defaults to false. setHasResult is the only writer and takes no argument, so nothing here
     * can clear the flag once it is set. The tests read it as $.hasResult in the JSON answers:
     * true for loaded keys and false for unknown codes.
     */
    private boolean hasResult;

    /**
     * Kept as a String even though the tests use numeric ids. Together with abilityId and
     * extensionCode, it forms the key the tests pass to findByTenantIdAbilityIdExtensionCode and
     * delete.
     */
    private String tenantId;

    private String abilityId;

    /**
     * In the test data this code links a tenant-ability row (for example tenant 1, ability 11 to
     * BIZ1) to the profile-run rows for that business identity.
     */
    private String businessIdentityCode;

    private String extensionCode;

    private String extensionEnumCode;

    private String extensionDocumentContent;

    private String afterMethodName;

    private String beforeMethodName;

    /**
     * The test expects "replace" here in the JSON answer for tenant 1, ability 11, EXT_C, the
     * value of the matching profile-run row.
     */
    private String replaceMethodName;

    private String decisionContent;

    /**
     * The reload test expects this to follow the database after a reload, for example changing
     * from impl.T1 to impl.T1.v2 for tenant 1, ability 11, EXT_A.
     */
    private String extensionImplClassName;

    public boolean isHasResult() {
        return hasResult;
    }

    public void setHasResult() {
        this.hasResult = true;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAbilityId() {
        return abilityId;
    }

    public void setAbilityId(String abilityId) {
        this.abilityId = abilityId;
    }

    public String getBusinessIdentityCode() {
        return businessIdentityCode;
    }

    public void setBusinessIdentityCode(String businessIdentityCode) {
        this.businessIdentityCode = businessIdentityCode;
    }

    public String getExtensionCode() {
        return extensionCode;
    }

    public void setExtensionCode(String extensionCode) {
        this.extensionCode = extensionCode;
    }

    public String getExtensionEnumCode() {
        return extensionEnumCode;
    }

    public void setExtensionEnumCode(String extensionEnumCode) {
        this.extensionEnumCode = extensionEnumCode;
    }

    public String getExtensionDocumentContent() {
        return extensionDocumentContent;
    }

    public void setExtensionDocumentContent(String extensionDocumentContent) {
        this.extensionDocumentContent = extensionDocumentContent;
    }

    public String getAfterMethodName() {
        return afterMethodName;
    }

    public void setAfterMethodName(String afterMethodName) {
        this.afterMethodName = afterMethodName;
    }

    public String getBeforeMethodName() {
        return beforeMethodName;
    }

    public void setBeforeMethodName(String beforeMethodName) {
        this.beforeMethodName = beforeMethodName;
    }

    public String getReplaceMethodName() {
        return replaceMethodName;
    }

    public void setReplaceMethodName(String replaceMethodName) {
        this.replaceMethodName = replaceMethodName;
    }

    public String getDecisionContent() {
        return decisionContent;
    }

    public void setDecisionContent(String decisionContent) {
        this.decisionContent = decisionContent;
    }

    public String getExtensionImplClassName() {
        return extensionImplClassName;
    }

    public void setExtensionImplClassName(String extensionImplClassName) {
        this.extensionImplClassName = extensionImplClassName;
    }
}
