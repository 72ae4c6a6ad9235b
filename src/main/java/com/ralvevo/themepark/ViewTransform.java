/*
 * Plain mutable holder for x and y scale, offset and pivot values.
 */
package com.ralvevo.themepark;

final class ViewTransform
{
    public float scaleX;
    public float scaleY;
    public float offsetX;
    public float offsetY;
    public float pivotX;
    public float pivotY;
}
