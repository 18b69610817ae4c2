// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.util.APDUTracer;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.core.util.SystemAccess;

/**
 * The card in a terminal, and the start of OpenCard: start makes the terminals that
 * OpenCard.terminals names (factory class|name|type|address, blank between entries) and hands them
 * to the event generator.
 */
public class SmartCard {

	private static boolean started = false;
	private static final Map<CardTerminal, CardServiceScheduler> schedulers = new ConcurrentHashMap<CardTerminal, CardServiceScheduler>();

	private final CardServiceScheduler scheduler;

	private SmartCard(CardServiceScheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * Only OpenCard.terminals is read here, whereas OpenCard's start also reads OpenCard.services
	 * to fill the card service registry; with this stub, the program adds its factories itself
	 * through CardServiceRegistry.add.
	 */
	public static synchronized void start() throws OpenCardPropertyLoadingException, CardServiceException, CardTerminalException, ClassNotFoundException {
		if (started)
			return;
		SystemAccess access = SystemAccess.getSystemAccess();
		String terminals = access == null ? null : access.getProperty("OpenCard.terminals");
		if (terminals == null)
			throw new OpenCardPropertyLoadingException("OpenCard.terminals is not set");
		for (String entry : terminals.trim().split("\\s+")) {
			String[] parts = entry.split("\\|", -1);
			if (parts.length != 4)
				throw new OpenCardPropertyLoadingException("OpenCard.terminals entry is not factory|name|type|address: " + entry);
			CardTerminalFactory factory;
			try {
				factory = (CardTerminalFactory) Class.forName(parts[0]).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new ClassNotFoundException(parts[0], e);
			}
			EventGenerator.getGenerator().addTerminal(factory.createCardTerminal(parts[1], parts[2], parts[3]));
		}
		started = true;
	}

	public static boolean isStarted() {
		return started;
	}

	/**
	 * The card in the terminal of the event.
	 */
	public static SmartCard getSmartCard(CardTerminalEvent ev, CardRequest request) throws CardTerminalException {
		CardTerminal terminal = ev.getCardTerminal();
		if (!terminal.isCardPresent())
			throw new CardTerminalException("No card in " + terminal.getName());
		return new SmartCard(schedulers.computeIfAbsent(terminal, CardServiceScheduler::new));
	}

	public void reset(boolean cold) throws CardTerminalException {
		scheduler.reset(cold);
	}

	public void setAPDUTracer(APDUTracer tracer) {
		scheduler.getSlotChannel().setAPDUTracer(tracer);
	}

	/**
	 * The block argument is ignored here, whereas in OpenCard it decides whether the call waits
	 * for the card channel.
	 */
	public CardService getCardService(Class<?> serviceInterface, boolean block) throws CardServiceException, CardTerminalException {
		return CardServiceRegistry.getRegistry().getCardServiceInstance(serviceInterface, scheduler);
	}
}
