/*
 * Creates one CoreService and one ProductService when the class loads and hands every caller those
 * same shared instances.
 */
package cn.mitavo.jhf.core.service;

/**
 * Hands out the shared core services.
 */
public class ServiceFactory {

	private static final CoreService CORE_SERVICE = new CoreService();
	private static final ProductService PRODUCT_SERVICE = new ProductService();

	public static CoreService getCoreService() {
		return CORE_SERVICE;
	}

	public static ProductService getProductService() {
		return PRODUCT_SERVICE;
	}
}
