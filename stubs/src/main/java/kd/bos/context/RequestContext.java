// Stand-in for the platform: who calls, in which tenant; the host sets the user.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private String userName = "user";

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTenantId() {
        return "tenant";
    }

    public String getUserAgent() {
        return "example";
    }

    public String getUserName() {
        return userName;
    }
}
