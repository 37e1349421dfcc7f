/*
 * Holds one file's name, content type and raw bytes, plus whether it arrived as a plain form
 * field. Values are fixed at construction, and getData returns the same array that was passed in.
 */
package kd.bos.nocode.restapi.common.result;

/**
 * 上传或下载的一个文件
 */
public class RestApiFile {
    private String name;
    private String contentType;
    private boolean formField;
    private byte[] data;

    public RestApiFile(String name, String contentType, boolean formField, byte[] data) {
        this.name = name;
        this.contentType = contentType;
        this.formField = formField;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isFormField() {
        return formField;
    }

    public byte[] getData() {
        return data;
    }
}
