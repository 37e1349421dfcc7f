package kd.bos.form;

/** Stand-in for the platform's FormConfig: a form's runtime settings (its entity). */
public class FormConfig {
    private final String formId;
    private final String entityTypeId;

    public FormConfig(String formId, String entityTypeId) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
