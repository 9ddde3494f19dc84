/*
 * Turns a file name into an audio URL through WSManager.getAudioFile after dropping its first six
 * characters.
 */
package fr.melvono.musicme.tools;

import fr.fentefen.android.tools.resource.IURLCreator;

public class AudioURLCreator implements IURLCreator {

	@Override
	public String generateURLForFile(String pFileName) {
		return WSManager.getAudioFile(pFileName.substring(6,
				pFileName.length()), false, false, null);
	}

}
