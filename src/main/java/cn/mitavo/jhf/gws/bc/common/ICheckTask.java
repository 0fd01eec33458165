package cn.mitavo.jhf.gws.bc.common;

/**
 * 描述 检查任务 <br>
 */
public interface ICheckTask {

	/**
	 * Runs on the single Timer thread of TaskContainer. Exceptions are caught and logged there.
	 */
	public void doTask();

}
