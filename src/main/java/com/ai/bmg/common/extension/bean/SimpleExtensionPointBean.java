/*
 * Holds one extension point as a plain mutable JavaBean keyed by extensionCode. The tests save,
 * update, find and delete it by that code. The hasResult flag starts false and only setHasResult
 * raises it, with no way to clear it.
 */
package com.ai.bmg.common.extension.bean;

import java.io.Serializable;

// 扩展点，存入redis的BMG-EXTENSION
public class SimpleExtensionPointBean implements Serializable {

    private boolean hasResult;

    private String extensionCode;

    /**
     * Stays 0 when never set. The test data gives EXT_A type 1, EXT_B type 2 with enum rows and
     * EXT_C type 3 with a document row.
     */
    private int extensionType;

    private String deFaultImplClass;

    private String extensionClassName;

    private String methodName;

    /**
     * The full-reload test expects a changed database value (p1 to p2) to appear here only after
     * the reload.
     */
    private String paramString;

    /**
     * The startup test expects B_YES here for EXT_B, taken from the second of its two enum rows.
     * For EXT_C it expects "doc of C", the text of its document row. So the value comes from
     * different tables depending on the point.
     */
    private String defaultValue;

    public boolean isHasResult() {
        return hasResult;
    }

    public void setHasResult() {
        this.hasResult = true;
    }

    public String getExtensionCode() {
        return extensionCode;
    }

    public void setExtensionCode(String extensionCode) {
        this.extensionCode = extensionCode;
    }

    public int getExtensionType() {
        return extensionType;
    }

    public void setExtensionType(int extensionType) {
        this.extensionType = extensionType;
    }

    public String getDeFaultImplClass() {
        return deFaultImplClass;
    }

    public void setDeFaultImplClass(String deFaultImplClass) {
        this.deFaultImplClass = deFaultImplClass;
    }

    public String getExtensionClassName() {
        return extensionClassName;
    }

    public void setExtensionClassName(String extensionClassName) {
        this.extensionClassName = extensionClassName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getParamString() {
        return paramString;
    }

    public void setParamString(String paramString) {
        this.paramString = paramString;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
