/*
 * Contract for one bid-opening step that reads and acts on a shared SrcBidOpenContext.
 */
package kd.scm.src.common.bidopen;

import java.io.Serializable;

/**
 * 开标公共处理接口
 */
public interface ISrcBidOpenHandler extends Serializable {

    void process(SrcBidOpenContext context);
}
