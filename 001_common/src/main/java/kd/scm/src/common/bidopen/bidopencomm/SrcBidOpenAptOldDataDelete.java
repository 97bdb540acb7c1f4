/*
 * Handler for reopening the qualification review; it adds nothing to its parent's deletion logic.
 */
package kd.scm.src.common.bidopen.bidopencomm;

/**
 * 重新开启资审时删除旧数据
 */
public class SrcBidOpenAptOldDataDelete extends SrcBidOpenOldDataDelete {

    private static final long serialVersionUID = 1L;
}
