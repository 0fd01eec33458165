/*
 * A unit of work that TaskContainer runs on its timer, either once or periodically.
 */
package cn.mitavo.jhf.gws.bcfetch.common;

public interface ICheckTask {
	
	void DoTask();

}
