/*
 * Decides whether a toolbar function is allowed. A few functions are always allowed, and every
 * other one is checked against a licence service. A function passes when the code the service
 * returns equals the device ID given at construction. A failed remote call or a missing service
 * leaves the code as an empty string.
 */
package valrevio.fileexplorer;

import android.os.RemoteException;

import valrevio.fileexplorer.zeroservice.IZeroLicenceServiceQuery;
import valrevio.fileexplorer.zeroservice.ZeroLicenceObject;

public class ZeroToolbarDispatch {

    IZeroLicenceServiceQuery mKeyChecker = null;
    String mDeviceID = "";

    public ZeroToolbarDispatch(IZeroLicenceServiceQuery iKeyChecker, String szDeviceID) {
        mKeyChecker = iKeyChecker;
        mDeviceID = szDeviceID;
    }

    /**
     * A RemoteException is printed and an empty string is returned, so callers never deal with
     * service failures.
     */
    private String getLicenceCode() {
        String szLicenceCode = "";
        if (mKeyChecker != null) {
            try {
                ZeroLicenceObject licenceData = mKeyChecker.getLicenceCode();
                szLicenceCode = licenceData.mCode;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return szLicenceCode;
    }


    /**
     * LOCAL, NO_OP and NONE are enabled without contacting the service. Every other value makes
     * one remote query per call, with no caching.
     */
    public boolean checkFunctionSupported(TB_FUNC nMenuID) {
        boolean bEnabled= false;

        if (nMenuID == TB_FUNC.LOCAL ||
                nMenuID == TB_FUNC.NO_OP ||
                nMenuID == TB_FUNC.NONE) {
            bEnabled = true;
        } else {
            String szLicenceCode = getLicenceCode();
            if (szLicenceCode.equals(mDeviceID)) {
                bEnabled = true;
            }
        }

        return bEnabled;
    }


    enum TB_FUNC {

        NONE,
        ADD,
        SEARCH,
        SELECT,
        REFRESH,

        LAYOUT,
        MODE,
        PASTE,
        CANCEL,
        INVALID,

        ABOUT,
        EXIT,
        LOGOUT,
        HISTORY,
        HOME,

        NO_OP,

        LOCAL,
        SAMBA,
        FTP,
        DROPBOX,
        DLNA,

        MULTI_SELECTION,

        MORE;


        // maps an index to its server function; unknown indices give NONE
        public TB_FUNC getFunc(int nMoreMenuItemId) {
            TB_FUNC nMenuID = NONE;
            // Example: getFunc(19) returns DROPBOX and getFunc(0) returns NONE. The result does
            // not depend on which constant the method is called on.
            switch (nMoreMenuItemId) {
                case 18:
                    nMenuID = FTP;
                    break;
                case 19:
                    nMenuID = DROPBOX;
                    break;
                case 20:
                    nMenuID = DLNA;
                    break;
                default:
                    break;
            }
            return nMenuID;
        }
    }

}
