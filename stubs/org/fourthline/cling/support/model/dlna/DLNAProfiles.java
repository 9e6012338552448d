// Stands in for the Cling UPnP library's DLNAProfiles.
package org.fourthline.cling.support.model.dlna;

/**
 * DLNA media format profiles (the DLNA.ORG_PN values), each with its MIME type; NONE for an
 * unknown profile.
 */
public enum DLNAProfiles {

	NONE(""),
	JPEG_TN("image/jpeg"),
	JPEG_SM("image/jpeg"),
	JPEG_MED("image/jpeg"),
	JPEG_LRG("image/jpeg"),
	JPEG_SM_ICO("image/jpeg"),
	JPEG_LRG_ICO("image/jpeg"),
	PNG_TN("image/png"),
	PNG_SM_ICO("image/png"),
	PNG_LRG_ICO("image/png"),
	PNG_LRG("image/png"),
	GIF_LRG("image/gif"),
	MP3("audio/mpeg"),
	MP3X("audio/mpeg"),
	AAC_ADTS("audio/vnd.dlna.adts"),
	AAC_ISO("audio/mp4"),
	AAC_ISO_320("audio/mp4"),
	LPCM("audio/L16"),
	WMABASE("audio/x-ms-wma"),
	WMAFULL("audio/x-ms-wma"),
	WMAPRO("audio/x-ms-wma"),
	MPEG1("video/mpeg"),
	MPEG_PS_NTSC("video/mpeg"),
	MPEG_PS_PAL("video/mpeg"),
	AVC_MP4_BL_CIF15_AAC_520("video/mp4"),
	AVC_MP4_MP_SD_AAC_MULT5("video/mp4"),
	WMVMED_BASE("video/x-ms-wmv"),
	WMVHIGH_FULL("video/x-ms-wmv");

	private final String contentFormat;

	DLNAProfiles(String contentFormat) {
		this.contentFormat = contentFormat;
	}

	public String getCode() {
		return this == NONE ? "" : name();
	}

	public String getContentFormat() {
		return contentFormat;
	}

	/**
	 * The profile with this DLNA.ORG_PN code, NONE if it is not known.
	 */
	public static DLNAProfiles valueOfCode(String code) {
		// Profile codes Cling knows but this short list lacks give NONE here.
		for (DLNAProfiles profile : values())
			if (profile != NONE && profile.name().equals(code))
				return profile;
		return NONE;
	}
}
