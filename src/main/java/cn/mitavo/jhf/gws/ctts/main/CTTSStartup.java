/*
 * Boots the CTTS server: main registers a JVM shutdown hook and then calls startUp, which begins
 * and commits a database transaction, gets the CTTSService singleton and starts it. The hook and
 * startUp share the service field, so the hook can stop the service on any exit, including the
 * System.exit(1) that startUp calls on failure.
 */
package cn.mitavo.jhf.gws.ctts.main;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ctts.CTTSService;

import org.apache.commons.logging.Log;

public class CTTSStartup {
	  private CTTSService service = null;
	  private static final Log log = LogUtil.getLog(CTTSStartup.class);

	  public void startUp(){
	    try{
	      DbSessionFactory.beginTransaction(100);
	      DbSessionFactory.commitTransaction(100);
	      System.out.println("Main Session Creatied!");
	      service = CTTSService.getInstance();
	      service.startService();
	      log.info("------- Create CTTS Server ------- ");
	    }
	    catch(Exception e) {
	      log.error(
	        "SERVER COULD NOT RECEIVE ENDSERVICE COMMOND - EXCEPTION THROWN DURING STARTUP",
	        e);
	      // System.exit runs registered shutdown hooks, so the hook finds service still null if
	      // the failure came before getInstance returned.
	      System.exit(1);
	    }
	  }
	  
	  public static void main(String[] args)
	  {    
	    CTTSStartup startUpObj = new CTTSStartup();
	    startUpObj.addShutdownHook();	    
	    startUpObj.startUp();
	  }

	  public void addShutdownHook()
	  {
		  Runtime.getRuntime().addShutdownHook(new Thread() {  
	            @Override
	            public void run() { 
	            	log.info("==========ShutdownHook Start================");
	            	// service stays null when startup failed before it was created
	            	if (service != null) {
	            		service.endService();
	            	}
	            	log.info("==========ShutdownHook end================");
	            }  
	  	 });  
	  }
}
