package cn.mitavo.jhf.core.application;

/**
 * A program that can be started.
 */
public interface Application {

	void start() throws Exception;
}
