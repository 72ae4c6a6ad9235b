/*
 * Holds one message-board post: the ids, author and text received for it, plus fields that
 * BoardScreen fills on first draw (age label, wrapped lines, row, photo and delete-button
 * positions) and then reads for drawing and touch hit tests.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.LinkedList;

/**
 * One message-board list entry holding metadata, decoded photo, and row layout.
 */
public final class BoardPost {
    public boolean laidOut = false;
    public boolean highlighted = false;
    public boolean dirty = false;
    public int postId = 0;
    public int side = 0;
    public long photoId = 0;
    public long photoTimestamp = 0;
    public String authorId = null;
    public String authorName = null;
    public String bodyText = null;
    public LinkedList lines = null;
    public long ageSeconds = 0;
    public String ageLabel = null;
    public Bitmap photo = null;
    public float rowHeight = 0.0f;
    public float photoX = 0.0f;
    public float photoY = 0.0f;
    public RectF rowRect = new RectF();
    public RectF deleteRect = null;
}
