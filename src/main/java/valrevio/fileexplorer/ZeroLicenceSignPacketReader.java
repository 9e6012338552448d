/*
 * Decodes a fixed-length encoded frame into a string and normalizes a device ID to the character
 * set that decoding produces. The constructor first fills two 36-entry list and index-map pairs
 * from the mapping arrays, then normalizes the ID, which reads mLicenceMappingTable.
 * decryptStringFrame reads an offset and a length from its first two characters. It turns each
 * encoded character into a position through the first table and maps that position to a character
 * through the second.
 */
package valrevio.fileexplorer;

import java.util.ArrayList;
import java.util.HashMap;

public class ZeroLicenceSignPacketReader {
    /**
     * Only frames of exactly this length are decoded; any other length yields an empty string.
     */
    final int mFrameSize = 128;
    /**
     * Position-indexed list for the first table, filled alongside mMapKeyTable, which maps each
     * character back to its position.
     */
    ArrayList<String> mKeyValueChar = new ArrayList<String>();
    ArrayList<String>  mLicenceMapping = new ArrayList<String>();

    HashMap<String, Integer> mMapKeyTable = new HashMap<String, Integer>();
    HashMap<String, Integer> mLicenceMappingTable = new HashMap<String, Integer>();

    String[] mHashMapping1 = {"j", "z", "q", "6", "7", "s", "x", "2", "t", "w", "8", "b", "c", "y", "d", "e",
                      "4", "v", "h", "i", "9", "k", "l", "5", "m", "1", "n", "3", "o", "p", "a", "r", "0", "f", "u", "g"};
    String[] mHashMapping2 = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u",
            "v", "w", "x", "y", "z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    String mDeviceID = "";

    public ZeroLicenceSignPacketReader(String deviceID) {
        initCharMap();
        mDeviceID = normalizationString(deviceID);
    }

    /**
     * Lowercases the input and, while scanning, removes characters not found in
     * mLicenceMappingTable, so the ID is made of characters that getDecryptChar can return.
     */
    public String normalizationString(String deviceID) {
        String szNormalizationString = new String(deviceID);
        if (szNormalizationString != null && szNormalizationString.length() > 0) {
            szNormalizationString = szNormalizationString.toLowerCase();

            for (int i=0; i<szNormalizationString.length(); i++) {
                String szCode = szNormalizationString.substring(i, i+1);
                Integer value = mLicenceMappingTable.get(szCode);
                if (value != null) {
                    continue;
                } else {
                    // remove not exist char;
                    String szFront = szNormalizationString.substring(0, i);
                    String szTail = szNormalizationString.substring(i+1);
                    szNormalizationString = szFront + szTail;
                }
            }
        }
        return szNormalizationString;
    }

    /**
     * The first character gives the start offset and the second the length, both read through
     * mMapKeyTable. Then nLen characters starting at that offset are translated one by one.
     * Example: positions 2 and 3 make characters 2, 3 and 4 of the frame the decoded output.
     */
    public String decryptStringFrame(String szSrcFrame) {
        String szDstFrame = "";

        if (szSrcFrame != null && szSrcFrame.length() == mFrameSize) {
            String szEncodeOffset = szSrcFrame.substring(0, 1);
            String szEncodeLen = szSrcFrame.substring(1,2);
            int nOffset =  getEncryptCharValue(szEncodeOffset);
            int nLen = getEncryptCharValue(szEncodeLen);
            for (int i=0; i<nLen; i++) {
                String szEncryptChar = szSrcFrame.substring(nOffset + i, nOffset + i + 1);
                int nEncryptValue = getEncryptCharValue(szEncryptChar);
                String szDecryptChar = getDecryptChar(nEncryptValue);
                szDstFrame += szDecryptChar;
            }
        }
        return szDstFrame;
    }

    /**
     * Returns the character's position in the first table, or -1 if the character is not in it.
     */
    public int getEncryptCharValue(String cWord) {
        int nKeyValue = -1;
        Integer value = mMapKeyTable.get(cWord);
        if(value != null) {
            nKeyValue = value;
        }
        return nKeyValue;
    }

    /**
     * A negative value gives an empty string. Other values are taken modulo 36, the table size, so
     * 37 gives the same character as 1.
     */
    public String getDecryptChar(int nDecryptValue) {
        String cDecryptChar = "";
        if (nDecryptValue >= 0) {
            int nIndex = nDecryptValue % 36;
            cDecryptChar = mLicenceMapping.get(nIndex);
        }
        return cDecryptChar;
    }

    /**
     * Must run before normalizationString or decryptStringFrame, since both read the maps filled
     * here.
     */
    public void initCharMap() {
        mKeyValueChar.clear();
        mMapKeyTable.clear();

        for (int i=0; i<mHashMapping1.length; i++) {
            addCharMap(mKeyValueChar, mMapKeyTable, mHashMapping1[i], i);
        }

        mLicenceMappingTable.clear();
        for (int i=0; i<mHashMapping2.length; i++) {
            addCharMap(mLicenceMapping, mLicenceMappingTable, mHashMapping2[i], i);
        }
    }

    /**
     * Keeps the list and map in step, so that listChar.get(mapCharIndex.get(c)) returns c. For a
     * new character the list is padded with empty strings and the placeholder at index is
     * replaced. Example: an empty list with index 0 gets one placeholder, which becomes the
     * character, leaving size 1.
     */
    private void addCharMap(ArrayList<String> listChar,  HashMap<String, Integer> mapCharIndex, String sChar, int index) {

        if (listChar == null || mapCharIndex == null) return;

        Integer nCharIndex = mapCharIndex.get(sChar);
        if (nCharIndex != null) {
            // if the element already exists, remove and insert again;
            if (listChar.size() <= nCharIndex) {
                int nCreateNum = nCharIndex - listChar.size() + 1;
                for (int i=0; i<nCreateNum; i++) {
                    listChar.add("");
                }
            }

            if (nCharIndex != index ) {
                listChar.remove(nCharIndex);
                mapCharIndex.remove(sChar);

                listChar.add(sChar);
                int nNewIndex = listChar.size()-1;
                mapCharIndex.put(sChar, nNewIndex);
            }
        } else {
            // insert to specific position , it must be in tail.
            int nCreateNum = listChar.size() - index + 1;
            for (int i=0; i<nCreateNum; i++) {
                listChar.add("");
            }

            if (index < listChar.size()) {
                listChar.remove(index);
                listChar.add(index, sChar);
                mapCharIndex.put(sChar, index);
            }
        }
    }
}
