/*
 * Runs one subscribe, unsubscribe or resubscribe of a spot currency pair against the AutoEx
 * client, each on its own thread. The static methods resetSubscribe and unsubscribe take a list of
 * pair strings and start one task thread per pair, and run picks the operation from dealType.
 * Subscribing first puts an empty bounded quote cache, keyed by the pair's spot InstrumentKey,
 * into the shared DKIBDataContainer rate map and then calls the API, removing the cache if the
 * call throws. Unsubscribing calls the API first and drops the cache only if that call returns. A
 * failed subscribe or resubscribe ends in alert mail GW-DKIB1906.
 */
package cn.mitavo.jhf.gws.dkib;

import cn.mitavo.jhf.core.mail.SysMailService;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.util.CountLimitCache;
import cn.mitavo.jhf.gws.dkib.cpop.DKIBServiceImplement;
import cn.mitavo.jhf.gws.dkib.util.InstrumentKey;

import com.fenvolio.dm.fx.client.autoex.api.AutoExService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 签约线程类
 */
public class DKIBSubscribeTask implements Runnable {
  public static final int DEALTYPE_SPOTSUBSCRIBE = 1; // 即期签约
  public static final int DEALTYPE_SPOTUNSUBSCRIBE = 2; // 即期解约
  public static final int DEALTYPE_SPOTRESETSUBSCRIBE = 3; // 即期重签约
  private static Log LOG = LogUtil.getLog(DKIBSubscribeTask.class); // 日志类
  private String currencyPair = null; // 货币对
  private int dealType = 0; // 交易类型
  /**
   * Shared singleton; the spot rate map in it is written by every task thread.
   */
  private DKIBDataContainer dataContainer; // 数据缓存类，保存交易数据及看板数据

  /**
   * Taken once from the DKIBServiceImplement singleton in the constructor, so that service must be
   * set up before any task is created.
   */
  private AutoExService autoExService; // AutoEx API客户端类

  /**
   * 实例创建方法
   * 
   * @param currencyPair
   *          货币对
   * @param dealType
   *          签约种类
   */
  public DKIBSubscribeTask(String currencyPair, int dealType) {
    LOG.debug("Create subscribe thread:" + currencyPair);
    this.dealType = dealType;
    this.currencyPair = currencyPair;
    dataContainer = DKIBDataContainer.getInstance();
    DKIBServiceImplement drService = DKIBServiceImplement.getInstance();
    autoExService = drService.getAutoExService();
  }

  /**
   * 签约 解约 重签约的方法
   */
  public void run() {

    // dealType is fixed at construction; any value other than the three constants, including the
    // default 0, only logs an error.
    if (this.dealType == DEALTYPE_SPOTSUBSCRIBE) {
      LOG.info("start subscribe:" + currencyPair);
      // Reached when all retry attempts failed; the mail carries the pair, a fixed reason and the
      // current time, and a mail failure is only logged, so the thread ends quietly either way.
      if (!spotSubscrib()) {
        String messageTime = DateHelper
            .formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        paramters.put("CurrencyPair", currencyPair);
        paramters.put("ErrorReason", "CurrencyPair Error");
        paramters.put("TradeTime", messageTime);
        try {
          SysMailService.sendMail("GW-DKIB1906", paramters);
        } catch (RuntimeException e) {
          LOG.error("Send Mail to FX Error", e);
        } catch (Exception e) {
          LOG.error("Send Mail to FX Error", e);
        }
        return;
      }
    } else if (this.dealType == DEALTYPE_SPOTUNSUBSCRIBE) {
      LOG.info("start spotUnsubscrib:" + currencyPair);
      // The boolean result is ignored here, so a failed unsubscribe produces only the warning
      // logged inside spotUnsubscrib and no mail.
      spotUnsubscrib();
    } else if (this.dealType == DEALTYPE_SPOTRESETSUBSCRIBE) {
      LOG.info("start spotResetSubscrib:" + currencyPair);
      if (!spotResetSubscrib()) {
        String messageTime = DateHelper
            .formatYmdHms(DateHelper.getTodaysDate());
        Map<String, String> paramters = new HashMap<String, String>();
        paramters.put("CurrencyPair", currencyPair);
        paramters.put("ErrorReason", "CurrencyPair Error");
        paramters.put("TradeTime", messageTime);
        try {
          SysMailService.sendMail("GW-DKIB1906", paramters);
        } catch (RuntimeException e) {
          LOG.error("Send Mail to FX Error", e);
        } catch (Exception e) {
          LOG.error("Send Mail to FX Error", e);
        }
        return;
      }
    } else {
      LOG.error("Do Subscribe error");
    }

  }

  /**
   * 获取base通货
   * 
   * @param ccyPair
   *          货币对
   * @return base通货
   */
  public static String getBaseCcy(String ccyPair) {
    // Expects a pair written with a separator at index 3, such as "USD/JPY", giving "USD"; a
    // string shorter than 3 characters throws StringIndexOutOfBoundsException.
    return ccyPair.substring(0, 3);
  }

  /**
   * 获取terms通货
   * 
   * @param ccyPair
   *          货币对
   * @return terms通货
   */
  public static String getTermsCcy(String ccyPair) {
    // Takes characters 4 to 6, so "USD/JPY" gives "JPY"; the character at index 3 is skipped
    // without being checked, and a string shorter than 7 characters throws.
    return ccyPair.substring(4, 7);
  }

  /**
   * 即期的签约处理 获取信息 保存数据 引导即期签约
   * 
   * @return boolean
   */
  private boolean spotSubscrib() {
    boolean result = false;
    // Number of attempts; if it is zero or negative the loop never runs and false is returned.
    int subscribeRetryCount = DKIBProperty.SUB_COUNT;// 签约次数
    // "SP" is the tenor used both for the API call and for the cache key, so spotUnsubscrib must
    // build the same key to find the entry.
    String tenor = "SP";
    String ccy1 = getBaseCcy(currencyPair);
    String ccy2 = getTermsCcy(currencyPair);
    InstrumentKey instrumentKey = new InstrumentKey(ccy1, ccy2, tenor);
    for (int n = 0; n < subscribeRetryCount; n++) {
      try {
        StringBuilder sb = new StringBuilder();
        sb.append("SubscribeSpot ").append(String.valueOf(n)).append(" Times ")
            .append("currencyPair: ").append(currencyPair);
        LOG.info(sb.toString());

        // 保存数据
        dataContainer.getSpotRateMap().put(instrumentKey,
            new CountLimitCache(DKIBProperty.QUOTESLIST_LIMIT));

        // 引导即期签约
        autoExService.subscribe(ccy1, ccy2, tenor);

        // The cache was put before the API call, so it already exists when subscribe returns; any
        // earlier cache under the same key has been replaced by a fresh empty one.
        result = true;
        break;
      } catch (RuntimeException rte) {
        StringBuilder sb = new StringBuilder();
        sb.append("SubscribeSpot ").append(String.valueOf(n)).append(" Times ")
            .append("currencyPair: ").append(currencyPair)
            .append(" runtime error");
        LOG.warn(sb.toString());
        // Undoes this attempt's cache put so a failed pair leaves no entry; the next attempt puts
        // a new one. Only RuntimeException is caught, so it is the only kind that leads to a
        // retry.
        if (dataContainer.getSpotRateMap().containsKey(instrumentKey)) {
          dataContainer.getSpotRateMap().remove(instrumentKey);
        }
      }
    }
    return result;
  }

  /**
   * 即期的解约的处理 引导即期解约 删除数据
   */
  private boolean spotUnsubscrib() {
    boolean result = false;
    String tenor = "SP";
    String ccy1 = getBaseCcy(currencyPair);
    String ccy2 = getTermsCcy(currencyPair);
    InstrumentKey instrumentKey = new InstrumentKey(ccy1, ccy2, tenor);
    try {
      // The cache entry is removed only after this call returns, so if it throws, the quote cache
      // for the pair stays in the map.
      autoExService.unsubscribe(ccy1, ccy2, tenor);// 即期API解约
      dataContainer.getSpotRateMap().remove(instrumentKey);
      result = true;
    } catch (RuntimeException rte) {
      StringBuilder sb = new StringBuilder();
      sb.append("Exception while withdrawing the spot rates.... ")
          .append(" [ CurrencyPair: ").append(currencyPair)
          .append(" ] runtime error");
      LOG.warn(sb.toString());
    }
    return result;
  }

  /**
   * 即期的重签约的处理
   * 
   * @return boolean 签约是否成功
   */
  private boolean spotResetSubscrib() {
    // The unsubscribe outcome is not checked; the subscribe runs regardless and replaces any
    // remaining cache, so the returned value reflects only the subscribe.
    spotUnsubscrib();
    if (!spotSubscrib()) {
      return false;
    }
    return true;
  }

  /**
   * 重签约的方法
   * 
   * @param spotSubscribeParama
   *          spotSubscribeParama List<String> 币对
   */
  public static void resetSubscribe(Object spotSubscribeParama) {
    try {
      // A non-List argument or a null throws and is logged below; a non-String element throws part
      // way through the loop, and threads already started for earlier pairs keep running.
      List currencyPairList = (List) spotSubscribeParama;
      int currencyPairCount = currencyPairList.size();

      // The threads are never joined, so this method returns before any subscription has finished.
      DKIBSubscribeTask[] subscribe = new DKIBSubscribeTask[currencyPairCount];
      Thread[] subscribeThread = new Thread[currencyPairCount]; // 创建线程组

      for (int i = 0; i < currencyPairCount; i++) {
        String currencyPair = (String) currencyPairList.get(i);
        // Each pair gets a plain subscribe task, which puts a new empty cache for the pair before
        // calling the API.
        subscribe[i] = new DKIBSubscribeTask(currencyPair,
            DEALTYPE_SPOTSUBSCRIBE); // 创建签约任务
        subscribeThread[i] = new Thread(subscribe[i]); // 创建签约线程
        subscribeThread[i].start(); // 开始执行线程
      }
    } catch (Exception e) {
      LOG.error("Unknown Exception", e);
    }
  }

  /**
   * 解约方法
   * 
   * @param subscribeParam
   *          subscribeParam List<String> 币对
   */
  public static void unsubscribe(Object subscribeParam) {
    try {
      List currencyPairList = (List) subscribeParam;
      int currencyPairCount = currencyPairList.size();

      DKIBSubscribeTask[] subscribe = new DKIBSubscribeTask[currencyPairCount];
      Thread[] subscribeThread = new Thread[currencyPairCount]; // 创建线程组

      for (int i = 0; i < currencyPairCount; i++) {
        String currencyPair = (String) currencyPairList.get(i);
        // One unsubscribe thread per pair is started, and the method returns without waiting for
        // them.
        subscribe[i] = new DKIBSubscribeTask(currencyPair,
            DEALTYPE_SPOTUNSUBSCRIBE); // 创建解约任务
        subscribeThread[i] = new Thread(subscribe[i]); // 创建解约线程
        subscribeThread[i].start(); // 开始执行线程
      }
    } catch (Exception e) {
      LOG.error("Unknown Exception", e);
    }
  }
}
