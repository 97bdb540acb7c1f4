// Stand-in for the platform: the configuration of a form; its entity type is the form's own key.
package kd.bos.form;

public class FormConfig {

    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
