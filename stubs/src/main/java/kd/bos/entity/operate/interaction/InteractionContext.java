// Stand-in for the platform: what an operation hands back to the form that started it.
package kd.bos.entity.operate.interaction;

public class InteractionContext {

    private Object custShowParameter;

    public Object getCustShowParameter() {
        return custShowParameter;
    }

    public void setCustShowParameter(Object custShowParameter) {
        this.custShowParameter = custShowParameter;
    }
}
