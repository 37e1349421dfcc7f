/*
 * Walks the record's properties recursively: each entry row's table is collected in a separate
 * buffer and placed after its parent's table, references print as their name or else their key,
 * dates use yyyy-MM-dd HH:mm:ss, and the output is returned as UTF-8 bytes.
 */
package kd.bos.print;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/** Stand-in for the platform's PrintService: renders a record as an HTML document, a table of head fields and one per entry. */
public class PrintService {
    private PrintService() {
    }

    public static byte[] print(String title, DynamicObject record) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(escape(title)).append("</title></head><body><h1>").append(escape(title)).append("</h1>");
        table(sb, record);
        return sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void table(StringBuilder sb, DynamicObject obj) {
        sb.append("<table border=\"1\">");
        StringBuilder entries = new StringBuilder();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                entries.append("<h2>").append(escape(p.getName())).append("</h2>");
                for (Object row : (Collection<?>) v) {
                    table(entries, (DynamicObject) row);
                }
                continue;
            }
            if (p instanceof DynamicComplexProperty && v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = ref.containsProperty("name") ? ref.get("name") : ref.getPkValue();
            }
            sb.append("<tr><th>").append(escape(p.getName())).append("</th><td>").append(escape(text(v)))
                    .append("</td></tr>");
        }
        sb.append("</table>").append(entries);
    }

    private static String text(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v == null ? "" : String.valueOf(v);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
