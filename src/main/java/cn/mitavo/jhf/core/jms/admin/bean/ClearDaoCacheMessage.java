package cn.mitavo.jhf.core.jms.admin.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Asks the listeners of topic/ClearDaoCacheTopic to drop the cached data of some entity classes.
 */
public class ClearDaoCacheMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	private List<Class> regionClasses = new ArrayList<Class>();

	/** Adds entity classes whose cache regions are to be cleared. */
	@SuppressWarnings("rawtypes")
	public void putRegionClass(List<Class> classes) {
		regionClasses.addAll(classes);
	}

	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
