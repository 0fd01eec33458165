package cn.mitavo.jhf.core.application.utils;

import cn.mitavo.jhf.core.application.Application;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.ha.HACtrlUtil;

import org.apache.commons.logging.Log;

/**
 * Puts an application under HA control: the installed application starts only once this process
 * is MASTER for its process name (see HACtrlUtil); until then start() waits, checking every second.
 */
public class HaPluginInstaller {
	private static final Log log = LogUtil.getLog(HaPluginInstaller.class);

	private final String procName;

	public HaPluginInstaller(String procName) {
		this.procName = procName;
	}

	public Application install(final Application app) {
		return new Application() {
			public void start() throws Exception {
				HACtrlUtil ha = new HACtrlUtil(procName);
				new Thread(ha, procName + "-ha").start();
				if (ha.getStatus() != HACtrlUtil.MASTER) {
					log.info(procName + " waits as SLAVE until it becomes MASTER");
				}
				while (ha.getStatus() != HACtrlUtil.MASTER) {
					Thread.sleep(1000);
				}
				app.start();
			}
		};
	}
}
