/*
 * Callback receiving a barcode together with the file URL produced for it.
 */
package fr.melvono.musicme.tools;

public interface IAudioFileURLGenerated {

	public void onAudioURLGenerated(String pBarcode, String pFileURL);

}
