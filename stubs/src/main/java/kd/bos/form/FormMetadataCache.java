// Stand-in for the platform: form configurations by form key (no metadata: a form is its entity).
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String key) {
        return new FormConfig(key);
    }
}
