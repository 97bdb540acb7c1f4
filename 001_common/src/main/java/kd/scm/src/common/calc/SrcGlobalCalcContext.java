/*
 * State shared by the calculations of several bills in one run: a free-form map for plugins and a
 * flag recording that discarded-bid suppliers were already handled.
 */
package kd.scm.src.common.calc;

import java.util.HashMap;
import java.util.Map;

/**
 * 综合计算全局上下文：一次综合计算中各单据的计算共用
 */
public class SrcGlobalCalcContext {

    /**
     * Final, so plugins fill this one map rather than replace it.
     */
    private final Map<String, Object> customMap = new HashMap<>(16);

    /** 废标供应商已处理 */
    private boolean handleDiscardSup;

    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    public boolean isHandleDiscardSup() {
        return handleDiscardSup;
    }

    public void setHandleDiscardSup(Boolean handleDiscardSup) {
        // A null argument counts as false.
        this.handleDiscardSup = Boolean.TRUE.equals(handleDiscardSup);
    }
}
