// Stand-in for the platform: a business event as its plug-ins receive it (source data and variables as text).
package kd.bos.bec.model;

public class KDBizEvent {

    private String source;
    private String variables;

    public String getSource() {
        return source;
    }

    /** Stand-in internals: the host sets what the event carries. */
    public void setSource(String source) {
        this.source = source;
    }

    public String getVariables() {
        return variables;
    }
}
