package com.aldezo.main.alert;

public class Media {
    private String url;
    private String cropHeight;
    private String cropX;
    private String cropWidth;
    private String cropY;
    private String name;
    private String extension;

    public String getCropHeight(){
        return this.cropHeight;
    }

    public String getCropWidth(){
        return this.cropWidth;
    }

    public String getCropX(){
        return this.cropX;
    }

    public String getCropY(){
        return this.cropY;
    }

    public String getExtension(){
        return this.extension;
    }

    public String getName(){
        return this.name;
    }

    public String getUrl(){
        return this.url;
    }

    public void setCropHeight(String value){
        this.cropHeight = value;
    }

    public void setCropWidth(String value){
        this.cropWidth = value;
    }

    public void setCropX(String value){
        this.cropX = value;
    }

    public void setCropY(String value){
        this.cropY = value;
    }

    public void setExtension(String value){
        this.extension = value;
    }

    public void setName(String value){
        this.name = value;
    }

    public void setUrl(String value){
        this.url = value;
    }

    /**
     * The value is not stored.
     */
    public void setSize(int value){

    }

    /**
     * Builds url+name+"-R-"+width+"-"+height+"-A", adds "-C-cropX-cropY-cropWidth-cropHeight"
     * unless those are 0,0,1,1, then "."+extension. Example: url "p", name "ab", 100x50,
     * cropX 2 gives "pab-R-100-50-A-C-2-0-1-1.png". Reading cropX, cropY, cropWidth or cropHeight when
     * null throws.
     */
    public static String buildFileName(Media asset, int width, int height){
        String fname;
        //build a composite asset file name
        //if composite 0-0-1-1 don't add to the string else add
        String compFname = null;
        // This is a text comparison, so "0.0" or " 0" does not count as 0 and such crops are added
        // to the name. A null asset throws here before anything is built.
        if ((asset.cropX.equalsIgnoreCase("0")) && (asset.cropY.equalsIgnoreCase("0")) && (asset.cropWidth.equalsIgnoreCase("1")) && (asset.cropHeight.equalsIgnoreCase("1"))){
            //don't add this because it has to be 0-0-1-1
        }else {
            //add this to the file name
            compFname = "-C-" + asset.getCropX() + "-" + asset.getCropY() + "-" + asset.getCropWidth() + "-" + asset.getCropHeight();
        }

        // Concatenation turns a null url, name or extension into the text "null". Width and height
        // are written as given, including 0 or negative values.
        fname = asset.getUrl() + asset.getName() + "-R-" + width + "-" + height + "-A";
        //append composite if exists
        if (compFname != null && !compFname.isEmpty()){
            fname += compFname;
        }

        //add the extension
        fname += "." + asset.getExtension();

        return fname;
    }
}
