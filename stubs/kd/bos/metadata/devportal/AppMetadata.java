package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;

/**
 * Stand-in for the platform's AppMetadata: an app's metadata (its menus and function packets). The other values of
 * the app's bos_devportal_bizapp row (version, bizcloud, ...) are kept in {@link #getAppInfo()}.
 */
public class AppMetadata {
    private String id;
    private String number;
    private LocaleString name;
    private List<AppMenuElement> appMenus = new ArrayList<>();
    private List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();
    private Map<String, Object> appInfo = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The bizapp row's id, which is the app's id. */
    public String getBizappId() {
        return id;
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

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }

    public void setAppMenus(List<AppMenuElement> appMenus) {
        this.appMenus = appMenus;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }

    public void setAppFunctionPackets(List<AppFunctionPacketElement> appFunctionPackets) {
        this.appFunctionPackets = appFunctionPackets;
    }

    public Map<String, Object> getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(Map<String, Object> appInfo) {
        this.appInfo = appInfo;
    }

    /** Menus by id. */
    public Map<String, AppMenuElement> getMapMenus() {
        Map<String, AppMenuElement> map = new LinkedHashMap<>();
        for (AppMenuElement m : appMenus) {
            map.put(m.getId(), m);
        }
        return map;
    }
}
