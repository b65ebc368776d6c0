/*
 * Write-only login log record built through setters: employee id and name, mobileName, emName, OS
 * name and version, source, guid, connection type, rp and dpi. Every field except empId is a
 * String. The class has no getters, so values set here are never read back through it.
 */
package com.velneto.app.bean;

public class MobileLoginLogDto {
    private int empId;
    private String empName;
    private String mobileName;
    private String emName;
    private String osName;
    private String osVersion;
    private String source;
    private String guid;
    private String connectionType;
    private String rp;
    private String dpi;

    public void setEmpId(int empId) {
        this.empId = empId;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }

    public void setMobileName(String mobileName) {
        this.mobileName = mobileName;
    }

    public void setEmName(String emName) {
        this.emName = emName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setRp(String rp) {
        this.rp = rp;
    }

    public void setDpi(String dpi) {
        this.dpi = dpi;
    }
}
