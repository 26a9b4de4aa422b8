package com.obrozo.connection;

public class EEGPower {
	private boolean validated = false;
	private int[] powerValues = new int[8];

	// Delta wave, range: 0 - 16777215
	public int delta;
	// Theta wave, range: 0 - 16777215
	public int theta;
	// Low Alpha wave, range: 0 - 16777215
	public int lowAlpha;
	// High Alpha wave, range: 0 - 16777215
	public int highAlpha;
	// Low Beta wave, range: 0 - 16777215
	public int lowBeta;
	// High Beta wave, range: 0 - 16777215
	public int highBeta;
	// Low Gamma wave, range: 0 - 16777215
	public int lowGamma;
	// Mid Gamma wave, range: 0 - 16777215
	public int middleGamma;
	
	public  EEGPower(byte[] buf, int index, int len) {
		// Needs exactly 24 bytes (eight 3-byte values). Otherwise every field stays 0 and
		// isValidate() returns false.
		if (len != 24 || (len + index)>buf.length) {
			this.validated = false;
			return;	
		} else {
			this.validated = true;
		}
		for (int i=0;i<8;i++) {
			// Big-endian unsigned 24-bit value: bytes 0x01 0x02 0x03 give 66051.
			this.powerValues[i] = (buf[index+3*i] & 0xff) << 16 |
								  (buf[index+3*i+1] & 0xff) << 8|
								  buf[index+3*i+2] & 0xff ;
			this.powerValues[i] = this.powerValues[i] & 0x00FFFFFF;
		}
		// Buffer order runs from delta first to middle gamma last.
		this.delta = this.powerValues[0];
		this.theta = this.powerValues[1];
		this.lowAlpha = this.powerValues[2];
		this.highAlpha = this.powerValues[3];
		this.lowBeta = this.powerValues[4];
		this.highBeta = this.powerValues[5];
		this.lowGamma = this.powerValues[6];
		this.middleGamma = this.powerValues[7];

	}
	
	public boolean isValidate() {
		return validated;		
	}
}
