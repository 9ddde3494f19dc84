package fr.melvono.musicme.subscription;

/**
 * Answer of a store subscription purchase, given on the UI thread.
 */
public interface IOnSubcriptionReturn {
	/**
	 * @param pToken the store's purchase token
	 */
	public void onSubscriptionReturn(String pToken);

	/**
	 * The purchase failed or was cancelled.
	 */
	public void onSubscriptionError();
}
