package cn.mitavo.jhf.gws.db;

import cn.mitavo.jhf.core.util.LogUtil;

import org.apache.commons.logging.Log;

/**
 * The Class DBSubscribeThreadGroup.
 */
public class DBSubscribeThreadGroup extends ThreadGroup {

    /**
     * The logger.
     */
    private static Log log = LogUtil.getLog(DBSubscribeThreadGroup.class);

    /**
     * Instantiates a new DB subscribe thread group.
     * 
     * @param name
     *            the name
     */
    public DBSubscribeThreadGroup(final String name) {
        super(name);
    }

    /**
     * Function Name : uncaughtException<br>
     * Function Desc : 线程异常处理方法<br>
     * @see java.lang.ThreadGroup#uncaughtException(java.lang.Thread,
     *      java.lang.Throwable)
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // Anything thrown out of a thread in this group is only logged under the thread's name.
        log.error(thread.getName(), ex);
    }
}
