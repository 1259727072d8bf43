/*
 * Holds one glyph's size, drawing offsets, advance and pixel buffer in public fields that callers
 * may set directly; each accessor returns its field unchanged.
 */
package com.fenvolia.font;

public class JGlyph {
	public int width_ = 0;
	public int height_ = 0;
	public float offsetX_ = 0.0f;
	public float offsetY_ = 0.0f;
	public float advance_ = 0.0f;
	/**
	 * Stays null until assigned, so callers of pixels() must handle null.
	 */
	public byte[] pixels_ = null;

	public JGlyph() {}

	public int width(){return width_;}
	public int height(){return height_;}
	public float offsetX(){return offsetX_;}
	public float offsetY(){return offsetY_;}
	public float advance(){return advance_;}
	public byte[] pixels(){ return pixels_; }
}
