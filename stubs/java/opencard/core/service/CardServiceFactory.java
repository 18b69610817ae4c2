// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

/**
 * Tells whether it knows a card and which card service classes it offers for it.
 */
public abstract class CardServiceFactory {

	protected abstract CardType getCardType(CardID cid, CardServiceScheduler scheduler) throws CardTerminalException;

	protected abstract Enumeration<? extends Class<?>> getClasses(CardType type);
}
