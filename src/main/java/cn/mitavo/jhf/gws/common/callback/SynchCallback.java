/*
 * Declares IMessageCallback abstractly, leaving dealItem and stop to subclasses.
 */
package cn.mitavo.jhf.gws.common.callback;

public abstract class SynchCallback implements IMessageCallback {

}
