// Stand-in for Baidu OCR SDK IDCardResult (not served here): the fields read from an ID card; never produced offline.
package com.baidu.ocr.sdk.model;

public class IDCardResult {
    private int direction;
    private String name, idNumber, ethnic, address, gender;

    public int getDirection() {
        return direction;
    }

    public String getName() {
        return name;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getEthnic() {
        return ethnic;
    }

    public String getAddress() {
        return address;
    }

    public String getGender() {
        return gender;
    }
}
