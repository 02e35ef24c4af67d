package com.elneto.bureau.tools;

/**
 * Held by ImageGridFragment as a field type only.
 */
public class ImageResizer {
}
