package cn.mitavo.jhf.gws.common.factory;

/**
 * ClassName: CPMsgTransFactory     <br/>
 * Function: gateway服务，与CP通信的消息发送/接收者生成器，当前为空实现        <br/>
 *
 */
public class CPMsgTransFactory {
}
