/*
 * Sends FIX quote request messages that open or close streaming spot price subscriptions for each
 * configured currency pair over the price session. spotSubscribAll generates one request ID per
 * pair and sends a request with duration "0". It records the pair and its ID in the cache's
 * subscribe table only when the send reports success, then sets the service subscribe flag.
 * spotUnsubscribAll clears that flag first and resends each recorded pair and ID with duration
 * "-1". spotResetSubscrib runs the two in that order, and both loops overwrite the shared amount_
 * field pair by pair.
 */
package cn.mitavo.jhf.gws.bc.fxop;

import cn.mitavo.jhf.core.idgenerate.IdGenerateFacade;
import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.BCService;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.CacheContainer;
import cn.mitavo.jhf.gws.bc.cpop.SessionManager;
import cn.mitavo.jhf.gws.bc.util.DateHelpers;

import com.melnebex.fix.message.Field;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.MessageFields;

import java.util.Enumeration;
import java.util.Iterator;

import org.apache.commons.logging.Log;

public class BCSubscribeTask {
    private static Log log = LogUtil.getLog(BCSubscribeTask.class);
    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls create
     * only one object.
     */
    private static BCSubscribeTask _instance = null;
    /**
     * Starts as BCProperty.UPPER_AMOUNT, but each subscribe or unsubscribe loop overwrites it with
     * the current pair's configured amount, so after a loop it holds the last pair's value.
     */
    private String amount_ = null;

    public BCSubscribeTask() {
        log.info("Started subscribe thread...");

        amount_ = BCProperty.UPPER_AMOUNT;

    }

    public static synchronized BCSubscribeTask getInstance() {
        if (_instance == null) {
            _instance = new BCSubscribeTask();
        }
        return _instance;
    }


    public void spotSubscribAll() {
        try {
            Iterator<String> iteratorPair = BCProperty.getFxPairList().iterator();
            while (iteratorPair.hasNext()) {
                // A fresh ID is taken for every pair. An IdGenerateException aborts the whole
                // loop, which skips the remaining pairs and leaves the subscribe flag unchanged.
                String id = IdGenerateFacade.getFxSubcribeIdForBC();
                String element = iteratorPair.next();
                amount_ = (String) BCProperty.getFxPairAmount().get(element);
                if (sendSubcribeMessage(element, id, "0", amount_)) {
                    // A pair whose send fails gets no table entry, so spotUnsubscribAll sends no
                    // cancel for it.
                    CacheContainer.getInstance().getSubcribeTable().put(element, id);
                }
            }
            BCService.getInstance().setSubscribeFlag(true);
        } catch (IdGenerateException e) {
            log.info(new StringBuilder("subscribe ID generate Error:").append(e).toString());
        }
    }

    /**
     * Builds one quote request with a single related symbol and returns whatever the session
     * manager reports for the send. The session key is the target and sender comp IDs joined by
     * "~". The currency is the first three characters of the pair, e.g. "USDJPY" gives "USD", so a
     * pair shorter than three characters makes substring throw.
     */
    public boolean sendSubcribeMessage(String pair, String quoteReqID, String streamingQuoteDuration, String amount) {
        boolean bool = false;
        Message mess = new Message();
        MessageFields fields = new MessageFields();
        fields.add(new Field("35", "R"));     //msgType
        fields.add(new Field("167", "FOR"));  //securityType
        fields.add(new Field("40", "C")); // OrdType
        fields.add(new Field("131", quoteReqID)); //  quoteReqID identifier
        fields.add(new Field("146", "1")); // RelatedSymbolCount
        fields.add(new Field("55", pair));  // Symbol
        fields.add(new Field("15", pair.substring(0, 3))); // Currency
        fields.add(new Field("38", amount)); // Amount
        fields.add(new Field("64", "SP"));   //spot
        fields.add(new Field(6065, streamingQuoteDuration)); //streaming duration 0 : subscrib; -1 : unsubscrib
        fields.add(new Field("60", DateHelpers.getUTCTime())); //TranactTime
        fields.add(new Field("56", BCProperty.PRICE_TargetCompID)); // TargetCompID
        fields.add(new Field("49", BCProperty.PRICE_SenderCompID)); // SenderCompID
        mess.setFieldObjects(fields);
        bool = SessionManager.getSessionStateInstance().sendMessage(BCProperty.PRICE_TargetCompID + "~" + BCProperty.PRICE_SenderCompID, mess);
        return bool;
    }


    public void spotUnsubscribAll() {
        // The flag is cleared before any cancel is sent. Send results are ignored and table
        // entries are left in place, so a following spotSubscribAll replaces each pair's ID
        // through put.
        BCService.getInstance().setSubscribeFlag(false);
        Enumeration<String> pair = CacheContainer.getInstance().getSubcribeTable().keys();
        while (pair.hasMoreElements()) {
            String pairName = pair.nextElement();
            String id = (String) CacheContainer.getInstance().getSubcribeTable().get(pairName);
            amount_ = (String) BCProperty.getFxPairAmount().get(pairName);
            sendSubcribeMessage(pairName, id, "-1", amount_);
        }
    }


    public void spotResetSubscrib() {
        spotUnsubscribAll();
        spotSubscribAll();
    }
}
