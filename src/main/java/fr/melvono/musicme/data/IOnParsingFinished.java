/*
 * Callback that receives a finished parse result together with the key of its request.
 */
package fr.melvono.musicme.data;

public interface IOnParsingFinished {
    
    void onParsingFinished(String pKey, ParseResult pResult);
}
