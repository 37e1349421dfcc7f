package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's AppFunctionPacketElement: a function packet (business unit) of an app. */
public class AppFunctionPacketElement {
    private String id;
    private String number;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
