package valrevio.fileexplorer.zeroservice;

parcelable ZeroLicenceObject;
