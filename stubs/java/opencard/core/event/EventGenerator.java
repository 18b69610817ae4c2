// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;

/**
 * Watches the terminals on a polling thread of its own and tells the listeners when a card comes
 * or goes. Cards present when a terminal is added raise no event there: createEventsForPresentCards
 * reports them.
 */
public class EventGenerator {

	private static final long POLL_MILLIS = 300;
	private static final EventGenerator generator = new EventGenerator();

	private final List<CTListener> listeners = new CopyOnWriteArrayList<CTListener>();
	private final Map<CardTerminal, Boolean> present = new ConcurrentHashMap<CardTerminal, Boolean>();
	private Thread poller;

	public static EventGenerator getGenerator() {
		return generator;
	}

	public void addCTListener(CTListener listener) {
		listeners.add(listener);
	}

	public void removeCTListener(CTListener listener) {
		listeners.remove(listener);
	}

	public synchronized void addTerminal(CardTerminal terminal) {
		present.put(terminal, terminal.isCardPresent());
		if (poller == null) {
			poller = new Thread(this::poll, "OpenCard event generator");
			poller.setDaemon(true);
			poller.start();
		}
	}

	public void createEventsForPresentCards(CTListener listener) throws CardTerminalException {
		for (CardTerminal terminal : present.keySet()) {
			if (terminal.isCardPresent())
				listener.cardInserted(new CardTerminalEvent(terminal, CardTerminalEvent.CARD_INSERTED));
		}
	}

	private void poll() {
		while (true) {
			for (Map.Entry<CardTerminal, Boolean> entry : present.entrySet()) {
				boolean now = entry.getKey().isCardPresent();
				if (now != entry.getValue()) {
					entry.setValue(now);
					CardTerminalEvent ev = new CardTerminalEvent(entry.getKey(), now ? CardTerminalEvent.CARD_INSERTED : CardTerminalEvent.CARD_REMOVED);
					for (CTListener listener : listeners) {
						try {
							if (now)
								listener.cardInserted(ev);
							else
								listener.cardRemoved(ev);
						} catch (CardTerminalException | RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
