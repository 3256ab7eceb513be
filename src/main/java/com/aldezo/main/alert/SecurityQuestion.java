package com.aldezo.main.alert;

/**
 * One security question and its answer from the profile; values are kept as plain strings in memory and nothing here clears them.
 */
public class SecurityQuestion {
    private String answer;
    private String customLabel;
    private String groupLabel;
    private String question;

    /**
     * Returned exactly as stored. No trimming or case folding is done here, so comparisons must
     * handle that.
     */
    public String getAnswer(){
        return answer;
    }

    public String getCustomLabel(){
        return customLabel;
    }

    public String getGroupLabel(){
        return groupLabel;
    }

    public String getQuestion(){ return question; }

    public void setAnswer(String value){
        this.answer = value;
    }

    public void setCustomLabel(String value){ this.customLabel = value; }

    public void setGroupLabel(String groupLabel){
        this.groupLabel = groupLabel;
    }

    public void setQuestion(String value){ this.question = value; }
}
