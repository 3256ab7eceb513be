package com.aldezo.main.alert;

/**
 * Values are kept as plain strings in memory; nothing here clears them.
 */
public class Credentials {
    private String username;
    private String password;
    private String email;
    private String token;

    public String getUsername(){
        return username;
    }

    public String getPassword(){
        return password;
    }

    public String getEmail(){
        return email;
    }

    public String getToken(){ return token; }

    public void setUsername(String value){
        this.username = value;
    }

    public void setPassword(String value){ this.password = value; }

    public void setEmail(String email){
        this.email = email;
    }

    public void setToken(String value){ this.token = value; }
}
