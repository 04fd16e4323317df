/*
 * A plain holder for one phone-book entry of a community, as stored in MWKeyApp through
 * setTELBook. Each of its nine String fields has exactly one getter and one setter, and every
 * field is null until set. No field is validated, parsed or derived from another, so the values
 * stay exactly as they were set.
 */
package com.torroto.citylife;

/**
 * An entry of the property company's phone book of a community.
 */
public class CommunityTelBook {
    private String typeName;
    private String typeCode;
    private String name;
    /**
     * The number is kept as given text; nothing here checks its format or turns it into digits.
     */
    private String tel;
    private String floor;
    private String type;
    private String address;
    /**
     * wuyeCode and projectCode are opaque code strings; no lookup or parsing happens in this
     * class.
     */
    private String wuyeCode;
    private String projectCode;

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWuyeCode() {
        return wuyeCode;
    }

    public void setWuyeCode(String wuyeCode) {
        this.wuyeCode = wuyeCode;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }
}
