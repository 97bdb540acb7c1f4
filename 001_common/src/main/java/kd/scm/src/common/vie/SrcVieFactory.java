/*
 * Hands out a new bidding-context builder or a new countdown daemon on each call.
 */
package kd.scm.src.common.vie;

/**
 * 竞价各步骤的实现
 */
public class SrcVieFactory {

    /**
     * 创建竞价上下文
     */
    public static SrcVieInitContext getSrcVieInitContext() {
        return new SrcVieInitContext();
    }

    /**
     * 竞价倒计时守护
     */
    public static SrcVieCDByTimeOutDaemon getSrcVieCDByTimeOutDaemon() {
        return new SrcVieCDByTimeOutDaemon();
    }
}
