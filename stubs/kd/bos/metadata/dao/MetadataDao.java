package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the platform's MetadataDao: designer documents, one JSON object per form, kept in table
 * t_meta_designer (fid, fdata) or, when not saved there, read from the classpath seed {@code metadata/<id>.json}.
 * The form id is its number. Document format:
 * <pre>
 * {"id": "my_form",
 *  "formmeta": {"Id": "my_form", "Key": "my_form", "Name": {"zh_CN": "..."}, "BizappId": "app id", "EntityId": "my_form",
 *     "Items": [{"_Type_": "BillFormAp", "Id": "a0", "Key": "my_form"},
 *               {"_Type_": "FieldAp", "Id": "a1", "Key": "name", "ParentId": "a0", "FieldId": "f1", "Status": "1"}]},
 *  "entitymeta": {"Id": "my_form", "Key": "my_form",
 *     "Operations": [{"key": "save", "type": "save", "name": {"zh_CN": "保存"}, "validations": []}],
 *     "Items": [{"_Type_": "BillEntity", "Id": "e0", "Key": "my_form", "TableName": "t_my_form",
 *                "PkFieldName": "fid", "PkType": "long"},
 *               {"_Type_": "TextField", "Id": "f1", "Key": "name", "ParentId": "e0", "FieldName": "fname"},
 *               {"_Type_": "BasedataField", "Id": "f2", "Key": "org", "ParentId": "e0", "FieldName": "forgid", "BaseEntityId": "bos_org"},
 *               {"_Type_": "EntryEntity", "Id": "e1", "Key": "entry", "ParentId": "e0", "TableName": "t_my_form_e"},
 *               {"_Type_": "DecimalField", "Id": "f3", "Key": "qty", "ParentId": "e1", "FieldName": "fqty"}]},
 *  "Rows": [{"name": "first row"}]}
 * </pre>
 * Items carry _Type_, Id, Key, ParentId (the Id of the entity or container they belong to) and their own properties;
 * the element class and runtime property of each _Type_ are chosen by FormMetadataConverter and EntityMetadataCache.
 * PkFieldName (default fid) and PkType (long or string, default long) set the main table's key; entries get key
 * column fentryid, parent key fid and "seq" (fseq). A field without FieldName is stored in column "f" + key.
 * "Rows" (seed files) are inserted when the table is first created.
 */
public class MetadataDao {
    private static volatile boolean ready;

    private static void prepare() throws SQLException {
        if (!ready) {
            try (Connection c = DB.newConnection(); PreparedStatement ps = c.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS t_meta_designer (fid VARCHAR PRIMARY KEY, fdata CLOB)")) {
                ps.execute();
            }
            ready = true;
        }
    }

    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        if (id == null) {
            return null;
        }
        String json = DB.withConnection(conn -> {
            prepare();
            try (PreparedStatement ps = conn.prepareStatement("SELECT fdata FROM t_meta_designer WHERE fid = ?")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        });
        if (json == null) {
            try (InputStream in = MetadataDao.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                json = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return json == null ? null : com.alibaba.fastjson2.JSON.parseObject(json);
    }

    /** Saves a document under its "id" (else formmeta Id) and drops the cached runtime type. */
    public static String saveDesignerMetadata(Map<String, Object> content) {
        Object id = content.get("id");
        if (id == null) {
            id = ((Map<String, Object>) content.get("formmeta")).get("Id");
        }
        String fid = id.toString();
        String json = JSON.toJSONString(content);
        DB.withConnection(conn -> {
            prepare();
            try (PreparedStatement ps = conn.prepareStatement("MERGE INTO t_meta_designer (fid, fdata) KEY (fid) VALUES (?, ?)")) {
                ps.setString(1, fid);
                ps.setString(2, json);
                return ps.executeUpdate();
            }
        });
        EntityMetadataCache.remove(fid);
        return fid;
    }

    public static void deleteDesignerMetadata(String id) {
        DB.withConnection(conn -> {
            prepare();
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM t_meta_designer WHERE fid = ?")) {
                ps.setString(1, id);
                return ps.executeUpdate();
            }
        });
        EntityMetadataCache.remove(id);
    }
}
