/*
 * Stand-in for the JDMK HTML adaptor (com.sun.jdmk.comm), which is not served: its MBean
 * interface, with the members the quickfix relay calls.
 */
package com.sun.jdmk.comm;

/**
 * Management interface of the stand-in {@link HtmlAdaptorServer}.
 */
public interface HtmlAdaptorServerMBean {

	int getPort();

	void setPort(int port);

	void start();

	void stop();
}
