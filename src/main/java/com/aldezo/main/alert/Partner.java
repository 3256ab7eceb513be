package com.aldezo.main.alert;

/**
 *  A partner team shown on the team selection screen
 */
public class Partner {
    /**
     * These fields have package access, so classes in this package can set them without the
     * setters.
     */
    int teamId;
    /**
     * Strings and logo are null and the ints are 0 until set, either through the setters or
     * directly from package code.
     */
    String logoId;
    String teamName;
    String partnerSince;
    /**
     * weight and memberCount have no range check, so negative values are stored as given.
     */
    int weight;
    int memberCount;
    /**
     * May stay null. Media.buildFileName throws when given a null Media.
     */
    Media logo;

    public int getMemberCount() {
        return  memberCount;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public int getTeamId() {
        return teamId;
    }

    /**
     * Does nothing; calling it does not change the partnerSince field.
     */
    public void onPartnerSinceChanged(String partnerSince) {

    }

    public String getPartnerSince() {
        return partnerSince;
    }

    public String getTeamName() {
        return teamName;
    }

    public int getWeight() {
        return weight;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * Sets the field only; onPartnerSinceChanged is not called from here.
     */
    public void setPartnerSince(String partnerSince) {
        this.partnerSince = partnerSince;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getLogoId() {
        return logoId;
    }

    public void setLogoId(String logoId) {
        this.logoId = logoId;
    }

    public Media getLogo() {
        return logo;
    }

    public void setLogo(Media logo) {
        this.logo = logo;
    }
}
