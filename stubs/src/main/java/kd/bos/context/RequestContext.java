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

    /** Stand-in internals: the host logs a user in. */
    public void setCurrUser(long userId, String name) {
        this.currUserId = userId;
        this.userName = name;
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
