package cn.mitavo.jhf.gws.common.callback;

/**
 * @function Use for dealing with message from CP bank.
 *
 */
public interface IMessageCallback {
    /**
     * Handles one message. AsynchCallback calls it on its worker threads.
     */
    void dealItem(Object taskItem);

    void stop();
}
