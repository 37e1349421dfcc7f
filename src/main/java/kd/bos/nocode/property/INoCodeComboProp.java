package kd.bos.nocode.property;

/**
 * 下拉选项属性：值按编码保存
 */
public interface INoCodeComboProp {
}
