// Stand-in for the platform: the response of an open-API query, handed to serializer plug-ins.
package kd.bos.openapi.common.result;

public class OpenApiResult {

    private final boolean status;
    private final Object data;

    public OpenApiResult(boolean status, Object data) {
        this.status = status;
        this.data = data;
    }

    public boolean isStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }
}
