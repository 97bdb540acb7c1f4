// Stand-in for the platform: lets an operation plug-in add validators.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    /** Stand-in internals: the validators added. */
    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
