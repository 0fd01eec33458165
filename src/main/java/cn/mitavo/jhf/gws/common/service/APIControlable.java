/*
 * Declares a connect and disconnect pair; connect reports success as a boolean.
 */
package cn.mitavo.jhf.gws.common.service;

public interface APIControlable {

    public void disconnect();

    public boolean connect();
}
