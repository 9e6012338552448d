// Stands in for the Cling UPnP library's Item.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;

/**
 * A DIDL-Lite item (a media file).
 */
public class Item extends DIDLObject {
}
