// Stand-in for the sibling library: an enum constant's text with its resource key.
package kd.scm.pds.common.bridge;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String text;
    private final String resKey;
    private final String resourcePath;

    public MultiLangEnumBridge(String text, String resKey, String resourcePath) {
        this.text = text;
        this.resKey = resKey;
        this.resourcePath = resourcePath;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resKey, resourcePath);
    }
}
