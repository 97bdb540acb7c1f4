// Stand-in for the sibling library: a check registered under "<entity>.<operation>"; it fails the data with a message.
package kd.scm.pds.common.validator;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public interface ISrcValidator extends Serializable {

    void validate(SrcValidatorData context);

    default Set<String> getOnPreparePropertys() {
        return new HashSet<>();
    }
}
