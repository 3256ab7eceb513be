package com.aldezo.main.alert;

/**
 * Empty common base that Block and BlocksRemaining extend.
 */
public class ModelBase {
    public ModelBase(){}
}
