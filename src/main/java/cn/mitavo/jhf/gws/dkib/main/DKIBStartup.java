/*
 * Entry point that begins and commits transactions on database sessions 100 and 300, then starts
 * the DKIB service. Any exception ends the service, logs and prints the error, and exits the
 * process with status 1.
 */
package cn.mitavo.jhf.gws.dkib.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.dkib.DKIBService;

import org.apache.commons.logging.Log;

public class DKIBStartup {

    private static final Log log = LogUtil.getLog(DKIBStartup.class);

    public static void main(String[] args) {

        try {            
            DbSessionFactory.beginTransaction(100);
            DbSessionFactory.commitTransaction(100);
            DbSessionFactory.beginTransaction(300);
            DbSessionFactory.commitTransaction(300);

            DKIBService.getInstance().startService();
        } catch (Exception e) {
            DKIBService.getInstance().endService();
            log.error("DKIBStartup ERR!", e);
            e.printStackTrace();
            System.exit(1);
        }
    }

}
