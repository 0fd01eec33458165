/*
 * Holds one shared concurrent map of string keys to CountLimitCache entries; callers reach it
 * through getInstance then getRateMap, so all of them see the same map.
 */
package cn.mitavo.jhf.gws.virtual.common;

import cn.mitavo.jhf.gws.common.util.CountLimitCache;

import java.util.concurrent.ConcurrentHashMap;

public class VRDataContainer {

	public ConcurrentHashMap<String,CountLimitCache> getRateMap() {
		return rateMap;
	}
	
	private ConcurrentHashMap<String,CountLimitCache> rateMap=null;
	
	private static VRDataContainer instance=null;
	
	private VRDataContainer(){
		rateMap = new ConcurrentHashMap<String, CountLimitCache>();
	}
	
	/**
	 * Synchronized so that racing first calls build only one instance.
	 */
	public synchronized static VRDataContainer getInstance(){
		if (instance == null) {
			instance = new VRDataContainer();
		}
		
		return instance;
	}
	
}
