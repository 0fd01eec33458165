package cn.mitavo.jhf.core.mail;

import cn.mitavo.jhf.core.util.LogUtil;

import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * System mail (alerts such as GW-DB1101). There is no mail server here, so a mail is written to
 * the log as its mail id and parameters.
 */
public class SysMailService {
	private static final Log log = LogUtil.getLog(SysMailService.class);

	public SysMailService() {
	}

	public static void sendMail(String mailId, Map<String, ?> params) {
		log.warn("SysMail " + mailId + " " + params);
	}
}
