// Stand-in for the licence plug-in, another app that answers IZeroLicenceServiceQuery: it always
// refuses, with no licence code and no functions.
package licencestandin;

import valrevio.fileexplorer.zeroservice.IZeroLicenceServiceQuery;
import valrevio.fileexplorer.zeroservice.ZeroLicenceObject;

public class RefusingLicencePlugin extends IZeroLicenceServiceQuery.Stub {

	@Override
	public ZeroLicenceObject getLicenceCode() {
		return new ZeroLicenceObject();
	}

	@Override
	public ZeroLicenceObject getNumFunctions() {
		return new ZeroLicenceObject();
	}

	@Override
	public ZeroLicenceObject getFunctionPackage(int index) {
		return new ZeroLicenceObject();
	}
}
