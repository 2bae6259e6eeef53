/*
 * Holds a title, a size and a thumbnail Bitmap for one image. Each field starts null or zero and
 * is set and read independently, and the setters store values as given, null included.
 */
package com.meltaria.ztextcore.core.entities;

import android.graphics.Bitmap;

public final class ImageInfo
{
    private String title;
    private long  size;
    private Bitmap thumbnail;

    public final void setTitle(final String title)
    {
        this.title = title;
    }

    public final String getTitle(){
        return this.title;
    }

    public final void setSize(final long size)
    {
        this.size = size;
    }

    public final long getSize(){
        return size;
    }

    public final void setThumbnail(final Bitmap thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    public final Bitmap getThumbnail(){
        return thumbnail;
    }
}
