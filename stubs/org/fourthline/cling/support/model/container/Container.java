// Stands in for the Cling UPnP library's Container.
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

/**
 * A DIDL-Lite container (a folder).
 */
public class Container extends DIDLObject {
}
