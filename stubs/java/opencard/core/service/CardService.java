// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

/**
 * Base of the card services. A service has its card channel from its construction on, so a
 * constructor may already talk to the card.
 */
public abstract class CardService {

	private static final ThreadLocal<CardServiceScheduler> CREATING = new ThreadLocal<CardServiceScheduler>();

	private final CardServiceScheduler scheduler = CREATING.get();
	private CHVDialog chvDialog;

	static CardService create(Class<?> serviceClass, CardServiceScheduler scheduler) throws CardServiceException {
		CREATING.set(scheduler);
		try {
			return (CardService) serviceClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new CardServiceException("Cannot create " + serviceClass.getName() + ": " + e);
		} finally {
			CREATING.remove();
		}
	}

	/**
	 * The slot has one channel, shared by the card's services; there is nothing to take.
	 */
	protected void allocateCardChannel() {
		if (scheduler == null)
			throw new InvalidCardChannelException("No card channel");
	}

	/**
	 * Empty in this stub; in the OpenCard Framework it hands the card channel back to the
	 * scheduler, so other services can take it.
	 */
	protected void releaseCardChannel() {
	}

	protected CardChannel getCardChannel() {
		return scheduler == null ? null : scheduler.getCardChannel();
	}

	public CHVDialog getCHVDialog() {
		return chvDialog;
	}

	public void setCHVDialog(CHVDialog chvDialog) {
		this.chvDialog = chvDialog;
	}
}
