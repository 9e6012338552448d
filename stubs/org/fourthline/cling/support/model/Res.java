// Stands in for the Cling UPnP library's Res.
package org.fourthline.cling.support.model;

/**
 * A resource of a DIDL-Lite object: its URL and the attributes of the res element.
 */
public class Res {

	/**
	 * Only the implicit no-argument constructor exists in this stub, while Cling's Res also has
	 * constructors taking protocol info, size, duration, bitrate and value.
	 */
	protected String value;
	protected ProtocolInfo protocolInfo;
	protected Long size;
	protected String duration;
	protected Long bitrate;
	protected Long bitsPerSample;
	protected Long nrAudioChannels;
	protected String resolution;
	protected Long colorDepth;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ProtocolInfo getProtocolInfo() {
		return protocolInfo;
	}

	public void setProtocolInfo(ProtocolInfo protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public Long getBitrate() {
		return bitrate;
	}

	public void setBitrate(Long bitrate) {
		this.bitrate = bitrate;
	}

	public Long getBitsPerSample() {
		return bitsPerSample;
	}

	public void setBitsPerSample(Long bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public Long getNrAudioChannels() {
		return nrAudioChannels;
	}

	public void setNrAudioChannels(Long nrAudioChannels) {
		this.nrAudioChannels = nrAudioChannels;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public Long getColorDepth() {
		return colorDepth;
	}

	public void setColorDepth(Long colorDepth) {
		this.colorDepth = colorDepth;
	}
}
