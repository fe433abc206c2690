/*
 * Plain holder of an avatar's name, image address and drawable, with a getter and setter per field
 * and no checks, so any field stays null until set.
 */
package com.telnevio.quizapp.model;

import android.graphics.drawable.Drawable;

/**
 * One avatar offered in the avatar grid. Not stored.
 */
public class AvatarDTO {
    private String name;
    private String url;
    /**
     * Holds a Drawable, not a view; this class never fills it from url, so a caller sets each
     * separately.
     */
    private Drawable imageView;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Drawable getImageView() {
        return imageView;
    }

    public void setImageView(Drawable imageView) {
        this.imageView = imageView;
    }
}
