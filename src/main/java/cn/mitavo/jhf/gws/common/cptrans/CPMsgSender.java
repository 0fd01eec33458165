package cn.mitavo.jhf.gws.common.cptrans;

import cn.mitavo.jhf.gws.common.exception.CPMessageException;

/**
 * ClassName: CPMsgSender     <br/>
 * Function: gateway服务，与CP通信的消息发送者接口                            <br/>
 *
 */
public interface CPMsgSender {
    /**
     * methodName: creatSender  <br/>
     * Function: 创建消息发送者，因为消息发送者在消息队列的创建可能抛出异常     <br/>
     * @return   <br/>
     * @throws CPMessageException.
     */
    public CPMsgSender creatSender() throws CPMessageException;
    /**
     * methodName: sendMessage  <br/>
     * Function: 发送消息         <br/>
     * @param message 消息对象具体内容.
     */
    public void sendMessage(Object message) throws CPMessageException;
}
