// Stand-in for the platform: a plug-in that writes the response of an open-API query.
package kd.bos.openapi.api.plugin;

import java.io.Serializable;

public interface ApiSerializerPlugin extends Serializable {

    SerializerResult serialize(Object response, String accept, String contentType);
}
