/*
 * Stand-in for the card reader maker's service factory. The JavaPOS loader calls it for each entry of
 * jpos.xml that names it; it creates the entry's serviceClass, which reads its settings from the entry.
 */
package standin;

import static jpos.JposConst.JPOS_E_NOSERVICE;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class StandInServiceFactory implements JposServiceInstanceFactory {
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		String serviceClass = (String) entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
		try {
			return (JposServiceInstance) Class.forName(serviceClass).getConstructor(JposEntry.class).newInstance(entry);
		} catch (Exception e) {
			throw new JposException(JPOS_E_NOSERVICE, "Cannot create " + serviceClass + " for " + logicalName, e);
		}
	}
}
