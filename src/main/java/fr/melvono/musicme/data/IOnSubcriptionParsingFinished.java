/*
 * Callback that receives the subscription object produced once parsing completes.
 */
package fr.melvono.musicme.data;

public interface IOnSubcriptionParsingFinished {
    
	void onParsingFinished(DataSubscription pSubStatus);
}
