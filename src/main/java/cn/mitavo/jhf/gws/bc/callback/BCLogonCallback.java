/*
 * Logs each received logon message as a fixed line followed by the message text from toString(1);
 * dealItem is synchronized and keeps no state, and stop does nothing.
 */
package cn.mitavo.jhf.gws.bc.callback;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import com.melnebex.fix.message.Message;

import org.apache.commons.logging.Log;


public class BCLogonCallback extends SynchCallback
{
    private static Log log = LogUtil.getLog(BCLogonCallback.class);
    
    public synchronized void  dealItem(Object object)
    {
        Message mess=(Message)object;
        log.info("Received Logon Message ");
        log.info(mess.toString(1));
    }
    public void stop()
    {
    }
}
