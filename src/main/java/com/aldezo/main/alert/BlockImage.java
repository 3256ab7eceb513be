/*
 * Holds one image of a block: its name, layout id, hidden flag, owning block id, aspect ratio and
 * media. The media id and the Media object are set independently, and nothing here keeps them in
 * step.
 */
package com.aldezo.main.alert;

/**
 *  One image of a block
 */

public class BlockImage {
    private String imageName;
    private int layoutId;
    /**
     * An int flag, stored as given without any range check.
     */
    private int hidden;
    private int blockId;
    private double aspectRatio;
    /**
     * Not derived from media; setMediaId and setMedia each change only their own field.
     */
    private long mediaId;
    /**
     * Holds the reference passed in, so the media object is shared with the caller.
     */
    private Media media;

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public Media getMedia() {
        return media;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getImageName() {
        return imageName;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setBlockId(int blockId) {
        this.blockId = blockId;
    }

    public int getBlockId() {
        return blockId;
    }

    public int getHidden() {
        return hidden;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public void setMedia(Media media) {
        this.media = media;
    }
}
