/*
 * Stand-in for the JDMK HTML adaptor (com.sun.jdmk.comm), which is not served. It serves a plain
 * HTML view of the MBean server it is registered in: "/" lists the MBeans, "/?name=<ObjectName>"
 * shows one MBean's attributes.
 */
package com.sun.jdmk.comm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Compliant MBean serving an HTML view of its MBean server on its port.
 */
public class HtmlAdaptorServer implements HtmlAdaptorServerMBean, MBeanRegistration, Runnable {

	private int port = 8082;
	private MBeanServer server;
	private ServerSocket socket;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Each call binds a new socket and starts a new thread, unlike JDMK, where start has no effect
	 * while the adaptor is online.
	 */
	public void start() {
		try {
			socket = new ServerSocket(port);
		} catch (Exception e) {
			throw new IllegalStateException("HtmlAdaptorServer cannot bind port " + port, e);
		}
		Thread t = new Thread(this, "HtmlAdaptorServer-" + port);
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			// already closed
		}
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(),
						StandardCharsets.UTF_8)).readLine();
				String path = line == null ? "/" : line.split(" ")[1];
				byte[] body = page(path).getBytes(StandardCharsets.UTF_8);
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: "
						+ body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
			} catch (Exception e) {
				// a failed request or the closed socket ends this round
			}
		}
	}

	/**
	 * Attributes are only shown read-only in this stub, while the JDMK adaptor also lets a browser
	 * set writable attributes and invoke operations.
	 */
	private String page(String path) throws Exception {
		StringBuilder html = new StringBuilder("<html><body>");
		int q = path.indexOf("?name=");
		if (q < 0) {
			html.append("<h1>MBean View</h1><ul>");
			for (ObjectName n : server.queryNames(null, null)) {
				html.append("<li><a href=\"/?name=").append(URLEncoder.encode(n.toString(), "UTF-8"))
						.append("\">").append(n).append("</a></li>");
			}
			html.append("</ul>");
		} else {
			ObjectName n = new ObjectName(URLDecoder.decode(path.substring(q + 6), "UTF-8"));
			html.append("<h1>").append(n).append("</h1><table border=\"1\">");
			for (MBeanAttributeInfo a : server.getMBeanInfo(n).getAttributes()) {
				Object v;
				try {
					v = server.getAttribute(n, a.getName());
				} catch (Exception e) {
					v = "unavailable";
				}
				html.append("<tr><td>").append(a.getName()).append("</td><td>").append(v).append("</td></tr>");
			}
			html.append("</table>");
		}
		return html.append("</body></html>").toString();
	}

	public ObjectName preRegister(MBeanServer server, ObjectName name) {
		this.server = server;
		return name;
	}

	public void postRegister(Boolean registrationDone) {
	}

	public void preDeregister() {
	}

	public void postDeregister() {
	}
}
