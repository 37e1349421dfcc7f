package kd.bos.servicehelper.devportal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the platform's AppMetaServiceHelper: app metadata kept as JSON in table t_meta_app (fid, fdata); saving
 * also writes the app's bos_devportal_bizapp row (id, number, name and the app info values the entity has).
 */
public class AppMetaServiceHelper {
    private static volatile boolean ready;

    private static void prepare() throws java.sql.SQLException {
        if (!ready) {
            try (Connection c = DB.newConnection(); PreparedStatement ps = c.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS t_meta_app (fid VARCHAR PRIMARY KEY, fdata CLOB)")) {
                ps.execute();
            }
            ready = true;
        }
    }

    public static AppMetadata loadAppMetadataById(String appId, boolean loadRuntime) {
        String json = DB.withConnection(conn -> {
            prepare();
            try (PreparedStatement ps = conn.prepareStatement("SELECT fdata FROM t_meta_app WHERE fid = ?")) {
                ps.setString(1, appId);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        });
        return json == null ? null : JSON.parseObject(json, AppMetadata.class);
    }

    /** Keeps one menu per id, the last saved (ids are unique in an app). */
    public static Map<String, Object> save(AppMetadata app) {
        app.setAppMenus(new ArrayList<>(app.getMapMenus().values()));
        String json = JSON.toJSONString(app);
        DB.withConnection(conn -> {
            prepare();
            try (PreparedStatement ps = conn.prepareStatement("MERGE INTO t_meta_app (fid, fdata) KEY (fid) VALUES (?, ?)")) {
                ps.setString(1, app.getId());
                ps.setString(2, json);
                return ps.executeUpdate();
            }
        });
        DynamicObject row = BusinessDataServiceHelper.loadSingle(app.getId(), "bos_devportal_bizapp");
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        }
        for (Map.Entry<String, Object> e : app.getAppInfo().entrySet()) {
            if (row.containsProperty(e.getKey())) {
                row.set(e.getKey(), e.getValue());
            }
        }
        row.set("id", app.getId());
        row.set("number", app.getNumber());
        row.set("name", app.getName() == null ? null : app.getName().toString());
        SaveServiceHelper.save(new DynamicObject[]{row});
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }
}
