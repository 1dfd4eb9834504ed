package com.draralin.knime.type;

/**
 * Helper interface for types that represent binary data.
 */
public interface BinaryArrayCell
{
	/**
	 * Returns a byte array of the binary data
	 * @return byte array of binary data
	 */
	public byte[] getByteArray();
}
