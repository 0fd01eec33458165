/*
 * Reads every row of JHF_PRODUCT in one MAIN transaction and turns each into a ProductInfo holding
 * its pair and maximum quantity.
 */
package cn.mitavo.jhf.core.service;

import cn.mitavo.jhf.core.bo.bean.ProductInfo;
import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.service.exception.ProductServiceException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The tradable products, from table JHF_PRODUCT of the MAIN database.
 */
public class ProductService {

	public List<ProductInfo> obtainProducts() throws ProductServiceException {
		List<ProductInfo> products = new ArrayList<ProductInfo>();
		try {
			DbSessionFactory.beginTransaction(DbSessionFactory.MAIN);
			List<?> rows = DbSessionFactory.mainSession()
					.createSQLQuery("SELECT CURRENCY_PAIR, MAX_QUANTITY FROM JHF_PRODUCT").list();
			// Commits before mapping, so the loop works only on rows already in memory.
			DbSessionFactory.commitTransaction(DbSessionFactory.MAIN);
			for (Object row : rows) {
				// Two selected columns make each row an Object[]; a column whose type differs from
				// what the casts expect throws ClassCastException, which the catch wraps.
				Object[] cols = (Object[]) row;
				ProductInfo info = new ProductInfo();
				info.setCurrencyPair((String) cols[0]);
				info.setMaxQuantity((BigDecimal) cols[1]);
				products.add(info);
			}
		} catch (Exception e) {
			DbSessionFactory.rollbackTransaction(DbSessionFactory.MAIN);
			throw new ProductServiceException(e);
		}
		// An empty table gives an empty list; with no ORDER BY, the row order is not fixed.
		return products;
	}
}
