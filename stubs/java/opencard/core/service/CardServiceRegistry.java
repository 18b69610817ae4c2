// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

/**
 * The card service factories the program added, asked in that order.
 */
public class CardServiceRegistry {

	private static final CardServiceRegistry registry = new CardServiceRegistry();

	private final Vector<CardServiceFactory> factories = new Vector<CardServiceFactory>();

	public static CardServiceRegistry getRegistry() {
		return registry;
	}

	public void add(CardServiceFactory factory) {
		factories.add(factory);
	}

	public Enumeration<CardServiceFactory> getCardServiceFactories() {
		return factories.elements();
	}

	/**
	 * Creates the first class, of the first factory that knows the card, that implements the
	 * asked interface.
	 */
	CardService getCardServiceInstance(Class<?> serviceInterface, CardServiceScheduler scheduler) throws CardServiceException, CardTerminalException {
		CardID cid = new CardID(scheduler.getSlotChannel().getCardTerminal());
		for (CardServiceFactory factory : new Vector<CardServiceFactory>(factories)) {
			CardType type = factory.getCardType(cid, scheduler);
			if (type == CardType.UNSUPPORTED)
				continue;
			Enumeration<? extends Class<?>> classes = factory.getClasses(type);
			while (classes.hasMoreElements()) {
				Class<?> serviceClass = classes.nextElement();
				if (serviceInterface.isAssignableFrom(serviceClass))
					return CardService.create(serviceClass, scheduler);
			}
		}
		throw new CardServiceException("No card service for " + serviceInterface.getName());
	}
}
