/*
 * Describes the workflow designer's element types as JSON by reflecting over a fixed list of
 * classes. For each class, element collects the names of its public one-argument setters, with
 * "set" removed, into a sorted set, and getWfDomainModel adds a "kind" taken from the class's
 * package. NoCodeDesignMetadataService reuses element for the form designer's types.
 */
package kd.bos.nocode.mservice;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;

/**
 * 流程设计器可用的元素（节点、条件）及其属性
 */
public class NoCodeWfDesignerService {
    private static final Class<?>[] ELEMENTS = {NoCodeWfNodeUserInput.class, FilterItem.class};

    public String getWfDomainModel() {
        List<Map<String, Object>> elements = new ArrayList<>();
        for (Class<?> c : ELEMENTS) {
            Map<String, Object> element = element(c.getSimpleName(), c);
            // The kind is the last segment of the package name, e.g.
            // kd.bos.nocode.ext.metadata.wf.nodes gives "nodes" and ...wf.info gives "info".
            element.put("kind", c.getPackage().getName().substring(c.getPackage().getName().lastIndexOf('.') + 1));
            elements.add(element);
        }
        return JSON.toJSONString(elements);
    }

    /** 元素类型、实现类及可设置的属性 */
    static Map<String, Object> element(String type, Class<?> c) {
        Set<String> properties = new TreeSet<>();
        for (Method m : c.getMethods()) {
            // The length check skips a bare "set" method; the TreeSet sorts the names and merges
            // overloads, so setName(String) and setName(Object) yield one "Name".
            if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterCount() == 1) {
                properties.add(m.getName().substring(3));
            }
        }
        Map<String, Object> element = new LinkedHashMap<>();
        element.put("type", type);
        element.put("class", c.getName());
        element.put("properties", properties);
        return element;
    }
}
