/*
 * Checks how TableMetaUtils keeps reference tables in step with the forms they point to.
 * saveRefTableMetas rebuilds the relation rows, turns an inner table into a form of its own,
 * pushes field edits to an external form and removes what a dropped table left behind.
 * asyncUpdateTableMeta refreshes the field copies in referencing forms after a source form
 * changes. The documents come from JSON templates whose placeholders are filled per test.
 */
package kd.bos.nocode.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TableMetaUtilsTest {
    /**
     * The external form has one decimal field, amount. SCALE is left unquoted so it becomes a JSON
     * number, and the Width "SOURCE" marks the source's layout setting.
     */
    private static final String EXTERNAL = "{'id':'$e','formmeta':{'Id':'$e','Key':'$e','Items':[{'_Type_':'NoCodeBillFormAp','Id':'a0','Key':'$e'},"
            + "{'_Type_':'FieldAp','Id':'famount','Key':'amount','ParentId':'a0','FieldId':'famount','Width':'SOURCE'}]},"
            + "'entitymeta':{'Id':'$e','Key':'$e','Items':[{'_Type_':'NoCodeBillEntity','Id':'e0','Key':'$e','TableName':'t_nc_$e'},"
            + "{'_Type_':'NoCodeDecimalField','Id':'famount','Key':'amount','ParentId':'e0','Scale':SCALE}]}}";
    /**
     * The parent form holds two reference tables. tin (SourceForm "1") points at inner form $i,
     * and tex (SourceForm "2") points at external form $e. refFieldEdit asks for amount on $e to
     * be titled "总额". tex carries its own amount_tex (scale 2, required, Width "OWN") and
     * gone_tex.
     */
    private static final String PARENT = "{'id':'$p','formmeta':{'Id':'$p','Key':'$p','Items':["
            + "{'_Type_':'NoCodeBillFormAp','Id':'a0','Key':'$p','refFieldEdit':{'$e':{'amount':{'status':'edit','title':'总额'}}}},"
            + "{'_Type_':'NoCodeRefBillTableAp','Id':'tin','Key':'tin','ParentId':'a0'},"
            + "{'_Type_':'FieldAp','Id':'fname_tin','Key':'name_tin','ParentId':'tin','FieldId':'fname_tin'},"
            + "{'_Type_':'NoCodeRefBillTableAp','Id':'tex','Key':'tex','ParentId':'a0'},"
            + "{'_Type_':'FieldAp','Id':'famount_tex','Key':'amount_tex','ParentId':'tex','FieldId':'famount_tex','Width':'OWN'},"
            + "{'_Type_':'FieldAp','Id':'fgone_tex','Key':'gone_tex','ParentId':'tex','FieldId':'fgone_tex'}]},"
            + "'entitymeta':{'Id':'$p','Key':'$p','Items':[{'_Type_':'NoCodeBillEntity','Id':'e0','Key':'$p','TableName':'t_nc_$p'},"
            + "{'_Type_':'NoCodeRefBillTable','Id':'tin','Key':'tin','ParentId':'e0','Name':{'zh_CN':'内表'},'SourceForm':'1','BillEntityIdEx':'$i','AppId':'$a'},"
            + "{'_Type_':'NoCodeTextField','Id':'fname_tin','Key':'name_tin','ParentId':'tin','FieldName':'fname'},"
            + "{'_Type_':'NoCodeRefBillTable','Id':'tex','Key':'tex','ParentId':'e0','SourceForm':'2','BillEntityIdEx':'$e','AppId':'$a'},"
            + "{'_Type_':'NoCodeDecimalField','Id':'famount_tex','Key':'amount_tex','ParentId':'tex','Scale':2,'FieldRequired':true},"
            + "{'_Type_':'NoCodeTextField','Id':'fgone_tex','Key':'gone_tex','ParentId':'tex'}]}}";

    private final String u = Long.toString(ID.genLongId(), 36);
    /**
     * A fresh app id per test, placed into the AppId of both tables.
     */
    private final String app = FormMetaUtil.genIdUrlFriendly();

    /**
     * Turns single quotes into double quotes and fills the placeholders. For example,
     * doc(EXTERNAL, 2) gives "Scale":2 and the form key "e_" + u.
     */
    private Map<String, Object> doc(String json, int scale) {
        return JSON.parseObject(json.replace('\'', '"').replace("$p", "p_" + u).replace("$e", "e_" + u).replace("$i", "i_" + u)
                .replace("$a", app).replace("SCALE", String.valueOf(scale)));
    }

    /**
     * Returns the first item in a designer section whose Key matches, or null if none does.
     */
    private static Map<String, Object> item(String formId, String meta, String key) {
        Map<String, Object> doc = MetadataDao.loadDesignerMetadata(formId, "zh_CN");
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) doc.get(meta)).get("Items");
        return items.stream().filter(i -> key.equals(i.get("Key"))).findFirst().orElse(null);
    }

    /**
     * Lists the refformid of every relation row stored for the parent form.
     */
    private List<String> relations() {
        return java.util.Arrays.stream(BusinessDataServiceHelper.load(TableMetaUtils.BOS_NC_REFTABLE, "refformid",
                new QFilter("formid", "=", "p_" + u).toArray())).map(d -> d.getString("refformid")).collect(Collectors.toList());
    }

    /**
     * old holds the entity metadata from before the change. An empty EntityMetadata means no table
     * existed yet.
     */
    private void saveRefTables(Map<String, Object> content, EntityMetadata old) {
        TableMetaUtils.saveRefTableMetas(content, (FormMetadata) new FormMetadataConverter().convertTo(content), old);
    }

    @Test
    void relationRowsAreRebuiltInnerTablesBecomeFormsAndFieldEditsReachTheExternalForm() {
        DynamicObject bizApp = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        bizApp.set("id", app);
        bizApp.set("number", "app_" + u);
        AppMetaServiceHelper.save(FormMetaUtil.createNewAppMeta(bizApp));
        // While the external form carries another app's BizappId, saving the parent adds no "gone"
        // field to it.
        Map<String, Object> otherApps = doc(EXTERNAL, 2);
        ((Map<String, Object>) otherApps.get("formmeta")).put("BizappId", "other_" + u);
        MetadataDao.saveDesignerMetadata(otherApps);
        saveRefTables(doc(PARENT, 0), new EntityMetadata());
        assertNull(item("e_" + u, "formmeta", "gone"));
        MetadataDao.saveDesignerMetadata(doc(EXTERNAL, 2));
        Map<String, Object> content = doc(PARENT, 0);

        saveRefTables(content, new EntityMetadata());

        // Only the external table leaves a relation row. The inner table becomes form i_<u> with
        // table t_nc_i_<u>, and its field drops the "_tin" suffix and takes "fname" from
        // FieldName. The external form gets the new title and a "gone" field under its root a0.
        assertEquals(List.of("e_" + u), relations());
        Map<String, Object> innerField = item("i_" + u, "entitymeta", "name");
        assertEquals("fname", innerField.get("Id"));
        assertEquals("fname", innerField.get("FieldName"));
        assertEquals("t_nc_i_" + u, item("i_" + u, "entitymeta", "i_" + u).get("TableName"));
        assertEquals("fname", item("i_" + u, "formmeta", "name").get("FieldId"));
        assertEquals("总额", ((Map<String, Object>) item("e_" + u, "entitymeta", "amount").get("Name")).get("zh_CN"));
        assertEquals("a0", item("e_" + u, "formmeta", "gone").get("ParentId"));

        // old is built from the full parent, while the new content keeps only the first entity
        // item, so both tables count as removed.
        EntityMetadata old = ((FormMetadata) new FormMetadataConverter().convertTo(doc(PARENT, 0))).getEntityMetadata();
        Map<String, Object> withoutTables = doc(PARENT, 0);
        Map<String, Object> entityMeta = (Map<String, Object>) withoutTables.get("entitymeta");
        entityMeta.put("Items", ((List<Object>) entityMeta.get("Items")).subList(0, 1));
        saveRefTables(withoutTables, old);

        // The relation rows are cleared and the inner form is deleted, but the external form
        // stays.
        assertEquals(List.of(), relations());
        assertNull(MetadataDao.loadDesignerMetadata("i_" + u, "zh_CN"));
        assertNotNull(MetadataDao.loadDesignerMetadata("e_" + u, "zh_CN"));
    }

    @Test
    void copiedFieldsFollowTheirSourceFormAndKeepTheirOwnSettings() {
        MetadataDao.saveDesignerMetadata(doc(EXTERNAL, 4));
        // The parent is stored directly, and its relation row is saved by hand, so only
        // asyncUpdateTableMeta touches the copy.
        MetadataDao.saveDesignerMetadata(doc(PARENT, 0));
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(TableMetaUtils.BOS_NC_REFTABLE);
        relation.set("formid", "p_" + u);
        relation.set("refformid", "e_" + u);
        SaveServiceHelper.save(new DynamicObject[]{relation});

        TableMetaUtils.asyncUpdateTableMeta("e_" + u);

        // The assertions read the result straight after the call. The copy takes the source's
        // scale 4 and layout Width "SOURCE", but keeps its own required flag, Id and ParentId.
        // gone_tex is removed from both sections because the source has no "gone" field.
        Map<String, Object> copied = item("p_" + u, "entitymeta", "amount_tex");
        assertEquals(4, copied.get("Scale"));
        assertEquals(true, copied.get("FieldRequired"));
        assertEquals("famount_tex", copied.get("Id"));
        assertEquals("tex", copied.get("ParentId"));
        assertEquals("SOURCE", item("p_" + u, "formmeta", "amount_tex").get("Width"));
        assertNull(item("p_" + u, "entitymeta", "gone_tex"));
        assertNull(item("p_" + u, "formmeta", "gone_tex"));
    }
}
