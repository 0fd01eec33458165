/*
 * Builds subscription request messages and sends them through the shared SessionManager, recording
 * each successfully sent request ID with a label in the CacheContainer subscribe table. Snapshot
 * requests go out for every configured trade date, an update subscription goes out for the current
 * trade date, and an unsubscribe goes out for the stored update date. A successful update
 * subscription stores its date in the cache so that a later unsubscribe can reuse it. The service
 * subscribe flag is cleared on unsubscribe and set on subscribe, and stpResetSubscrib runs the two
 * in that order.
 */
package cn.mitavo.jhf.gws.bcfetch.fxop;

import cn.mitavo.jhf.core.idgenerate.IdGenerateFacade;
import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfetch.BCFetchService;
import cn.mitavo.jhf.gws.bcfetch.common.BCFetchProperty;
import cn.mitavo.jhf.gws.bcfetch.common.CacheContainer;
import cn.mitavo.jhf.gws.bcfetch.cpop.SessionManager;

import com.melnebex.fix.message.Field;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.MessageFields;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.apache.commons.logging.Log;

/**
 * 外汇交易订阅任务，使用Cameron提供的FIX协议
 *
 */
public class BCSTPSubscribeTask {
    private static Log log = LogUtil.getLog(BCSTPSubscribeTask.class);

    /**
     * Constructor of BCSTPSubscribeTask.
     */
    public BCSTPSubscribeTask() {
        log.info("Started subscribe thread...");
    }

    public void stpUnsubscribUpdates() {
        // The flag is cleared before any request is built, so it stays false even when the ID or
        // date lookup below fails.
        BCFetchService.getInstance().setSubscribeFlag(false);
        try {
            String requestType = "2"; // unsubsribe updates
            String requestID = IdGenerateFacade.getFxSubcribeIdForBC();
            String tradeDate = CacheContainer.getInstance().getUpdatesDate();
            // The date is stored by a successful stpSubscribUpdates. Without it, no request is
            // sent.
            if (tradeDate == null) {
                log.error("get trade date is null, unsubscribUpdates fails.");
                return;
            }
            if (sendSubcribeMessage(requestType, requestID, tradeDate)) {
                CacheContainer.getInstance().getSubcribeTable().put(requestID, "UnUpdates");
            }
        } catch (IdGenerateException e) {
            log.error(new StringBuilder("STP subscribe ID generate Error:").append(e).toString());
        }
    }

    /**
     * 订阅实时数据消息处理
     *
     */
    public void stpSubscribUpdates() {
        try {
            DateFormat format = new SimpleDateFormat("yyyyMMdd");
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(new Date());
            // The trade date is the local date nine hours earlier, formatted as yyyyMMdd. For
            // example, at 08:30 it is the previous day's date, and from 09:00 on it is the current
            // day's date.
            gc.add(Calendar.HOUR, -9);
            String tradeDate = format.format(gc.getTime());

            String requestType = "1"; // Subscribe updates
            String requestID = IdGenerateFacade.getFxSubcribeIdForBC();
            Thread.currentThread();
            // Waits one heartbeat interval before sending. An interrupt skips the send, restores
            // the interrupt flag and logs the stack trace.
            Thread.sleep(BCFetchProperty.HeartBeat_Interval);
            if (sendSubcribeMessage(requestType, requestID, tradeDate)) {
                CacheContainer.getInstance().getSubcribeTable().put(requestID, "Updates");
                CacheContainer.getInstance().setUpdatesDate(tradeDate);
            }
            // The flag is set even when the send reports failure, but not when ID generation fails
            // or the wait is interrupted.
            BCFetchService.getInstance().setSubscribeFlag(true);
        } catch (IdGenerateException e) {
            log.error(new StringBuilder("STP subscribe ID generate Error:").append(e).toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            log.error(sw.toString());
        }
    }

    /**
     * 订阅快照信息处理
     *
     */
    public void stpSubscribSnapshot() {
        try {
            String requestType = "0"; // Subscribe Snapshot
            String tradeDate = null;

            // Each configured date gets its own request ID and message. An ID failure ends the
            // loop, and the requests for earlier dates have already been sent.
            Iterator<String> it = BCFetchProperty.tradeDateList.iterator();
            while (it.hasNext()) {
                tradeDate = it.next();
                String requestID = IdGenerateFacade.getFxSubcribeIdForBC();
                if (sendSubcribeMessage(requestType, requestID, tradeDate)) {
                    CacheContainer.getInstance().getSubcribeTable().put(requestID, "Snapshot");
                }
            }
        } catch (IdGenerateException e) {
            log.error(new StringBuilder("STP subscribe ID generate Error:").append(e).toString());
        }
    }

    /**
     * 发送订阅消息
     *
     * @param requestType
     *            请求类型
     * @param requestID
     *            请求编码
     * @param tradeDate
     *            交易日期
     * @return true 成功，false 失败
     */
    public boolean sendSubcribeMessage(String requestType, String requestID, String tradeDate) {
        boolean bool = false;
        Message mess = new Message();
        MessageFields fields = new MessageFields();
        // Every field except the request ID, request type, trade date and the two comp IDs from
        // BCFetchProperty is a fixed constant.
        fields.add(new Field("35", "AD"));
        fields.add(new Field("569", "0"));
        fields.add(new Field("580", "1"));
        fields.add(new Field("568", requestID));
        fields.add(new Field("263", requestType));
        fields.add(new Field("75", tradeDate));
        fields.add(new Field("56", BCFetchProperty.TargetCompID));
        fields.add(new Field("49", BCFetchProperty.SenderCompID));
        mess.setFieldObjects(fields);
        // Goes through the shared instance, so SessionManager must already be initialized and
        // started, and the result is whatever the sender reports.
        bool = SessionManager.getSessionStateInstance().send(mess);
        return bool;
    }

    public void stpResetSubscrib() {
        // Unsubscribe reads the previously stored date before subscribe overwrites it with the
        // newly computed one.
        stpUnsubscribUpdates();
        stpSubscribUpdates();
    }
}
