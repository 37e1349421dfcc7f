package kd.bos.nocode.internalapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.nocode.internalapi.impl.FilterValueServiceImpl;

/**
 * 过滤条件取值处理
 */
public interface FilterValueService {


    /**
     * Each call returns a new FilterValueServiceImpl.
     */
    static FilterValueService create() {
        return new FilterValueServiceImpl();
    }

    /**
     * 获取当前附件属性的值
     *
     * @param model 模型
     * @param fieldName 字段名称
     * @param compareTypeId 比较方式
     * @return 属性值
     */
    Object getAttachmentPropValue(DynamicObject model, String fieldName, String compareTypeId);

    /**
     * 获取当前附件属性的值
     *
     * @param dataModel 模型
     * @param fieldName 字段名称
     * @param compareTypeId 比较方式
     * @return 属性值
     */
    Object getAttachmentPropValue(IDataModel dataModel, String fieldName, String compareTypeId);
    /**
     * 判断是否为附件下钻属性
     *
     * @param dt 实体类型
     * @param fieldValue 字段名称
     * @return 是否
     */
    boolean isAttachmentSubProp(DynamicObjectType dt, String fieldValue);

    /**
     * 判断是否是图片属性
     *
     * @param dt 实体类型
     * @param fieldValue 字段名称
     * @return 是否
     */
    boolean isPictureProp(DynamicObjectType dt, String fieldValue);

    /**
     * The value is the name of the first stored image. A blank or empty value gives "".
     */
    Object getImagePropValue(IDataModel dataModel, String fieldName, String compareTypeId);

    Object getImagePropValue(DynamicObject model, String fieldName, String compareTypeId);
}
