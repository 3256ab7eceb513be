/*
 * Carries the outcome of a content refresh: five status flags for a receiver to read, and four
 * optional lists of the channels that were added, changed or removed and the pages that were
 * removed. Each setter stores its argument directly and each getter returns it, so the object is
 * filled field by field before it is handed on.
 */
package com.aldezo.main.app;

import com.aldezo.main.alert.Channel;

import java.util.List;

/**
 * Every flag starts false. The four lists stay null until they are set, so callers must check for
 * null.
 */
public class ContentRefreshedEvent {
    /**
     * The flags are package-private, so code in this package can also set or read them without the
     * accessors.
     */
    boolean success = false;
    boolean profileIncomplete = false;
    boolean sessionInvalid = false;
    boolean loading = false;
    boolean activationExpired = false;
    /**
     * Setters keep the caller's list reference, not a copy, so later changes to that list show
     * through the getters.
     */
    private List<Channel> newChannels;
    private List<Integer> removedChannelIds;
    private List<Channel> updatedChannels;
    private List<Integer> removedPageIds;

    public void setActivationExpired(boolean activationExpired) {
        this.activationExpired = activationExpired;
    }
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
    public void setSessionInvalid(boolean sessionInvalid) {
        this.sessionInvalid = sessionInvalid;
    }
    public void setProfileIncomplete(boolean profileIncomplete) {
        this.profileIncomplete = profileIncomplete;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSessionInvalid() {
        return sessionInvalid;
    }
    public boolean isProfileIncomplete() {
        return profileIncomplete;
    }
    public boolean isSuccess() {
        return success;
    }

    public List<Channel> getNewChannels() {
        return newChannels;
    }
    public List<Integer> getRemovedChannelIds() {
        return removedChannelIds;
    }
    public List<Channel> getUpdatedChannels() {
        return updatedChannels;
    }
    public boolean isActivationExpired() {
        return activationExpired;
    }
    public boolean isLoading() {
        return loading;
    }

    public void setNewChannels(List<Channel> newChannels) {
        this.newChannels = newChannels;
    }
    public void setRemovedChannelIds(List<Integer> removedChannelIds) {
        this.removedChannelIds = removedChannelIds;
    }
    public void setUpdatedChannels(List<Channel> updatedChannels) {
        this.updatedChannels = updatedChannels;
    }
    /**
     * Keeps the ids of the removed pages.
     */
    public void setRemovedPageIds(List<Integer> removedPageIds) {
        // Passing null puts the field back to its unset state.
        this.removedPageIds = removedPageIds;
    }
    public List<Integer> getRemovedPageIds() {
        return removedPageIds;
    }
}
