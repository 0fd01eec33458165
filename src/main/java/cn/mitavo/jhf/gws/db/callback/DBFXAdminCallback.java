/*
 * Handles admin market messages passed to dealItem by the asynchronous callback base class. Only a
 * market-closed message has an effect: it collects every currency pair currently in the shared
 * subscription map. It then asks the DB control object of the DBService singleton to unsubscribe
 * them. Simple-closed and market-opened messages, and any other object, pass through with only
 * debug logging.
 */
package cn.mitavo.jhf.gws.db.callback;

import cn.mitavo.jhf.core.jms.admin.bean.MarketClosedMessage;
import cn.mitavo.jhf.core.jms.admin.bean.MarketOpenedMessage;
import cn.mitavo.jhf.core.jms.admin.bean.MarketSimpleClosedMessage;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.db.DBAPIControlData;
import cn.mitavo.jhf.gws.db.DBService;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * 数据源Admin消息JMS监听回调处理类
 * 
 */
public class DBFXAdminCallback extends AsynchCallback {

    private DBAPIControlData apiControlData = null;

    private DBService service = null;

    /**
     * 初始化Log对象
     */
    private static Log log = LogUtil.getLog(DBFXAdminCallback.class);

    /**
     * 构造方法
     * 
     * @param workerCount
     *            异步回调类线程个数
     */
    public DBFXAdminCallback(final int workerCount) {
        super(workerCount);
        log.info("create DBFXAdminCallback.");
        apiControlData = DBAPIControlData.getInstance();
        service = DBService.getInstance();
    }

    /**
     * 实现AsynchCallback中抽象方法，Admin消息监听回调处理方法
     * 
     * @param workItem
     *            Market Message：market open or market colse,shutdown Message
     *            消息报文对象
     * @see cn.mitavo.jhf.gws.common.callback.AsynchCallback#dealItem(java.lang.Object)
     */
    @Override
    public void dealItem(final Object workItem) {
        try {
            log.debug("==DBFXAdminCallback#dealItem Begin...==");
            // 市场关闭shutdown消息
            if (workItem instanceof MarketSimpleClosedMessage) {

            } else if (workItem instanceof MarketClosedMessage) {
                // 获取所有币种列表
                List<String> list = new ArrayList<String>();
                // Keys are copied into a list before the call, so the list is fixed even if the
                // unsubscribe changes the map; an empty map makes no call at all.
                Enumeration<String> e = apiControlData.getSubscribeMap().keys();
                while (e.hasMoreElements()) {
                    list.add(e.nextElement());
                }
                // 对币种进行退订
                if (list.size() > 0) {
                    service.getDBControl().unsubscribe(list);
                }
            } else if (workItem instanceof MarketOpenedMessage) {

            }
            log.debug("==DBFXAdminCallback#dealItem End==");
        } catch (Exception e) {
            // Any Exception is logged here, so a failing message does not escape dealItem to the
            // worker that called it.
            log.error("MessageFormat Error", e);
        }
    }
}
