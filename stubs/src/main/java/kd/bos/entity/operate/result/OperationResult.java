// Stand-in for the platform: the outcome of an operation; it succeeds when no error was added.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;

public class OperationResult {

    private final List<String> errors = new ArrayList<>();
    private boolean showMessage = true;
    private InteractionContext interactionContext;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /** Stand-in internals: the error messages, in the order they were added. */
    public List<String> getErrors() {
        return errors;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }
}
