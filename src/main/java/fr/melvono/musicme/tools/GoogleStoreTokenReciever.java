/*
 * Empty class whose only content is what it inherits from IConstants.
 */
package fr.melvono.musicme.tools;

import fr.melvono.musicme.IConstants;

public class GoogleStoreTokenReciever implements IConstants {
}
