package cn.mitavo.jhf.gws.ne.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ne.NEService;

import org.apache.commons.logging.Log;

public class NEStartup {

    private static final Log log = LogUtil.getLog(NEStartup.class);

    public static void main(String[] args) {
        try {
            // open and commit the main session first, so a database problem stops startup before
            // the service starts
            DbSessionFactory.beginTransaction(100);
            DbSessionFactory.commitTransaction(100);
            NEService.getInstance().startService();
        } catch (Exception e) {
            log.error("NEStartup ERR!", e);
            NEService.getInstance().endService();
            System.exit(1);
        }
    }
}
