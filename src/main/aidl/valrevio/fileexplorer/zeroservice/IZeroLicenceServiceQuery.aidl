package valrevio.fileexplorer.zeroservice;

import valrevio.fileexplorer.zeroservice.ZeroLicenceObject;

/** Contract of the licence plug-in, another app that the explorer binds to. */
interface IZeroLicenceServiceQuery {
    ZeroLicenceObject getLicenceCode();
    ZeroLicenceObject getNumFunctions();
    ZeroLicenceObject getFunctionPackage(int index);
}
