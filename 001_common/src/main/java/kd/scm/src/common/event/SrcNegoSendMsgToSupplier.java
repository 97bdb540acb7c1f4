package kd.scm.src.common.event;

/**
 * 发送议价消息给供应商：链接与接收人按抽象基类的默认处理
 */
public class SrcNegoSendMsgToSupplier extends SrcAbstractCommonSendMessage {
}
