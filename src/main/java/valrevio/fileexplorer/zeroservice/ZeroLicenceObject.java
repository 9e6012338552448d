/*
 * Holds a code and a licence string and lets the pair travel through Android Parcels, writing and
 * reading the two strings in the same fixed order.
 */
package valrevio.fileexplorer.zeroservice;

import android.os.Parcel;
import android.os.Parcelable;

public class ZeroLicenceObject implements Parcelable {
    public String mCode = "";
    public String mLicence = "";
    public static final Parcelable.Creator<ZeroLicenceObject> CREATOR = new Parcelable.Creator<ZeroLicenceObject>() {
        public ZeroLicenceObject createFromParcel(Parcel in) {
            return new ZeroLicenceObject(in);
        }

        public ZeroLicenceObject[] newArray(int size) {
            return new ZeroLicenceObject[size];
        }
    };

    public ZeroLicenceObject(){

    }

    /**
     * Reads mCode and then mLicence, the order writeToParcel writes them; swapping either side
     * mixes up the two values.
     */
    public ZeroLicenceObject(Parcel in) {
        mCode = in.readString();
        mLicence = in.readString();
    }

    public void setCode(String code){
        // A null code throws here, since the String copy constructor needs a non-null argument.
        mCode = new String(code);
    }

    public void setLicence(String lic){
        mLicence = new String(lic);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mCode);
        parcel.writeString(mLicence);
    }
}
