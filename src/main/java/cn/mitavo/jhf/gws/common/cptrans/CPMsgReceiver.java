package cn.mitavo.jhf.gws.common.cptrans;

import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.CPMessageException;

/**
 * ClassName: CPMsgReceiver     <br/>
 * Function: gateway服务，与CP通信的消息接收者接口                            <br/>
 *
 */
public interface CPMsgReceiver {
    /**
     * methodName: creatReceiver    <br/>
     * Function: 创建消息接收者，因为消息接收者在消息队列的创建可能抛出异常     <br/>
     * @throws CPMessageException.  <br/>
     */
    public void creatReceiver() throws CPMessageException;
    /**
     * methodName: getMessage   <br/>
     * Function: 获得消息内容       <br/>
     * @param message 消息对象具体内容.
     */
    public void getMessage(Object message) throws CPMessageException;
    /**
     * methodName: addCallback  <br/>
     * Function: 添加消息接收回调函数对象     <br/>
     * @param callback IMessageCallback消息接收回调函数对象.
     */
    public void addCallback(IMessageCallback callback);
}
