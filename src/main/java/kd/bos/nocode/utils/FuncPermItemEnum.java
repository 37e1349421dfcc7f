/*
 * Function permission items; their names are matched against comma-separated funcitems text.
 */
package kd.bos.nocode.utils;

/**
 * 零代码功能权限项
 */
public enum FuncPermItemEnum {
    view, input, edit, delete, export
}
