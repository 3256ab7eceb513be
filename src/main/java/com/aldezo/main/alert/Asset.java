package com.aldezo.main.alert;

public class Asset {
    private String prefix;
    private String suffix;
    private String mode;
    private String profile;
    private String quality;
    private String checksum;
    private String extension;

    public String getSuffix(){
        return this.suffix;
    }

    public String getProfile(){
        return this.profile;
    }

    public String getMode(){
        return this.mode;
    }

    public String getQuality(){
        return this.quality;
    }

    public String getExtension(){
        return this.extension;
    }

    public String getChecksum(){
        return this.checksum;
    }

    public String getPrefix(){
        return this.prefix;
    }

    public void setSuffix(String value){
        this.suffix = value;
    }

    public void setProfile(String value){
        this.profile = value;
    }

    public void setMode(String value){
        this.mode = value;
    }

    public void setQuality(String value){
        this.quality = value;
    }

    public void setExtension(String value){
        this.extension = value;
    }

    public void setChecksum(String value){
        this.checksum = value;
    }

    public void setPrefix(String value){
        this.prefix = value;
    }

    /**
     * The value is not stored.
     */
    public void setSize(int value){

    }

    /**
     * Builds prefix+checksum+"-R-"+width+"-"+height+"-A", adds "-C-mode-quality-profile-suffix"
     * unless those are 0,0,1,1, then "."+extension. Example: prefix "p", checksum "ab", 100x50,
     * mode 2 gives "pab-R-100-50-A-C-2-0-1-1.png". Reading mode, quality, profile or suffix when
     * null throws.
     */
    public static String buildFileName(Asset asset, int width, int height){
        String fname;
        //build a composite asset file name
        //if composite 0-0-1-1 don't add to the string else add
        String compFname = null;
        if ((asset.mode.equalsIgnoreCase("0")) && (asset.quality.equalsIgnoreCase("0")) && (asset.profile.equalsIgnoreCase("1")) && (asset.suffix.equalsIgnoreCase("1"))){
            //don't add this because it has to be 0-0-1-1
        }else {
            //add this to the file name
            compFname = "-C-" + asset.getMode() + "-" + asset.getQuality() + "-" + asset.getProfile() + "-" + asset.getSuffix();
        }

        fname = asset.getPrefix() + asset.getChecksum() + "-R-" + width + "-" + height + "-A";
        //append composite if exists
        if (compFname != null && !compFname.isEmpty()){
            fname += compFname;
        }

        //add the extension
        fname += "." + asset.getExtension();

        return fname;
    }
}
