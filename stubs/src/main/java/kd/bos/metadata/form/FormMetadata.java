// Stand-in for the platform: a form's metadata; its name is the entity's display name.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata {

    private final LocaleString name;

    public FormMetadata(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
