/*
 * Checks how FilterValueService turns a bill's attachment and picture fields into filter
 * comparison values. It runs on a throwaway form whose designer metadata the test saves itself.
 * Attachments are built in memory as bos_attachment objects, and the expected value depends on
 * both the operator and the subfield.
 */
package kd.bos.nocode.internalapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FilterValueServiceTest {
    /**
     * Builds an unsaved attachment with a fresh id; time sets createtime in milliseconds, so the
     * tests can order attachments.
     */
    private static DynamicObject attachment(String name, String type, long time) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        a.set("id", ID.genLongId());
        a.set("name", name);
        a.set("type", type);
        a.set("createtime", new Date(time));
        return a;
    }

    @Test
    void attachmentsGiveTheEarliestOrAllTypesForInAndImagesTheirFirstName() {
        // A random base-36 suffix gives each run a form id of its own.
        String form = "nct_fv_" + Long.toString(ID.genLongId(), 36);
        // Single quotes become double quotes and every $ becomes the form id, giving a form with a
        // picture field photo and an attachment field att based on bos_attachment.
        MetadataDao.saveDesignerMetadata(JSON.parseObject(("{'id':'$','formmeta':{'Id':'$','Key':'$','Items':[]},'entitymeta':{'Id':'$','Key':'$','Items':["
                + "{'_Type_':'NoCodeBillEntity','Id':'e0','Key':'$'},{'_Type_':'PictureField','Id':'f1','Key':'photo','ParentId':'e0'},"
                + "{'_Type_':'NoCodeAttachmentUploadField','Id':'f2','Key':'att','ParentId':'e0','BaseEntityId':'bos_attachment'}]}}")
                .replace('\'', '"').replace("$", form)));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(form);
        FilterValueService service = FilterValueService.create();

        // With no attachments the value is null.
        assertNull(service.getAttachmentPropValue(bill, "att.fbasedataid.type", "in"));
        bill.getDynamicObjectCollection("att").addNew().set("fbasedataid", attachment("b.png", "png", 2000));
        // b.png is added first but a.pdf is older, and the expectations below tell the two apart.
        bill.getDynamicObjectCollection("att").addNew().set("fbasedataid", attachment("a.pdf", "pdf", 1000));
        assertTrue(service.isAttachmentSubProp(bill.getDynamicObjectType(), "att.fbasedataid.type"));
        assertFalse(service.isAttachmentSubProp(bill.getDynamicObjectType(), "att"));
        // notin gives all types in the order they were added, equal gives the oldest attachment's
        // type, and a name with in gives the oldest name.
        assertEquals("png,pdf", service.getAttachmentPropValue(bill, "att.fbasedataid.type", "notin"));
        assertEquals("pdf", service.getAttachmentPropValue(bill, "att.fbasedataid.type", "equal"));
        assertEquals("a.pdf", service.getAttachmentPropValue(bill, "att.fbasedataid.name", "in"));

        assertTrue(service.isPictureProp(bill.getDynamicObjectType(), "photo"));
        assertFalse(service.isPictureProp(bill.getDynamicObjectType(), "att"));
        // An unset picture gives empty text; a JSON list gives the first entry's name.
        assertEquals("", service.getImagePropValue(bill, "photo", "equal"));
        bill.set("photo", "[{\"name\":\"one.jpg\",\"url\":\"/1\"},{\"name\":\"two.jpg\",\"url\":\"/2\"}]");
        assertEquals("one.jpg", service.getImagePropValue(bill, "photo", "equal"));
    }
}
