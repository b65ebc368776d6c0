package com.velneto.app.bean;

public class IntegralDto {
    private String available;

    public String getAvailable() {
        return available;
    }

    public void setAvailable(String available) {
        this.available = available;
    }
}
